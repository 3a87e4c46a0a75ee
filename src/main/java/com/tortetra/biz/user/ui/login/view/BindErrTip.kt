/*
 * Draws a confirmation tip as a dark translucent scrim that centres a white card with rounded
 * corners, inset 48dp on each side. The card stacks a close icon, an icon-and-title row, two lines
 * of text and two full-width buttons. The composable holds no state of its own. Each tap goes to
 * one of the three caller lambdas, so the caller decides when the tip shows and what each action
 * does.
 */
package com.tortetra.biz.user.ui.login.view

import Res.R

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.base.horizontalMargin
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.util.getString
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.getAppTheme
import com.tortetra.ui.theme.textColorPrimary
import com.tortetra.ui.theme.textColorSecondary
import com.tortetra.ui.theme.textStyle

/**
 * The modifier is applied to the scrim, so the size the caller gives it decides how much of the
 * content behind is dimmed and blocks touches.
 */
@Composable
fun BindErrTipView(
    modifier: Modifier = Modifier, onClose: () -> Unit, onConfirmLogin: () -> Unit, onChangePhone: () -> Unit
) = Box(
    modifier = modifier.background(Color(0x99000000)).padding(horizontal = 48.dp), contentAlignment = Alignment.Center
) {
    // clip runs before background, so the white fill follows the 16dp rounded corners; swapping
    // the two would paint square corners.
    Column(
        modifier = Modifier.clip(
            RoundedCornerShape(16.dp)
        ).fillMaxWidth().background(Color.White), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // align(End) pins the close icon to the card's top-right corner even though the column
        // centres its children; the icon's 17dp box is the whole tap area for onClose.
        Image(
            painter = painterResource(R.mipmap.z),
            contentDescription = "",
            modifier = Modifier.align(Alignment.End).padding(top = 10.dp, end = 10.dp).size(17.dp).clickableNoRipple { onClose() },
            contentScale = ContentScale.Fit
        )
        // The 8dp start padding on the title separates it from the 22dp icon, and the Row centres
        // the pair as one unit.
        Row(
            modifier = Modifier.padding(top = 12.dp).fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.mipmap.b),
                contentDescription = "",
                modifier = Modifier.size(22.dp),
                contentScale = ContentScale.Fit
            )
            Text(
                text = R.string.af.getString(), modifier = Modifier.padding(start = 8.dp), style = textStyle(textColorPrimary(), 17.sp)
            )
        }
        // The body text uses a hard-coded colour instead of a theme colour, so it stays the same
        // when the theme changes.
        Text(
            text = R.string.Ze.getString(), modifier = Modifier.padding(start = horizontalMargin(), top = 8.dp, end = horizontalMargin()), style = textStyle(Color(0xFF6C6C6D), 14.sp, lineHeight = 24.sp)
        )
        Text(
            text = R.string.Xe.getString(), modifier = Modifier.padding(start = horizontalMargin(), top = 4.dp, end = horizontalMargin()), style = textStyle(textColorSecondary(), 12.sp, lineHeight = 20.sp)
        )
        // This button leaves the background colours to CustomButton's defaults; only the second
        // button passes its own pair.
        CustomButton(
            Modifier.padding(start = horizontalMargin(), top = 10.dp, end = horizontalMargin()).fillMaxWidth(),
            40,
            3,
            11,
            R.string.We.getString(),
            textStyle(Color.White, 14.sp, FontWeight.Medium, lineHeight = 20.sp)
        ) {
            onConfirmLogin()
        }
        // Theme-coloured text on two light backgrounds sets this button apart visually from the
        // first.
        CustomButton(
            Modifier.padding(start = horizontalMargin(), top = 10.dp, end = horizontalMargin()).fillMaxWidth(),
            40,
            3,
            11,
            R.string.Ue.getString(),
            textStyle(getAppTheme().primaryColor, 14.sp, FontWeight.Medium, lineHeight = 20.sp),
            Color(0xFFD5D5F0),
            Color(0xFFECECFD)
        ) {
            onChangePhone()
        }
        // The bottom spacer keeps the last button clear of the card's rounded lower edge.
        Spacer(Modifier.height(22.dp))
    }
}
