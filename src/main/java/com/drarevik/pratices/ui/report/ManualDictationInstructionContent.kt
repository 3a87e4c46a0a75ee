package com.drarevik.pratices.ui.report

import Res.R
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.customTextStyle

/** [text] with every occurrence of [highlight] in bold [color]. */
fun buildHighlightedText(text: String, highlight: String, color: Color = Color(0xFF7B6CFF)): AnnotatedString =
    buildAnnotatedString {
        append(text)
        if (highlight.isEmpty()) return@buildAnnotatedString
        var start = text.indexOf(highlight)
        while (start >= 0) {
            addStyle(SpanStyle(color = color, fontWeight = FontWeight.Bold), start, start + highlight.length)
            start = text.indexOf(highlight, start + highlight.length)
        }
    }

/** How to mark the dictation by hand: the report tip with its key phrase highlighted. */
@Composable
fun ManualDictationInstructionContent() {
    val highlight = getString2(R.string.report_tip_highlight)
    Text(
        text = buildHighlightedText(getString2(R.string.report_tip_content, highlight), highlight),
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
        style = customTextStyle(Color(0xFF6C6C6D), 14.sp, lineHeight = 24.sp),
    )
}
