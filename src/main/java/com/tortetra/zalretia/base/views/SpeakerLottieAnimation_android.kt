/*
 * Plays the speaker Lottie animation from the app's assets, with its images read from a sibling
 * folder, and loops it while it stays in composition.
 */
package com.tortetra.zalretia.base.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieComposition

@Composable
fun SpeakerLottieAnimation(modifier: Modifier) {
    val composition = rememberLottieComposition(
        LottieCompositionSpec.Asset("speaker/data.json"),
        imageAssetsFolder = "speaker/images"
    )
    // composition.value stays null until the asset has loaded.
    LottieAnimation(
        composition = composition.value,
        modifier = modifier,
        iterations = Int.MAX_VALUE
    )
}
