/*
 * Renders a scrollable tip screen about setting a password, with an image, a title, a text card
 * and a reset button. The button calls navigateToParentPwdReset, which looks up the page title
 * string and navigates through ZNavigator to the parent password reset route, passing that title
 * as an argument. The composable keeps only its scroll state, and every visible text comes from
 * string resources.
 */
package com.tortetra.base.views

import Res.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.base.smallIconSize
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.lightColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.widget.safeStatusBarsPadding

@Composable
fun PwdSetTipView() {
    // Remembered so the scroll position survives recomposition; the verticalScroll modifier at the
    // end of the chain consumes it.
    val state = rememberScrollState()
    // Modifier order matters here: the background is drawn before the status bar and horizontal
    // padding, so it covers the whole screen, and verticalScroll comes last so the scrolled
    // content stays inside that padding. The empty clickableNoRipple handler gives the column a
    // click target that runs no action.
    Column(
        modifier = Modifier
            .background(color = Color(0xFF9289F2))
            .fillMaxSize()
            .clickableNoRipple { }
            .safeStatusBarsPadding()
            .padding(horizontal = smallIconSize)
            .verticalScroll(state),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Image(
            painter = painterResource(R.mipmap.ic_pwd_set_tip),
            contentDescription = "",
            modifier = Modifier
                .padding(top = 70.dp)
                .width(96.dp)
                .height(108.dp)
        )
        Text(
            text = getString2(R.string.pwd_set_tip_title),
            modifier = Modifier
                .padding(top = 18.dp),
            style = customTextStyle(
                lightColor(),
                fontSize = 28.sp,
                lineHeight = 40.sp,
            )
        )

        // clip comes before background so the translucent fill gets the rounded corners, and the
        // final padding insets the text from the card's edges.
        Box(
            modifier = Modifier
                .padding(top = 20.dp)
                .clip(RoundedCornerShape(20.dp))
                .fillMaxWidth()
                .background(Color(0x4DEAEBF6))
                .padding(horizontal = 22.dp, vertical = 20.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = getString2(R.string.pwd_set_tip_content),
                style = customTextStyle(
                    lightColor(),
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
            )
        }

        CustomButton(
            modifier = Modifier
                .padding(top = 30.dp, bottom = 14.dp)
                .fillMaxWidth(),
            height = 59,
            onClick = {
                // go to parent settings password reset
                navigateToParentPwdReset()
            },
            text = getString2(R.string.pwd_set_tip_reset),
            shadowColor = Color(0xFFE9B51D),
            backgroundColor = Color(0xFFFFCC38),
        )

    }
}

/**
 * The title is looked up again on every call and sent under the "title" key, so that key and the
 * route string have to match what the destination page reads.
 */
fun navigateToParentPwdReset() {
    val title = getString2(R.string.parent_pwd_reset_title)
    ZNavigator.navigateWithArguments(
        url = "parent_pwd_reset_page",
        argument = mapOf("title" to title)
    )
}
