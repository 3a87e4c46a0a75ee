/*
 * Constraint block that places an element 7 dp after the end of the given reference and centres it
 * vertically on that reference.
 */
package com.drarevik.shm.parent.ui.home

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

class ConstrainEndToReference(private val reference: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            start.linkTo(reference.end, 7.dp)
            centerVerticallyTo(reference)
        }
    }
}
