package com.tortetra.zalretia.style

/**
 * 线性渐变描述。
 *
 * 坐标使用相对坐标，区间通常在 0~1 之间，便于适配不同尺寸和方形/横向/竖向卡片。
 */
data class ShareUiLinearGradient(
    val colors: List<ShareUiColor>,
    val startX: Float = 0f,
    val startY: Float = 0f,
    val endX: Float = 1f,
    val endY: Float = 1f,
)
