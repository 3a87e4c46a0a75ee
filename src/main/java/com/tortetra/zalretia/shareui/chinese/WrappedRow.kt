/*
 * One wrapped row, holding its row units in order and a width in pixels for the row.
 */
package com.tortetra.zalretia.shareui.chinese

internal data class WrappedRow(
    val units: List<RowUnit>,
    val widthPx: Float,
)
