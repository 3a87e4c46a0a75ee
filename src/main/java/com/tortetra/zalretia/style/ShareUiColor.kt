package com.tortetra.zalretia.style

import androidx.compose.ui.graphics.Color

/**
 * 共享 UI 颜色。
 *
 * 作用：提供不依赖 Compose 类型的颜色模型，可直接构造并在 Compose 入口内部转换为最终使用的 `Color`。
 *
 * @property argb ARGB 颜色值，格式为 `0xAARRGGBB`。
 * @category 样式相关数据结构
 */
data class ShareUiColor(
    val argb: Long,
) {
    /**
     * 转换为 Compose `Color`。
     *
     * 实现思路：把 `ARGB` 反算为浮点 RGBA。
     *
     * @return Compose 颜色对象
     */
    fun toColor(): Color {
        // toInt keeps only the low 32 bits. For example, 0xFF336699 gives alpha 1.0 and red
        // 0x33/255 = 0.2.
        val value = argb.toInt()
        return Color(
            red = ((value ushr 16) and 0xFF) / 255f,
            green = ((value ushr 8) and 0xFF) / 255f,
            blue = (value and 0xFF) / 255f,
            alpha = ((value ushr 24) and 0xFF) / 255f,
        )
    }
}
