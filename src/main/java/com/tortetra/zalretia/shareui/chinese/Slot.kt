package com.tortetra.zalretia.shareui.chinese

/** 单个字符元件：普通字符或可输入槽位。 */
internal data class Slot(
    val ch: Char,
    val isInput: Boolean,
    /** 宽度系数。 */
    val widthFactor: Float
)
