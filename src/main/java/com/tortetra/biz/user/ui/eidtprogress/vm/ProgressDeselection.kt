/*
 * Pairs one CategoryType with a non-null list of lesson id strings.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import com.tortetra.base.model.CategoryType

data class ProgressDeselection(
    val categoryType: CategoryType,
    val lessonIds: List<String>
)
