/*
 * Supplies one shared constrain block that makes a child fill its parent. All four edges link to
 * the parent's edges, and both dimensions fill those links.
 */
package com.tortetra.biz.user.vip.pay

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.Dimension

class PayPageFullSizeConstraint private constructor() : Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) = constrainFullSize(scope)

    fun constrainFullSize(constrainAs: ConstrainScope) {
        with(constrainAs) {
            top.linkTo(parent.top)
            start.linkTo(parent.start)
            end.linkTo(parent.end)
            bottom.linkTo(parent.bottom)
            // Without fillToConstraints the child would keep its own size and be centered between
            // the links instead of stretching.
            width = Dimension.fillToConstraints
            height = Dimension.fillToConstraints
        }
    }

    companion object {
        val instance = PayPageFullSizeConstraint()
    }
}
