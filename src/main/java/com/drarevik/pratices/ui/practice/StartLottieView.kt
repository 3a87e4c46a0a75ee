/*
 * Shows a one-shot start animation over a dimmed full-screen overlay that swallows taps, picks one
 * of two Lottie assets at random, and calls onPlayFinish once playback nears its end.
 */
package com.drarevik.pratices.ui.practice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.widget.safeSystemBarsPadding
import kotlin.random.Random

@Composable
internal fun StartLottieView(
    modifier: Modifier,
    onPlayFinish: () -> Unit,
) {
    // remember keeps the random draw across recompositions; values 5 to 9 pick superman and 0 to 4
    // pick skitter, so each has an even chance.
    val animatedName = remember { Random.nextInt(10) }.let { if (it > 4) "superman" else "skitter" }
    val composition = rememberLottieComposition(
        LottieCompositionSpec.Asset(assetName = "start/${animatedName}/data.json"),
        imageAssetsFolder = "start/${animatedName}/images",
    )
    var playing by remember { mutableStateOf(true) }
    val animationState = animateLottieCompositionAsState(
        composition = composition.value,
        isPlaying = playing,
        iterations = 1,
        restartOnPlay = true,
    )
    val lottieProgress by animationState
    LaunchedEffect(lottieProgress, composition.isComplete) {
        // Clearing playing before the callback means onPlayFinish runs only once even as progress
        // keeps updating, and 0.9 ends the overlay slightly before the last frame.
        if (composition.isComplete && lottieProgress > 0.9f && playing) {
            playing = false
            onPlayFinish()
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color = Color(0x99000000))
            .safeSystemBarsPadding()
            .clickableNoRipple {},
        contentAlignment = Alignment.Center,
    ) {
        LottieAnimation(
            composition = composition.value,
            progress = { lottieProgress },
            modifier = modifier,
        )
    }
}
