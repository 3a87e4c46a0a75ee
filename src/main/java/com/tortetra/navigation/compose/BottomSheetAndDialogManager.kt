package com.tortetra.navigation.compose

object BottomSheetAndDialogManager {
    var bottomSheetOwner: BottomSheetOwner? = null
    var dialogOwner: DialogOwner? = null

    /**
     * Dismiss all existing bottom sheet and dialogs
     */
    fun dismissAll() {
        // Both owners start null and null owners are skipped, so dismissing is possible before
        // either is set.
        bottomSheetOwner?.dismiss()
        dialogOwner?.dismiss()
    }
}
