/*
 * Row unit that carries a list of slots and reports its own width in pixels as a RowUnit.
 */
package com.tortetra.zalretia.shareui.chinese

internal data class TrailingRowUnit(
    val slots: List<Slot>,
    override val widthPx: Float,
) : RowUnit
