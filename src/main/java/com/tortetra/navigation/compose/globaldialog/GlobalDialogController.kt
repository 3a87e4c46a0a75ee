/*
 * Holds one app-wide dialog slot as a StateFlow that composables collect. show fills the slot,
 * dismiss empties it, and null means no dialog is drawn.
 */
package com.tortetra.navigation.compose.globaldialog

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object GlobalDialogController {
    private val contentState = MutableStateFlow<GlobalDialogContent?>(null)
    val contentFlow: StateFlow<GlobalDialogContent?> = contentState.asStateFlow()

    /**
     * Replaces any dialog already shown, with no queue, so the earlier content is dropped.
     */
    fun show(dialogContent: GlobalDialogContent) {
        contentState.update { dialogContent }
    }

    fun dismiss() {
        contentState.update { null }
    }

    val isShowing get() = contentState.value != null

    /** The controller itself, for the callers that reach it as `GlobalDialogController.instance`. */
    val instance get() = this
}
