/*
 * A contract for showing a composable dialog, optionally dismissed by an outside touch, and for
 * dismissing it.
 */
package com.tortetra.navigation.compose

import androidx.compose.runtime.Composable

interface DialogOwner {
    fun show(
        touchOutside: Boolean? = true,
        dialogUI: @Composable () -> Unit
    )

    fun dismiss()
}
