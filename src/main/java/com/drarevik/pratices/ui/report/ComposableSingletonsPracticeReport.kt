/*
 * Keeps composable lambdas for the practice report screen as single shared instances in an object.
 * One wraps the manual dictation instruction content. The other renders a centred grey tip in
 * which one phrase is passed to `buildHighlightedText` together with the full text.
 */
package com.drarevik.pratices.ui.report

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.drarevik.pratices.ui.report.chineseviews.ManualDictationInstructionContent
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.customTextStyle
import Res.R

object ComposableSingletonsPracticeReport {

    /**
     * Stored as a value, so callers pass the same lambda instance as a slot each time.
     */
    val listenWriteViewContent: @Composable () -> Unit = {
        ManualDictationInstructionContent()
    }

    /**
     * The highlight string is read first because the same value is needed twice: once as the
     * format argument and once as the part given to `buildHighlightedText`.
     */
    val titleContent: @Composable () -> Unit = {
        // The highlighted part is also inserted into the formatted text
        val highlight = getString2(R.string.report_tip_highlight)
        val text = buildHighlightedText(getString2(R.string.report_tip_content, highlight), highlight)
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = customTextStyle(Color(0xFF6C6C6D), 14.sp, lineHeight = 24.sp),
        )
    }
}
