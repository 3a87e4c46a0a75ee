/*
 * Holds a popup's maximum height, vertical pixel offset and opening direction.
 */
package com.tortetra.zalretia.base.widgets

internal data class DropdownPopupPlacement(
    val maxHeightPx: Int,
    val offsetYpx: Int,
    val opensBelow: Boolean
)
