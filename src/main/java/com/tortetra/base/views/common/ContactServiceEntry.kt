/*
 * Draws a tappable row with a small icon and a text label, and on tap opens the feedback page
 * through ZNavigator, without a ripple effect.
 */
package com.tortetra.base.views.common

import Res.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.customTextStyle

/**
 * When the caller passes no label, it comes from a string resource resolved through getString2.
 */
@Composable
fun ContactServiceEntry(
    modifier: Modifier = Modifier,
    label: String = getString2(R.string.Fc),
    onClick:()->Unit,
) {
    // Padding is applied after the click modifier, so the padded area (10dp above, 20dp below)
    // also responds to taps.
    Row(
        modifier = modifier
            .clickableNoRipple {
                openFeedbackPage()
            }
            .padding(top = 10.dp, bottom = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ){
        // The icon has a null content description, so it carries no accessibility text; it is
        // cropped to fill a 14dp square.
        Image(
            painterResource(R.mipmap.C), null,
            modifier = Modifier
                .size(size = 14.dp),
            contentScale = ContentScale.Crop,
            )
        // A 4dp gap separates the icon from the label, and the Row centers both vertically.
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            label,
            style = customTextStyle(color = Color(0xFFCED4DC), fontSize = 14.sp),
        )
    }
}

private fun openFeedbackPage(){
    // The destination is identified only by this route string, so it must match the name the page
    // is registered under.
    ZNavigator.navigate(url = "parent_setting_feedback_page")
}
