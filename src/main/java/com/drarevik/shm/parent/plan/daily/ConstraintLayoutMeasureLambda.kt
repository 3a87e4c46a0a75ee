/*
 * Wraps a constraint-layout Measurer and a list of measurables as a placement function, so calling
 * it inside a placement scope runs the measurer's performLayout on that list.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.drarevik.shm.parent.plan.daily

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

private class ConstraintLayoutMeasureLambda(
    private val measurer: Measurer,
    private val list: List<Measurable>
) : Function1<Placeable.PlacementScope, Unit> {
    override operator fun invoke(scope: Placeable.PlacementScope) {
        with(measurer) { scope.performLayout(list) }
    }
}
