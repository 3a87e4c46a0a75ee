package com.drarevik.pratices.ui.practice.english.views.keyboard

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.Dimension

// Anchors the keyboard column to the parent.
internal object KeyboardConstrainer : (ConstrainScope) -> Unit {
    /**
     * Links three column edges to parent anchors, then sets one dimension.
     */
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope.G().linkTo(constrainScope.parent.q())
        constrainScope.F().linkTo(constrainScope.parent.o())
        constrainScope.s().linkTo(constrainScope.parent.m())
        constrainScope.n0(Dimension.a())
    }
}
