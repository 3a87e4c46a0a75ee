/*
 * Placement callback that places the already measured children by delegating to the measurer's
 * layout.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package com.drarevik.pratices.ui.practice.english.views.keyboard

import androidx.compose.ui.layout.Placeable

class ConstraintLayoutPlacement(
    private val measurer: androidx.constraintlayout.compose.Measurer,
    private val measurables: List<androidx.compose.ui.layout.Measurable>
) : (androidx.compose.ui.layout.Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        // performLayout is an extension on PlacementScope declared inside Measurer, so both
        // receivers are needed.
        with(measurer) { scope.performLayout(measurables) }
    }
}
