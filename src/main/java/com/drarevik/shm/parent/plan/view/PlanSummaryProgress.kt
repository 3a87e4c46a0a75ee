/*
 * Holds a progress message, an optional action label and an optional tap callback for the summary
 * card's progress line.
 */
package com.drarevik.shm.parent.plan.view

import androidx.compose.ui.text.AnnotatedString

import com.tortetra.base.model.BaseBean

data class PlanSummaryProgress(
    val text: AnnotatedString,
    val actionText: String? = null,
    val onAction: (() -> Unit)? = null
) : BaseBean() {

    /**
     * Wraps plain text in an AnnotatedString so callers can pass unstyled strings.
     */
    constructor(
        text: String,
        actionText: String? = null,
        onAction: (() -> Unit)? = null
    ) : this(
        text = AnnotatedString(text),
        actionText = actionText,
        onAction = onAction
    )
}
