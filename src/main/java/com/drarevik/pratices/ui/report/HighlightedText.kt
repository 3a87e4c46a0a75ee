/*
 * Appends the whole text first, then bolds and colours each match found by successive indexOf
 * searches.
 */
package com.drarevik.pratices.ui.report

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight

/** [text] with every occurrence of [highlight] in bold [color]. */
fun buildHighlightedText(text: String, highlight: String, color: Color = Color(0xFF7B6CFF)): AnnotatedString =
    buildAnnotatedString {
        append(text)
        // With an empty highlight, indexOf would keep returning the same start, so the text is
        // returned without styling.
        if (highlight.isEmpty()) return@buildAnnotatedString
        var start = text.indexOf(highlight)
        while (start >= 0) {
            addStyle(SpanStyle(color = color, fontWeight = FontWeight.Bold), start, start + highlight.length)
            // The search resumes after the end of a match, so overlaps are skipped: in "aaa" with
            // "aa", only 0..2 is styled.
            start = text.indexOf(highlight, start + highlight.length)
        }
    }
