package com.tortetra.base.views.common

/**
 * Groups four integer measures of the space above and below, used for placing a menu.
 */
internal data class MenuAvailableSpace(
    val belowY: Int,
    val aboveBottom: Int,
    val heightBelow: Int,
    val heightAbove: Int,
)
