/*
 * Renders the report screen by reusing the feedback form, passing true as its flag.
 */
package com.drarevik.shm.parent.ui.settings.report

import androidx.compose.runtime.Composable
import com.drarevik.shm.parent.ui.settings.feedback.FeedbackFormPage

@Composable
fun ReportPage() {
    FeedbackFormPage(true)
}
