/*
 * Draws a full-width, 44dp-tall title bar with an optional back button at the start, an optional
 * centred title and an optional trailing action at the end, all stacked in one Box. Colours and
 * text styles default to values from the app theme. Both click callbacks are nullable, so a tap
 * with no handler does nothing. Trailing text wins over a trailing icon, and an icon id of 0 means
 * no icon.
 */
package com.tortetra.base.views.common

import Res.R

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.getAppTheme
import com.tortetra.ui.theme.customTextStyle

@Composable
fun CommonTitleBar(
    title: String? = null,
    showBack: Boolean = true,
    backIcon: Int = R.mipmap.l,
    trailingText: String? = null,
    trailingIcon: Int = 0,
    iconDescription: String? = null,
    backgroundColor: Color = getAppTheme().primaryColor,
    titleStyle: TextStyle = customTextStyle(
        color = getAppTheme().titleColor,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold
    ),
    trailingStyle: TextStyle = customTextStyle(
        color = getAppTheme().titleColor,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium
    ),
    modifier: Modifier = Modifier,
    onBackClick: (() -> Unit)? = null,
    onTrailingAction: (() -> Unit)? = null,
) {
    // Children pin themselves with align inside this Box, so the title is centred on the whole
    // bar, whatever the widths of the back button and trailing item.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(backgroundColor)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center
    ) {
        if (showBack) {
            // The 32x44dp box is a larger tap target than the 10x20dp icon; both it and the Image
            // call onBackClick, so a tap beside the icon still goes back.
            Box(
                modifier = Modifier
                    .size(width = 32.dp, height = 44.dp)
                    .align(Alignment.CenterStart)
                    .clickableNoRipple { onBackClick?.invoke() },
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(id = backIcon),
                    contentDescription = "Back",
                    modifier = Modifier
                        .width(10.dp)
                        .height(20.dp)
                        .align(Alignment.CenterStart)
                        .clickableNoRipple { onBackClick?.invoke() }
                )
            }
        }

        // A null, empty or whitespace-only title draws nothing, leaving only the side items.
        if (!title.isNullOrBlank()) {
            Text(
                text = title,
                style = titleStyle,
                modifier = Modifier.align(Alignment.Center)
            )
        }

        if (!trailingText.isNullOrBlank()) {
            // The fixed 26dp height with 4dp top padding leaves 22dp for the text line, and the
            // 8dp side padding keeps it clear of the bar's end.
            Text(
                text = trailingText,
                style = trailingStyle,
                textAlign = TextAlign.End,
                modifier = Modifier
                    .height(26.dp)
                    .padding(start = 8.dp, top = 4.dp, end = 8.dp)
                    .align(Alignment.CenterEnd)
                    .clickableNoRipple { onTrailingAction?.invoke() }
            )
        } else if (trailingIcon != 0) {
            // Reached only when trailingText is null or blank; a null iconDescription gives the
            // image no label for accessibility services.
            Image(
                painter = painterResource(id = trailingIcon),
                contentDescription = iconDescription,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .clickableNoRipple { onTrailingAction?.invoke() }
            )
        }
    }
}
