package com.tortetra.navigation.compose.globaldialog

/**
 * Dismisses the print dialog after 300 ms.
 */
suspend fun dismissPrintDialogAfterDelayNested() {
    // Cancellation during this delay skips the dismiss call entirely.
    kotlinx.coroutines.delay(300)
    GlobalDialogController.instance.dismiss()
}
