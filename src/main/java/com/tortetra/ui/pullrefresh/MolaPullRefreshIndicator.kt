/*
 * Draws the pull-to-refresh indicator from a MolaPullRefreshState. Nothing is drawn while
 * indicatorOffset is zero or less. Otherwise a box either grows with the offset and shows a
 * loading animation, or, in scale mode, stays 44dp tall while updateIndicatorLayer slides and
 * fades it in. The animation advances only while state.isRefreshing is true. When the scaled layer
 * reaches its resting position the device vibrates once, and the global canVibrate flag blocks
 * repeats until the layer is pulled back above that point.
 */
package com.tortetra.ui.pullrefresh

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.tortetra.common.extension.getAppContext
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.Logger
import kotlin.math.min

const val MAX_PULL_DISTANCE = 100

const val DEFAULT_SCALE = 0.8f

@ExperimentalMaterialApi
@Composable
fun MolaPullRefreshIndicator(
    state: MolaPullRefreshState,
    modifier: Modifier = Modifier,
    scale: Boolean = false,
    showText: Boolean = false,
) {

    // indicatorOffset is in pixels; at zero or below the whole indicator leaves composition.
    if (state.indicatorOffset > 0f) {
        // 加载中（界面实际显示的位置）

        Box(modifier = modifier, contentAlignment = Alignment.TopCenter) {
            val sizeModifier = if (!scale) {
                // Height follows the pull: the offset minus one pixel is converted to dp through
                // DensityUtil.px2dp.
                Modifier.height(DensityUtil.px2dp(state.indicatorOffset - 1).dp).let {
                    it
                }
            } else {
                // Fixed height; movement and fade come from the graphics layer, whose block reads
                // the state when the layer is updated.
                Modifier.height(44.dp).let {
                    it.graphicsLayer {
                        updateIndicatorLayer(state, this)
                    }
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(sizeModifier),
                contentAlignment = Alignment.TopCenter,
            ) {
                // Loads from the app's assets with images under loading/images; loadComposition is
                // null until loading finishes.
                val loadComposition by rememberLottieComposition(
                    spec = LottieCompositionSpec.Asset(("loading/loading.json")),
                    imageAssetsFolder = "loading/images",
                )
                // Progress loops forever while refreshing and holds its current frame when
                // isRefreshing turns false.
                val loadState by animateLottieCompositionAsState(
                    composition = loadComposition,
                    isPlaying = state.isRefreshing, // 是否播放
                    iterations = LottieConstants.IterateForever,
                )
                if (scale) {
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Text(
                            modifier = Modifier.align(Alignment.TopCenter),
                            text = "下拉刷新",
                            color = Color.Black,
                            fontWeight = FontWeight.Bold,
                            fontSize = 16.sp,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1,
                        )
                        // In scale mode the animation shows only when showText is set and a
                        // refresh is running, centered while the label stays at the top.
                        if (showText && state.isRefreshing) {
                            LottieAnimation(
                                composition = loadComposition,
                                progress = { loadState },
                                modifier = Modifier
                                    .size(28.dp)
                                    .align(Alignment.Center),
                            )
                        }
                    }
                } else {
                    // Without scale the animation is always shown, but it only moves while
                    // refreshing.
                    LottieAnimation(
                        composition = loadComposition,
                        progress = { loadState },
                        modifier = Modifier.size(28.dp),
                    )
                }

            }
        }
    }
}

private fun updateIndicatorLayer(state: MolaPullRefreshState, graphicsLayer: GraphicsLayerScope) {
    // r is 22dp in pixels, half the 44dp indicator height.
    val r = DensityUtil.dp2px(22).toFloat()
    // Clamped to at most 0. For example, with r = 66px, an offset of 30 gives -36 and an offset of
    // 80 gives 0, the resting position.
    val position = min(0f, -r + state.indicatorOffset)
    graphicsLayer.translationY = position
    // Alpha rises linearly from 0 at position -r to 1 at 0, so -36 with r = 66 gives 30/66 ≈ 0.45.
    // The positive offset guaranteed by the caller keeps it above 0.
    graphicsLayer.alpha = (position + r) / r
    Logger.debug("refreshlog", "position = $position")
    // Vibrates once on reaching rest, and the flag re-arms only after the position drops below 0
    // again.
    if (position >= 0f) {
        if (canVibrate) {
            canVibrate = false
            vibrate()
        }
    } else {
        canVibrate = true
    }
}

/**
 * A single top-level flag is shared by every indicator in the process, not kept per state.
 */
var canVibrate = true

/**
 * Vibrates for 80ms, using VibrationEffect on API 26 and above and the duration overload before
 * that. Nothing happens if no Vibrator service is returned.
 */
private fun vibrate() {
    @Suppress("DEPRECATION")
    ContextCompat.getSystemService(
        getAppContext(),
        Vibrator::class.java,
    )?.let { vibrator ->
        if (Build.VERSION.SDK_INT >= 26) {
            vibrator.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(80)
        }
    }
}
