/*
 * Pins a composable to its parent's top-start corner, as a function value that a ConstraintLayout
 * child's constraint block can take.
 */
package com.drarevik.shm.parent.plan.daily

import androidx.constraintlayout.compose.ConstrainScope

object ListWordsFieldConstraints: (ConstrainScope) -> Unit {

    private fun ConstrainScope.applyConstraints() {
        top.linkTo(parent.top)
        start.linkTo(parent.start)
    }

    override fun invoke(scope: ConstrainScope) { scope.applyConstraints() }
}
