/*
 * Fits a guide screen designed at 375 by 812 to the device. initScale, started from init, compares
 * aspect ratios to pick a uniform scale and horizontal padding, then works out a Lottie scale when
 * the scaled space is short. Results are held in Compose state fields for the UI, and scaleSize
 * applies the scale to design sizes.
 */
package com.tortetra.muhome.ui.guide

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getStatusBarHeight
import kotlinx.coroutines.launch

class GuideViewModel : ViewModel() {
    val scale = mutableFloatStateOf(0f)
    val lottieScale = mutableFloatStateOf(1f)
    val horiPadding = mutableFloatStateOf(0f)
    val pageIndex = mutableIntStateOf(0)

    init {
        initScale()
    }

    fun initScale() {
        viewModelScope.launch {
            val deviceScale =
                DensityUtil.getScreenWidth().toFloat() / DensityUtil.getScreenHeight()
            val oriScale = 375f / 812f
            when {
                // Only screens wider than the design ratio are scaled by height. For example, 411
                // by 731 dp gives scale 731/812 ≈ 0.90 and horiPadding (411 − 375·0.90)/2 ≈ 36.7.
                deviceScale > oriScale -> {
                    scale.floatValue = DensityUtil.getScreenHeightDp() / 812f
                    horiPadding.floatValue = ((DensityUtil.getScreenWidthDp() - 375 * scale.floatValue) / 2)
                }

                else -> {
                    scale.floatValue = 1f
                    horiPadding.floatValue = (0f)
                }
            }

            if (scale.floatValue < 1) {
                // This is the space under the status bar, out of a design height of 509, times
                // scale. With a 24 dp bar and scale 0.90, (509 − 24)·0.90 ≈ 437 ≥ 347, so
                // lottieScale stays 1 and horiPadding is replaced with (411 − 375)/2 = 18.
                val scaleTemp = (509 - DensityUtil.pxToDp(getStatusBarHeight())) * scale.floatValue
                lottieScale.floatValue =
                    if (scaleTemp >= 347) {
                        1f
                    } else (scaleTemp / 347)
                horiPadding.floatValue =
                    ((DensityUtil.getScreenWidthDp() - 375 * lottieScale.floatValue) / 2)
            }
            Logger.error(
                "-----", "-----------scale: ${scale}" +
                        "---------horiPadding: ${horiPadding.floatValue}\n" +
                        "screenWidth: ${DensityUtil.getScreenWidth()}, screenHeight: ${DensityUtil.getScreenHeight()}, screenWidthDp: ${DensityUtil.getScreenWidthDp()}, screenHeightDp: ${DensityUtil.getScreenHeightDp()}\n" +
                        "deviceScale: $deviceScale, oriScale: $oriScale\n" +
                        "lottieScale: $lottieScale---------${(509 - DensityUtil.pxToDp(getStatusBarHeight())) * scale.floatValue}"
            )
        }
    }

    /**
     * Converts a design size to this screen. It returns 0 until initScale's coroutine has set
     * scale.
     */
    fun scaleSize(pix: Float): Float {
        return pix * scale.floatValue
    }
}
