/*
 * Carries a subject's session, unit text and id, and today's count, defaulting to 0.
 */
package com.tortetra.muhome.ui.home.model

import com.tortetra.base.model.BaseBean

data class HomeSubjectInfoBean(
    val sessionId: String?,
    val unitText: String,
    val unitId: String,
    val todayCount: Int? = 0,
) : BaseBean()
