/*
 * Renders a full-width overlay that plays a looping Lottie animation from bundled assets above a
 * white caption line.
 */
package com.drarevik.shm.parent.plan.special

import Res.R
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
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
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionResult
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.tortetra.common.util.getString2
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.customTextStyle

@Composable
fun PrintDialogView(){
    // Loads asynchronously from app assets, resolving the JSON's images in collect/images; value
    // stays null until done, and LottieAnimation draws nothing meanwhile.
    val composition = rememberLottieComposition(
        LottieCompositionSpec.Asset("collect/data.json"),
        imageAssetsFolder = "collect/images"
    )
    // 0x66000000 is ARGB black at alpha 0x66 (102 of 255, about 40 percent), dimming what lies
    // behind.
    Column(
        modifier = Modifier
            .background(Color(0x66000000))
            .fillMaxWidth()
            .clickableNoRipple {  },
        horizontalAlignment = Alignment.CenterHorizontally
    ){
        // Fixed 165 by 155 dp box; IterateForever restarts the animation endlessly while the view
        // stays composed.
        LottieAnimation(
            composition = composition.value,
            modifier = Modifier.width(165.dp).height(155.dp),
            iterations = LottieConstants.IterateForever,
        )
        // Line height of 28 sp is double the 14 sp font, spacing the caption loosely.
        Text(
            text = getString2(R.string.H7),
            modifier = Modifier.padding(top = 10.dp),
            style = customTextStyle(
                color = Color.White, fontSize = 14.sp, lineHeight = 28.sp
            ),
        )
    }
}
