/*
 * Draws a speaker icon that responds to clicks. While isPlaying is true, it lays a looping Lottie
 * animation over the icon, loaded from the "speaker/data.json" asset with images from
 * "speaker/images". Because isPlaying.value is read during composition, flipping the caller's
 * state adds or removes the overlay on recomposition. The composition is remembered per spec, and
 * its value stays null until loading finishes, so the overlay shows nothing until then. Both the
 * Box and the full-size Image attach a no-ripple click handler that calls onClick.
 */
package com.tortetra.base

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.tortetra.ui.modifier.clickableNoRipple

/**
 * 可点击的 Lottie 动画 扬声器图片
 *
 * - 始终显示可以点击的扬声器图片
 * - 播放中：在图片上叠加循环播放的 Lottie 动画
 *
 * @param modifier 外部传入
 * @param isPlaying 是否播放动画
 * @param onClick 点击回调
 */
@Composable
fun SpeakerView(
    modifier: Modifier = Modifier,
    isPlaying: MutableState<Boolean>,
    onClick: () -> Unit
) {
    val compositionSpec = LottieCompositionSpec.Asset("speaker/data.json")

    // 获取动画合成状态
    val composition = rememberLottieComposition(compositionSpec, imageAssetsFolder = "speaker/images")

    // 布局：整个 Box 作为一个可点击的扬声器控件
    Box(
        modifier = modifier.clickableNoRipple {
            onClick()
        },
        contentAlignment = Alignment.Center
    ) {
        // 首先展示扬声器图片
        Image(
            painter = painterResource(Res.R.mipmap.ic_speaker),
            contentDescription = "Play",
            modifier = Modifier.fillMaxSize().clickableNoRipple {
                onClick()
            }
        )

        // 播放时叠加 Lottie 动画
        if (isPlaying.value) {
            LottieAnimation(
                composition = composition.value,
                modifier = Modifier.fillMaxSize(),
                iterations = LottieConstants.IterateForever
            )
        }
    }
}
