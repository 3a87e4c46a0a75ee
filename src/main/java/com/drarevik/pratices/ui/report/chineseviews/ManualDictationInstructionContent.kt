/*
 * Shows the report tip as centred grey text, with its key phrase in bold colour.
 */
package com.drarevik.pratices.ui.report.chineseviews

import Res.R
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.drarevik.pratices.ui.report.buildHighlightedText
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.customTextStyle

/** How to mark the dictation by hand: the report tip with its key phrase highlighted. */
@Composable
fun ManualDictationInstructionContent() {
    val highlight = getString2(R.string.report_tip_highlight)
    // The phrase is passed as an argument into report_tip_content and is also the highlight, so
    // each place it appears in the formatted tip is styled.
    Text(
        text = buildHighlightedText(getString2(R.string.report_tip_content, highlight), highlight),
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
        style = customTextStyle(Color(0xFF6C6C6D), 14.sp, lineHeight = 24.sp),
    )
}
