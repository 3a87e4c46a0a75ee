/*
 * Each call reads the display metrics afresh from the application context instead of caching them,
 * so results follow the current configuration. The dpToPx, pxToDp, px2dpInt and px2dpFloat methods
 * and the Int extensions only forward to dp2px, px2dp and px2sp.
 */
package com.tortetra.common.util

import android.util.DisplayMetrics
import androidx.compose.ui.unit.Dp
import com.tortetra.common.extension.getAppContext

/**
 * dp/px conversions and screen size from the application's display metrics. Int versions round
 * to the nearest whole value.
 */
object DensityUtil {
    private val metrics: DisplayMetrics
        get() = getAppContext().resources.displayMetrics

    fun getScreenWidth(): Int = metrics.widthPixels

    fun getScreenHeight(): Int = metrics.heightPixels

    fun getScreenWidthDp(): Float = metrics.widthPixels / metrics.density

    fun getScreenHeightDp(): Float = metrics.heightPixels / metrics.density

    fun dp2px(dp: Float): Float = dp * metrics.density

    /**
     * Adding 0.5 before toInt rounds to nearest for non-negative values: at density 2.75, dp 3
     * gives 8.25 + 0.5 = 8.75, which truncates to 8.
     */
    fun dp2px(dp: Int): Int = (dp * metrics.density + 0.5f).toInt()

    fun px2dp(px: Float): Float = px / metrics.density

    fun px2dp(px: Int): Int = (px / metrics.density + 0.5f).toInt()

    /**
     * scaledDensity includes the user's font scale, so sp results differ from dp when the font
     * size is changed.
     */
    fun px2sp(px: Int): Int = (px / metrics.scaledDensity + 0.5f).toInt()

    fun dpToPx(dp: Int): Int = dp2px(dp)

    fun dpToPx(dp: Float): Float = dp2px(dp)

    fun dpToPx(dp: Dp): Float = dp2px(dp.value)

    fun pxToDp(px: Int): Int = px2dp(px)

    fun pxToDp(px: Float): Float = px2dp(px)

    fun px2dpInt(px: Int): Int = px2dp(px)

    fun px2dpFloat(px: Int): Float = px2dp(px.toFloat())
}

/** Pixel value converted to dp / sp, e.g. getDimenPx(id).px2dp. */
val Int.px2dp: Int get() = DensityUtil.px2dp(this)

val Int.px2sp: Int get() = DensityUtil.px2sp(this)
