/*
 * Hosts three modal bottom sheet slots and one dialog above app content, and hands out owners for
 * them through composition locals and, optionally, a global manager. A caller shows a sheet under
 * a key. show reuses the slot already mapped to that key, or else takes the first slot whose sheet
 * is hidden; it records the slot in a key map, sets its content and visibility, waits briefly,
 * then animates the sheet in. remove and dismiss animate sheets out, wait dismissDelayMillis, then
 * clear each slot's key, content and visibility. All of this runs in coroutines on one composition
 * scope that share the key map and the slot state.
 */
package com.tortetra.navigation.compose

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.tortetra.ui.theme.getAppTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Pause between setting a slot's isVisible, which adds its ModalBottomSheetLayout to composition,
 * and calling sheetState.show(); the dialog also waits this long before showing and before
 * clearing its content.
 */
const val showDelayMillis = 50L
/**
 * Wait after hiding a sheet before its slot's key, content and isVisible are cleared; clearing
 * isVisible removes the slot's layout from composition.
 */
const val dismissDelayMillis = 200L

/**
 * Reading either local with no provider above it calls noLocalProvidedFor, which throws;
 * BottomSheetContainer provides both.
 */
val bottomSheetOwnerLocal: ProvidableCompositionLocal<BottomSheetOwner> =
    compositionLocalOf { noLocalProvidedFor("BottomSheetOwner") }

val dialogOwnerLocal: ProvidableCompositionLocal<DialogOwner> =
    compositionLocalOf { noLocalProvidedFor("DialogOwner") }

