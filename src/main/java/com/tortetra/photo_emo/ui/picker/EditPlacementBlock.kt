/*
 * Placement callback for a constraint layout: run inside a placement scope, it has the measurer
 * place the given measurables.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.tortetra.photo_emo.ui.picker

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

internal class EditPlacementBlock(
    private val measurer: Measurer,
    private val measurables: List<Measurable>
) : (Placeable.PlacementScope) -> Unit {
    override operator fun invoke(scope: Placeable.PlacementScope) {
        // performLayout is reached through with(measurer), because it is an extension on
        // PlacementScope declared inside Measurer.
        with(measurer) { scope.performLayout(
            measurables
        ) }
    }
}
