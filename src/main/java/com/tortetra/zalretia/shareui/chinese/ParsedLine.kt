/*
 * Holds one parsed line's segments, trailing slots, slot count and width factor.
 */
package com.tortetra.zalretia.shareui.chinese

internal data class ParsedLine(
    val segments: List<SegmentInfo>,
    val trailingSlots: List<Slot>,
    val totalSlotCount: Int,
    val totalWidthFactor: Float,
    /** 本行首个 segment 在扁平化后所有 segments 中的下标 */
    val flatStartIndex: Int,
)
