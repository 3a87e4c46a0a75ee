/*
 * Draws a full-screen dimmed overlay with a looping Lottie animation loaded from app assets and a
 * white caption below it, stacked from the top and centred horizontally.
 */
package com.drarevik.pratices.ui.tools.errall

import Res.R
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.tortetra.common.util.getString2
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.themedTextStyle

@Composable
fun PrintDialogView() {

    // The composition loads asynchronously, so composition.value stays null until it is ready; the
    // images it references are read from the collect/images asset folder.
    val composition = rememberLottieComposition(LottieCompositionSpec.Asset("collect/data.json"),
            imageAssetsFolder = "collect/images")
    // The ARGB colour has partial alpha, so it dims the screen; the empty clickableNoRipple
    // handler takes taps so they do not reach the content underneath.
    Column(modifier = Modifier
            .background(Color(0x66000000))
            .fillMaxSize()
            .clickableNoRipple { }, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {

        // Repeats endlessly in a fixed 165 by 155 dp box, and nothing here stops it.
        LottieAnimation(
                composition.value,
                modifier = Modifier
                        .width(165.dp)
                        .height(155.dp),
                iterations = LottieConstants.IterateForever
        )

        // The caption comes from string resources and is drawn white on the dark backdrop.
        Text(text = getString2(R.string.J0), modifier = Modifier.padding(top = 10.dp), style = themedTextStyle(color = Color.White, fontSize = 14.sp, lineHeight = 28.sp))
    }
}
