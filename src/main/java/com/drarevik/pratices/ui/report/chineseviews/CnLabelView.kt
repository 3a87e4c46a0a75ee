/*
 * Draws a one-row label with a title, an optional progress count and, when toggling is on, a
 * right-aligned text and image that change with a saved checked flag. The progress numbers come
 * from the question list when one is given, and from the passed counts otherwise. Tapping anywhere
 * on the row flips the flag and passes the new value and the tag to onCheckedChange. With
 * showToggle false the row still takes taps but ignores them.
 */
package com.drarevik.pratices.ui.report.chineseviews

import Res.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.common.projectbase.model.AnswerState
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.util.getString
import com.tortetra.ui.modifier.clickableNoRippleNoDelay
import com.tortetra.ui.theme.accentColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.hintTextColor
import com.tortetra.ui.theme.primaryTextColor
import com.tortetra.ui.theme.roundedFontFamily

@Composable
fun CnLabelView(
    modifier: Modifier, title: String, list: List<QuestionBean>? = null,
    remainingCount: Int = 0,
    totalCount: Int = 0,
    fontSize: Int = 16,
    tag: String? = null,
    showCount: Boolean = true,
    showToggle: Boolean = false,
    onCheckedChange: (isChecked: Boolean, tag: String?) -> Unit = { _, _ -> },
) {
    // rememberSaveable keeps the flag through recomposition and configuration changes. It starts
    // false and nothing outside sets it, so callers only learn its value from onCheckedChange.
    val checked = rememberSaveable { mutableStateOf(false) }
    val total = list?.size ?: totalCount
    // A non-null list overrides both count parameters, and remaining counts the questions whose
    // answer state is not RIGHT. Example: 5 questions with 3 RIGHT give total 5 and remaining 2,
    // shown as （3/5）. An empty list shows （0/0）.
    val remaining =
        list?.count { it.answerState().value != AnswerState.RIGHT } ?: remainingCount

    // The click lambda is rebuilt only when one of these keys changes, and onCheckedChange is a
    // key so that a new callback is picked up.
    val onClick = remember(showToggle, checked, onCheckedChange, tag) {
        {
            if (showToggle) {
                checked.value = !checked.value
                // The flag is flipped before the call, so the callback gets the new value.
                onCheckedChange(checked.value, tag)
            }
            // The if has no else, so the explicit Unit gives the lambda the type () -> Unit.
            Unit
        }
    }

    Row(
        modifier = modifier.clickableNoRippleNoDelay(onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title, style = customTextStyle(
                color = primaryTextColor(),
                fontSize = fontSize.sp,
                fontWeight = FontWeight.Normal
            )
        )

        if (showCount) {

            // The done count is total minus remaining. A remainingCount larger than totalCount
            // makes it negative.
            val currentText = "（${total - remaining}/$total）"
            val annotatedText = buildAnnotatedString {
                append(currentText)
                // Only the done number gets this style. In "（3/5）" the span starts at index 1,
                // after the full-width parenthesis, and ends at 2, the index of "/".
                addStyle(
                    style = SpanStyle(
                        color = Color(0xFF60AF78),
                        fontSize = fontSize.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = roundedFontFamily
                    ),
                    start = currentText.indexOf("（") + 1,
                    end = currentText.indexOf("/")
                )
            }

            // 显示正确率
            Text(
                text = annotatedText,
                modifier = Modifier.padding(start = 4.dp),
                style = customTextStyle(
                    color = accentColor(),
                    fontSize = fontSize.sp,
                    fontWeight = FontWeight.Medium

                )
            )
        }

        // The weighted spacer pushes the toggle text and image to the right end of the row.
        Spacer(modifier = Modifier.weight(1f))

        if (showToggle) {
            // This local title hides the title parameter inside this block.
            val title = if (checked.value) getString(R.string.W) else getString(R.string.r1)
            Text(
                title, style = customTextStyle(
                    color = hintTextColor(),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            )
            // The image is chosen by the checked flag. A null contentDescription means
            // accessibility services do not announce it.
            Image(
                painterResource(if (checked.value) R.mipmap.B else R.mipmap.L),
                contentDescription = null,
                modifier = Modifier.padding(start = 4.dp).width(8.dp)
                    .height(4.dp)
            )
        }
    }
}
