/*
 * Shows a dimmed full-screen overlay with a fixed card asking the user to get blank paper and a
 * pen and sit ready for dictation. All card elements share one top-start Box and are placed by
 * padding offsets from its top-left corner, so they overlap freely. Only two taps reach the
 * caller: the small icon through onFirstClick and the bottom button through onSecondClick. The
 * overlay has no visibility state, so the caller must hide it.
 */
package com.drarevik.pratices.views

import Res.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.util.getString2
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getAppTheme

/**
 * The text, colors and style parameters only style the bottom button. The note and the
 * instructions are fixed.
 */
@Composable
fun CNPracticeHint(
    modifier: Modifier = Modifier,
    text: String = getString2(R.string.W9),
    textStyle: TextStyle = customTextStyle(color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold),
    textColor: Color = getAppTheme().primaryColor,
    backgroundColor: Color = Color(0xFFA7A3F1),
    onFirstClick: () -> Unit = {},
    onSecondClick: () -> Unit = {},
) {
    // The empty click handler gives the dimmed backdrop no action of its own. The 40 dp side
    // padding keeps the card off the screen edges.
    Box(
        modifier = modifier
            .clickableNoRipple {  }
            .background(Color.Black.copy(alpha = 0.5f))
            .padding(start = 40.dp, end = 40.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The card is a fixed 295 by 353 dp. Its children are offset from this top-left corner.
        Box(
            modifier = Modifier
                .width(295.dp)
                .height(353.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The 54 dp top inset lets the next image overhang above the card background.
            Image(
                painter = painterResource(com.drarevik.pratices.R.mipmap.m),
                contentDescription = "",
                modifier = Modifier
                    .padding(top = 54.dp)
                    .fillMaxWidth()
                    .fillMaxHeight()
            )
            // Start 91 plus width 112 leaves 92 dp on the right, so this image is roughly
            // centered. Its 168 dp height runs past the background's top edge at 54 dp.
            Image(
                painter = painterResource(R.mipmap.x),
                contentDescription = "",
                modifier = Modifier
                    .padding(start = 91.dp)
                    .width(112.dp)
                    .height(168.dp)
            )
            // With start 259 and size 17, the icon ends at 276 dp, near the card's top-right
            // corner.
            Image(
                painter = painterResource(com.drarevik.pratices.R.mipmap.o),
                contentDescription = "",
                modifier = Modifier
                    .padding(start = 259.dp, top = 72.dp)
                    .size(17.dp)
                    .clickableNoRipple { onFirstClick.invoke()  }
            )
            // The two items are highlighted in bold and the theme primary color, over the plain 17
            // sp style on the Text below.
            val note = buildAnnotatedString {
                append("请准备好")
                withStyle(
                    style = SpanStyle(
                        color = getAppTheme().primaryColor,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                    )
                ){
                    append("空白纸")
                }
                append("和")
                withStyle(
                    style = SpanStyle(
                        color = getAppTheme().primaryColor,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                    )
                ){
                    append("笔")
                }
            }
            Text(
                text = note, modifier = Modifier
                    .padding(top = 176.dp)
                    .fillMaxWidth()
                    .wrapContentSize(align = Alignment.Center),
                style = customTextStyle(
                    color = Color(0xFF0C0C0D),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 24.sp,
                )
            )
            // The 25 dp side padding lets this centered instruction wrap inside the card.
            Text(
                text = "坐端正，集中注意力，从左到右进行书写，我们要开始听写啦~", modifier = Modifier
                    .padding(start = 25.dp, end = 25.dp, top = 208.dp)
                    .fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = customTextStyle(
                    color = Color(0xFF6C6C6D),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 24.sp,
                )
            )
            // Start 63 plus width 168 leaves 64 dp on the right, which centers the button. The
            // copy replaces textStyle's color with textColor, so the default white never shows.
            CustomButton(
                modifier = Modifier
                    .padding(top = 276.dp, start = 63.dp)
                    .width(168.dp),
                height = 44,
                cornerRadius = 4,
                text = text,
                textStyle = textStyle.copy(color = textColor),
                backgroundColor = backgroundColor,
                onClick = { onSecondClick.invoke() }
            )
        }
    }
}
