package com.drarevik.pratices.utils

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * 打印工具：A4纸打印尺寸统一换算
 *
 * 换算关系：
 * - 打印标准：A4纸（8.27 x 11.69 英寸），打印精度：300 dpi
 * - 物理尺寸说明：短边2031px、长边3056px
 * - 像素转 dp：dp = px / 1.875
 * - pt 转换为 TextUnit（sp）：pt × 300 / 72 / 1.875
 */
object PrintUtil {
    /** 纸张尺寸（英寸） */
    const val paperWidthInches = 8.27f
    const val paperHeightInches = 11.69f

    /** 打印精度（DPI） */
    const val dpi = 300

    /** 字体换算（pt→px） */
    const val ptPerPx = 0.75f

    /** 基准密度 */
    const val baseDensity = 160f

    /** 物理尺寸：短边、长边像素 */
    val shortSidePixelsLazy = lazy { shortSidePixels() }
    val longSidePixelsLazy = lazy {longSidePixels()  }

    private fun longSidePixels():Int = 3056

    private fun shortSidePixels():Int = 2031

    /** 派生：dp 表示的尺寸（1.875 px = 1 dp） */
    val shortSideDpLazy = lazy { shortSideDp() }
    val longSideDpLazy = lazy {longSideDp()  }
    /**
     * 1.875 is dpi / baseDensity (300 / 160), so the 2031 px short side becomes about 1083.2 dp.
     */
    private fun shortSideDp():Dp = Dp(getShortSidePixels() / 1.875f)
    /**
     * 3056 px / 1.875 gives about 1629.9 dp.
     */
    private fun longSideDp():Dp = Dp(getLongSidePixels() / 1.875f)

    /**
     * Reading value runs the lazy initializer once; later calls reuse the cached result.
     */
    fun getShortSidePixels():Int = shortSidePixelsLazy.value
    fun getLongSidePixels():Int = longSidePixelsLazy.value
    /**
     * The second value unwraps the Dp to its raw Float.
     */
    fun getShortSideDpValue():Float = shortSideDpLazy.value.value
    fun getLongSideDpValue():Float = longSideDpLazy.value.value

    /** 像素→等大小近似的 sp（用于 px 语境的文本/行高） */
    fun toTextUnit(pixels: Float, densityScale: Float = 1f): TextUnit = (pixels / densityScale).sp

    /** pt（用于 UI 中，诸如打印模板） → TextUnit（sp） */
    fun pointsToTextUnit(pt: Float): TextUnit = (pt * PrintUtil.dpi / 72f / 1.875f).sp
}
