package com.tortetra.navigation.compose.globaldialog

/**
 * Dismisses the print dialog after 300 ms.
 */
suspend fun dismissPrintDialogAfterDelayDeep() {
    // The dismiss below only runs if this delay completes without cancellation.
    kotlinx.coroutines.delay(300)
    GlobalDialogController.instance.dismiss()
}
