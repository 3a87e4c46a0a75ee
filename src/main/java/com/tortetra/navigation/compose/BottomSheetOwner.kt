/*
 * Contract for a bottom sheet host; BottomSheetAndDialogManager.dismissAll calls its dismiss.
 */
package com.tortetra.navigation.compose

import androidx.compose.runtime.Composable

interface BottomSheetOwner {
    fun show(
        key: String,
        bottomSheetUI: @Composable () -> Unit,
    )

    fun remove(key: String)

    fun dismiss()
}
