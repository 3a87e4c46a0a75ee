/*
 * Placement lambda that hands every measured child to the ConstraintLayout Measurer, whose
 * internal performLayout is reachable through the file-level Suppress annotation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.tortetra.photo_emo.ui.picker

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

/**
 * Places the measured children of the photo grid's ConstraintLayout.
 */
internal class PhotoGridConstraintLayoutPlacement(
    private val measurer: Measurer,
    private val measurables: List<Measurable>,
) : Function1<Placeable.PlacementScope, Unit> {
    override operator fun invoke(scope: Placeable.PlacementScope) {
        val placeables = measurables
        with(measurer) { scope.performLayout(placeables) }
    }
}
