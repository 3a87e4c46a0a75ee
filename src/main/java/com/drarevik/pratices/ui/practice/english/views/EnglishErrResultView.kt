/*
 * Shows a wrong answer struck through, with the correct answer on the line below, as one centered
 * Text built from a single annotated string.
 */
package com.drarevik.pratices.ui.practice.english.views

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import com.tortetra.ui.theme.CorrectAnswerColor
import com.tortetra.ui.theme.WrongAnswerColor
import com.tortetra.ui.theme.customTextStyle

@Composable
fun EnglishErrResultView(modifier: Modifier, userResult: String, correctResult: String, fontSize: TextUnit = 40.sp, ) {
    // 构建 AnnotatedString
    val annotatedString = buildAnnotatedString {
        // The newline is added only when there is a user answer, so an empty answer leaves just
        // the correct text and makes the struck-through span empty (0 to 0).
        val userResultLine = userResult + if (userResult.isNotEmpty()) "\n" else ""
        append(userResultLine + correctResult)
        // 用户错误的答案加删除线显示
        addStyle(
            style = SpanStyle(
                color = WrongAnswerColor,
                fontSize = fontSize ,
                fontWeight = FontWeight.Normal,
                textDecoration = TextDecoration.LineThrough
            ),
            start = 0,
            end = userResultLine.length
        )

        // The correct span starts right after the newline; for "teh" and "the", the user line is 4
        // characters long, so the correct text covers 4 to 7.
        addStyle(
            style = SpanStyle(
                color = CorrectAnswerColor,
                fontSize = fontSize ,
                fontWeight = FontWeight.Normal
            ),
            start = userResultLine.length,
            end = userResultLine.length + correctResult.length
        )
    }

    Text(
        text = annotatedString,
        modifier = modifier,
        textAlign = TextAlign.Center,
        style = customTextStyle(fontSize = fontSize) // 自定义样式
    )
}
