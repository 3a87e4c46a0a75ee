/*
 * Text and background colors used to style one subject.
 */
package com.tortetra.zalretia.record

import androidx.compose.ui.graphics.Color

internal data class PracticeRecordSubjectStyle(
    val textColor: Color,
    val backgroundColor: Color,
)
