/*
 * Supplies one shared constrain block that places a child below the status bar and links its start
 * and end to the parent's edges.
 */
package com.tortetra.biz.user.vip.pay

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.getStatusBarHeight

class PayPageBelowStatusBarConstraint private constructor() : Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) = constrainBelowStatusBar(scope)

    fun constrainBelowStatusBar(constrainAs: ConstrainScope) {
        with(constrainAs) {
            // The status bar height in pixels is converted by DensityUtil.pxToDp, then wrapped as
            // Dp for the top margin; it is read again on each invocation.
            top.linkTo(parent.top, margin = Dp(DensityUtil.pxToDp(getStatusBarHeight()).toFloat()))
            start.linkTo(parent.start)
            end.linkTo(parent.end)
        }
    }

    companion object {
        val instance = PayPageBelowStatusBarConstraint()
    }
}
