/*
 * Draws a full-size box tinted with a background color, semi-transparent black by default, and
 * centers a 100 dp Lottie loading animation that loops forever. Unlike the dialog version it is
 * ordinary inline content, so the caller stacks it over a page and decides when to show it.
 */
package com.tortetra.base.views.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition

@Composable
fun PageLoadingView(modifier: Modifier = Modifier, backgroundColor: Color = Color(0x4D000000)) {
    val composition = rememberLottieComposition(
        LottieCompositionSpec.Asset("lottie/loading.json"),
        imageAssetsFolder = "lottie/images"
    )
    // The caller's modifier comes first, then fillMaxSize and background, so the tint fills
    // whatever space the caller's constraints allow.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundColor),
        contentAlignment = Alignment.Center,
    ) {
        LottieAnimation(
            composition = composition.value,
            modifier = Modifier.size(100.dp),
            iterations = LottieConstants.IterateForever
        )
    }
}
