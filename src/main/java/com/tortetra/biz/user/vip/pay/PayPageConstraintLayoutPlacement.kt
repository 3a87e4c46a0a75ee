/*
 * Positions ConstraintLayout children once measured: invoking this with a placement scope hands
 * the stored measurables to the Measurer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.tortetra.biz.user.vip.pay

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

/**
 * 用 Measurer 的测量结果摆放 ConstraintLayout 的子组件。
 */
internal class PayPageConstraintLayoutPlacement(
    private val measurer: Measurer,
    private val measurables: List<Measurable>,
) : Function1<Placeable.PlacementScope, Unit> {
    /**
     * 根据最终测量结果把子布局放到父布局里。
     */
    override fun invoke(scope: Placeable.PlacementScope) {
        // performLayout is an extension on PlacementScope declared inside Measurer, so it needs
        // the Measurer as receiver.
        with(measurer) { scope.performLayout(measurables) }
    }
}
