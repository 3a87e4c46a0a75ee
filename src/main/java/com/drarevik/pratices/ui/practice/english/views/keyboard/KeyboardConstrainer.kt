/*
 * Constrains the keyboard column to the parent's bottom, start and end edges, with no top link.
 */
package com.drarevik.pratices.ui.practice.english.views.keyboard

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.Dimension

// Anchors the keyboard column to the parent.
internal object KeyboardConstrainer : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope.start.linkTo(constrainScope.parent.start)
        constrainScope.end.linkTo(constrainScope.parent.end)
        constrainScope.bottom.linkTo(constrainScope.parent.bottom)
        // fillToConstraints stretches the width between the start and end links, so the column
        // spans the full parent width.
        constrainScope.width = Dimension.fillToConstraints
    }
}
