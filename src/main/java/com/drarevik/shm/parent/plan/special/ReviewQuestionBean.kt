/*
 * Holds one review question: its id, display text and content.
 */
package com.drarevik.shm.parent.plan.special

import com.tortetra.base.model.BaseBean

data class ReviewQuestionBean(
    val pid: String,
    val displayText: String?,
    val content: String?
) : BaseBean()
