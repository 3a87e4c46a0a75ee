/*
 * Places a composable along its parent's bottom, starting 251dp from the parent's start and
 * stretching to its end. It is a function value that a ConstraintLayout child's constraint block
 * can take.
 */
package com.drarevik.shm.parent.plan.daily

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.Dimension

object ListWordsTrailingConstraints: (ConstrainScope) -> Unit {
    private fun ConstrainScope.applyConstraints() {
        start.linkTo(parent.start, 251.dp)
        end.linkTo(parent.end)
        bottom.linkTo(parent.bottom)
        // fillToConstraints makes the width span from the start margin to the end link.
        width = Dimension.fillToConstraints
    }

    override fun invoke(scope: ConstrainScope) { scope.applyConstraints() }
}
