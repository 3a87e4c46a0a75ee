package com.tortetra.zalretia.shareui.chinese

/** 文字块元件：引用第 [segmentIndex] 段，像素宽度 [widthPx]。 */
internal data class SegmentRowUnit(val segmentIndex: Int, override val widthPx: Float) : RowUnit
