package com.tortetra.zalretia.shareui.chinese

/** 题面拆出的单段。 */
internal data class SegmentInfo(
    val rawText: String,
    val slots: List<Slot>,
    val slotCount: Int,
    /** 各 slot 的 `widthFactor` 之和。 */
    val widthFactorSum: Float,
    val inputCount: Int
)