/**
 * Hosts up to three stacked modal bottom sheets and one dialog over [content], and provides
 * [BottomSheetOwner] and [DialogOwner] through composition locals.
 * When [registerGlobally] is true the owners are also registered with [BottomSheetAndDialogManager].
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun BottomSheetContainer(
    registerGlobally: Boolean = false,
    content: @Composable () -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    val currentDensity = LocalDensity.current
    // Kept separate from showDialog so the content is cleared only by dismiss, after its delay,
    // and not when the dialog is hidden.
    var dialogContent by remember { mutableStateOf<(@Composable () -> Unit)?>(null) }

    var showDialog by remember { mutableStateOf(false) }

    // When false, onDismissRequest is ignored, so outside taps and back presses leave the dialog
    // open.
    var dialogTouchOutsideController by remember { mutableStateOf(true) }

    // Maps each caller key to the slot showing it, so showing the same key again reuses that slot
    // instead of taking another.
    val showBottomSheetControllerMap =
        remember<MutableMap<String, BottomSheetController>> { mutableMapOf() }
    val bottomSheetController1 = remember {
        BottomSheetController(coroutineScope, currentDensity) { key ->
            if (key != null) showBottomSheetControllerMap.remove(key)
        }
    }
    val bottomSheetController2 = remember {
        BottomSheetController(coroutineScope, currentDensity) { key ->
            if (key != null) showBottomSheetControllerMap.remove(key)
        }
    }
    val bottomSheetController3 = remember {
        BottomSheetController(coroutineScope, currentDensity) { key ->
            if (key != null) showBottomSheetControllerMap.remove(key)
        }
    }
    // Remembered so the owner keeps one identity across recompositions; the global registration
    // check below compares by identity.
    val bottomSheetOwner = remember {
        object : BottomSheetOwner {
            override fun dismiss() {
                coroutineScope.launch {
                    // The map is cleared before the delay, so any show() during the delay adds a
                    // fresh entry that the keep checks below detect.
                    showBottomSheetControllerMap.clear()
                    bottomSheetController1.sheetState.hide()
                    bottomSheetController2.sheetState.hide()
                    bottomSheetController3.sheetState.hide()
                    delay(dismissDelayMillis)
                    // A controller taken again by show() during the delay is left as shown.
                    val keep1 = bottomSheetController1 in showBottomSheetControllerMap.values
                    val keep2 = bottomSheetController2 in showBottomSheetControllerMap.values
                    val keep3 = bottomSheetController3 in showBottomSheetControllerMap.values
                    if (!keep1) bottomSheetController1.sheetKey = null
                    if (!keep2) bottomSheetController2.sheetKey = null
                    if (!keep3) bottomSheetController3.sheetKey = null
                    if (!keep1) bottomSheetController1.content = null
                    if (!keep2) bottomSheetController2.content = null
                    if (!keep3) bottomSheetController3.content = null
                    if (!keep1) bottomSheetController1.isVisible = false
                    if (!keep2) bottomSheetController2.isVisible = false
                    if (!keep3) bottomSheetController3.isVisible = false
                }
            }

            override fun show(key: String, bottomSheetUI: @Composable () -> Unit) {
                // Example: key "a" is in slot 1 and slot 1 is visible; show("b") takes slot 2, and
                // show("a") again replaces slot 1's content. When all three are visible, a new key
                // takes slot 1 and overwrites its content, while the older key's map entry still
                // points to slot 1.
                coroutineScope.launch {
                    (showBottomSheetControllerMap[key]
                        ?: nextBottomSheetController(
                            bottomSheetController1,
                            bottomSheetController2,
                            bottomSheetController3,
                        ).also {
                            // The map entry is written before the delay, so a repeat show with the
                            // same key during the delay finds this slot.
                            showBottomSheetControllerMap[key] = it
                        }).apply {
                        sheetKey = key
                        this.content = bottomSheetUI
                        // Setting isVisible composes this slot's layout; the delay gives it that
                        // time before the show animation starts.
                        isVisible = true
                        delay(showDelayMillis)
                        sheetState.show()
                    }
                }
            }

            override fun remove(key: String) {
                coroutineScope.launch {
                    // An unknown key does nothing.
                    showBottomSheetControllerMap[key]?.apply {
                        showBottomSheetControllerMap.remove(key)
                        sheetState.hide()
                        delay(dismissDelayMillis)
                        sheetKey = null
                        this.content = null
                        isVisible = false
                    }
                }
            }
        }
    }
    val dialogOwner = remember {
        object : DialogOwner {
            /**
             * A null touchOutside is treated as true. The content is set at once and again after
             * the delay, together with the visibility flag.
             */
            override fun show(touchOutside: Boolean?, dialogUI: @Composable () -> Unit) {
                dialogContent = dialogUI
                coroutineScope.launch {
                    delay(showDelayMillis)
                    dialogContent = dialogUI
                    showDialog = true
                    dialogTouchOutsideController = touchOutside ?: true
                }
            }

            override fun dismiss() {
                coroutineScope.launch {
                    // The dialog is hidden first and its outside-tap setting returns to the
                    // default; the content is cleared only after showDelayMillis.
                    showDialog = false
                    dialogTouchOutsideController = true
                    delay(showDelayMillis)
                    dialogContent = null
                }
            }
        }
    }

    // This runs during composition; the identity check keeps it from writing again on each
    // recomposition. A later container with registerGlobally set replaces the earlier owners.
    if (registerGlobally && BottomSheetAndDialogManager.bottomSheetOwner != bottomSheetOwner) {
        BottomSheetAndDialogManager.bottomSheetOwner = bottomSheetOwner
        BottomSheetAndDialogManager.dialogOwner = dialogOwner
    }

    CompositionLocalProvider(
        bottomSheetOwnerLocal provides bottomSheetOwner,
        dialogOwnerLocal provides dialogOwner,
    ) {
        // content is drawn first, so the sheets and the dialog compose above it; slot 3 is
        // composed last.
        content()
        if (bottomSheetController1.isVisible)
            // This layout is composed only while the slot's isVisible is set. Sheet gestures are
            // off, so the sheet moves only through the owner calls or back. The empty content
            // lambda means the layout draws nothing behind its sheet.
            ModalBottomSheetLayout(
                sheetContent = {
                    BackHandler(enabled = bottomSheetController1.sheetState.isVisible) {
                        // Back only hides the sheet state. The slot's key, content and isVisible
                        // stay set, and its map entry remains.
                        coroutineScope.launch {
                            bottomSheetController1.sheetState.hide()
                        }
                    }
                    bottomSheetController1.content?.invoke()
                },
                sheetState = bottomSheetController1.sheetState,
                sheetGesturesEnabled = false,
                sheetShape = RoundedCornerShape(12.dp),
                sheetElevation = 1.dp,
                sheetBackgroundColor = Color.Transparent,
                sheetContentColor = getAppTheme().contentColor,
                scrimColor = Color(0x99000000),
                content = {}
            )
        // Same setup as slot 1, driven by the second controller.
        if (bottomSheetController2.isVisible)
            ModalBottomSheetLayout(
                sheetContent = {
                    BackHandler(enabled = bottomSheetController2.sheetState.isVisible) {
                        coroutineScope.launch {
                            bottomSheetController2.sheetState.hide()
                        }
                    }
                    bottomSheetController2.content?.invoke()
                },
                sheetState = bottomSheetController2.sheetState,
                sheetGesturesEnabled = false,
                sheetShape = RoundedCornerShape(12.dp),
                sheetElevation = 1.dp,
                sheetBackgroundColor = Color.Transparent,
                sheetContentColor = getAppTheme().contentColor,
                scrimColor = Color(0x99000000),
                content = {}
            )
        // Same setup as slot 1, driven by the third controller.
        if (bottomSheetController3.isVisible)
            ModalBottomSheetLayout(
                sheetContent = {
                    BackHandler(enabled = bottomSheetController3.sheetState.isVisible) {
                        coroutineScope.launch {
                            bottomSheetController3.sheetState.hide()
                        }
                    }
                    bottomSheetController3.content?.invoke()
                },
                sheetState = bottomSheetController3.sheetState,
                sheetGesturesEnabled = false,
                sheetShape = RoundedCornerShape(12.dp),
                sheetElevation = 1.dp,
                sheetBackgroundColor = Color.Transparent,
                sheetContentColor = getAppTheme().contentColor,
                scrimColor = Color(0x99000000),
                content = {}
            )
        if (showDialog)
            // An outside tap or back press sets only showDialog to false, when allowed. Unlike
            // dismiss, it leaves dialogContent in place.
            Dialog(
                onDismissRequest = { if (dialogTouchOutsideController) showDialog = false },
                properties = DialogProperties()
            ) {
                dialogContent?.invoke()
            }
    }
}

