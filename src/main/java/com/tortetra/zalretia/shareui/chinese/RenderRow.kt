package com.tortetra.zalretia.shareui.chinese

/** 送去渲染的一行：附带它来自第几行（[lineIndex]）。 */
internal data class RenderRow(
    val lineIndex: Int,
    val row: WrappedRow,
    /** 是否为同一行拆段产生的“第 2 行及以后”。 */
    val isContinuation: Boolean
)
