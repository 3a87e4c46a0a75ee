package com.tortetra.navigation.compose

import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BottomSheetController(
    scope: CoroutineScope,
    density: Density,
    dimiss: (String?) -> Unit,
) {

    /**
     * State for the bottom sheet
     */
    val sheetState =
        ModalBottomSheetState(
            initialValue = ModalBottomSheetValue.Hidden,
            density = density,
            confirmValueChange = {
                onSheetValueChanged(scope, this, dimiss, it)
            },
        )

    /**
     * Key identifying the current bottom sheet
     */
    var sheetKey: String? = null

    /**
     * Indicates whether the bottom sheet is visible
     */
    private val visibleState = mutableStateOf(false)
    /**
     * Backed by Compose state, so composition that reads it recomposes when it changes.
     */
    var isVisible: Boolean
        get() = visibleState.value
        set(value) {
            visibleState.value = value
        }

    /**
     * The content of the bottom sheet
     */
    private val contentState = mutableStateOf<(@Composable () -> Unit)?>(null)
    var content: (@Composable () -> Unit)?
        get() = contentState.value
        set(value) {
            contentState.value = value
        }

    companion object {
        fun onSheetValueChanged(
            scope: CoroutineScope,
            controller: BottomSheetController,
            dimiss: (String?) -> Unit,
            it: ModalBottomSheetValue,
        ): Boolean {
            // Check if the sheet is going to be hidden
            if (it == ModalBottomSheetValue.Hidden) {
                // Wait briefly before clearing the bottom sheet
                val key = controller.sheetKey
                val shown = controller.content
                scope.launch {
                    // Cleanup waits 200 ms in the given scope, so the hide can start before
                    // content is cleared.
                    delay(200)
                    // sheetKey and content are taken before the delay; a sheet shown during the
                    // wait is left in place and only the hidden sheet's key is reported.
                    if (controller.sheetKey == key && controller.content === shown) {
                        controller.isVisible = false // Update visibility state
                        controller.content = null // Clear the content
                        dimiss(key)
                    } else if (controller.sheetKey != key) {
                        dimiss(key)
                    }
                }
            }
            // Always true, so no sheet state change is ever refused.
            return true
        }
    }
}