/**
 * Returns the first controller whose sheet is hidden, or [first] when all three sheets are visible.
 */
@OptIn(ExperimentalMaterialApi::class)
private fun nextBottomSheetController(
    first: BottomSheetController,
    second: BottomSheetController,
    third: BottomSheetController,
): BottomSheetController =
    if (first.sheetState.isVisible) {
        // Example: slots 1 and 2 visible and slot 3 hidden returns third; with slot 1 hidden,
        // first is returned whatever the others show.
        if (!second.sheetState.isVisible) {
            second
        } else {
            if (!third.sheetState.isVisible) {
                third
            } else {
                first
            }
        }
    } else {
        first
    }

/**
 * Declared to return Nothing, so it can stand as a composition local's default value of any type.
 */
fun noLocalProvidedFor(name: String): Nothing = error("CompositionLocal $name not present")

@Composable
fun rememberBottomSheetOwner(): BottomSheetOwner {
    // remember keeps the owner read on first composition; if a different owner is later provided,
    // this call keeps returning the first one.
    val owner = bottomSheetOwnerLocal.current
    return remember { owner }
}

@Composable
fun rememberLocalDialogOwner(): DialogOwner {
    // Same as above, for the dialog owner.
    val owner = dialogOwnerLocal.current
    return remember { owner }
}
