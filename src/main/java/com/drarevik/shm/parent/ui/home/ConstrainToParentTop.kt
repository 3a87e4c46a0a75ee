/*
 * Constraint block that pins an element to the parent's top edge and centres it horizontally
 * within the parent.
 */
package com.drarevik.shm.parent.ui.home

import androidx.constraintlayout.compose.ConstrainScope

object ConstrainToParentTop : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            top.linkTo(parent.top)
            centerHorizontallyTo(parent)
        }
    }
}
