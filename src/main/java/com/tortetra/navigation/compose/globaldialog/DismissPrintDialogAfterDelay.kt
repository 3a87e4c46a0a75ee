package com.tortetra.navigation.compose.globaldialog

/**
 * Dismisses the print dialog after 300 ms.
 */
suspend fun dismissPrintDialogAfterDelay() {
    // If the calling coroutine is cancelled during this delay, dismiss never runs.
    kotlinx.coroutines.delay(300)
    GlobalDialogController.instance.dismiss()
}
