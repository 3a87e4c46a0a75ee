/*
 * Draws a one-line section header made of a title, an optional remaining/total count and an
 * optional expand/collapse label with an arrow. The expanded flag lives in this composable, and a
 * click anywhere on the row flips it and reports the new value with the tag to the caller.
 */
package com.drarevik.pratices.ui.report.englishviews

import Res.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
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
import com.tortetra.common.util.getString2
import com.tortetra.ui.modifier.clickableNoRippleNoDelay
import com.tortetra.ui.theme.countColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getRoundedFontFamily
import com.tortetra.ui.theme.titleColor
import com.tortetra.ui.theme.toggleTextColor

@Composable
fun EnglishLabelView(
    modifier: Modifier,
    title: String,
    count: Int = 0,
    total: Int = 0,
    textSize: Int = 16,
    tag: String? = null, // 可选的模块标识符，用于，里面获取是那个view的点击事件
    showCount: Boolean = true,
    showToggle: Boolean = false, // 注意：只有在需要展开/收起功能时才设置为true
    onToggle: (expanded: Boolean, tag: String?) -> Unit = { _, _ -> },
) {
    // 维护展开状态
    val isExpanded = rememberSaveable {
        // Starts collapsed and survives recreation through rememberSaveable; the parent cannot set
        // it and only learns of it through onToggle.
        mutableStateOf(false)
    }

    // With showToggle false a row click does nothing. The state is flipped before onToggle runs,
    // so the first click reports true.
    val handleToggle = {
        if (showToggle) {
            isExpanded.value = !isExpanded.value
            onToggle(isExpanded.value, tag)
        }
    }
    Row(
        modifier = modifier.clickableNoRippleNoDelay {
            handleToggle()
        },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = title,
            style = customTextStyle(
                color = titleColor(),
                fontSize = textSize.sp,
                fontWeight = FontWeight.Normal
            )
        )

        if (showCount) {
            // Shows total minus count over total inside full-width parentheses, e.g. count 3,
            // total 10 gives "（7/10）".
            val baseString = "（${total - count}/${total}）"
            val annotatedString = buildAnnotatedString {
                append(baseString)
                // The span runs from just after "（" up to "/", so only the first number is green;
                // for "（7/10）" that is start 1, end 2.
                addStyle(
                    SpanStyle(
                        color = Color(0xFF60AF78), // 设置颜色
                        fontSize = textSize.sp, // 设置字体大小
                        fontWeight = FontWeight.Medium, // 设置字重
                        fontFamily = getRoundedFontFamily(), // 设置字体
                    ),
                    start = baseString.indexOf("（") + 1,
                    end = baseString.indexOf("/")
                )
            }
            // Characters outside the span, including the total, keep countColor.
            Text(
                text = annotatedString,
                modifier = Modifier.padding(start = 4.dp),
                style = customTextStyle(
                    color = countColor(),
                    fontSize = textSize.sp,
                    fontWeight = FontWeight.Medium
                )
            )
        }
        // The weighted spacer takes the free width, pushing the toggle label and arrow to the
        // row's end.
        Spacer(modifier = Modifier.weight(1f))
        if (showToggle) {
            // The label text and the arrow image below both follow isExpanded, so they switch
            // together on each click.
            Text(
                text = if (isExpanded.value) getString2(R.string.expanded_label) else getString2(R.string.collapsed_label),
                style = customTextStyle(
                    color = toggleTextColor(),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            )
            // The arrow has a null contentDescription, so accessibility services treat it as
            // decorative.
            Image(
                painter = painterResource(if (isExpanded.value) R.mipmap.ic_toggle_expanded else R.mipmap.ic_toggle_collapsed),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 4.dp)
                    .width(8.dp)
                    .height(4.dp),
            )
        }
    }
}
