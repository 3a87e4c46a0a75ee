/*
 * Shows a dropdown popup just below the composable it is placed in, capped to the height the
 * visible window leaves free. A global-layout listener keeps the visible window frame, in window
 * coordinates, in state. A zero-size child records its parent's bounds as the anchor. Nothing is
 * drawn until both rectangles are known. The provider then turns them into a position and a height
 * limit, and the content scrolls inside a white rounded card with its own shadow.
 */
package com.tortetra.base.views.common

import android.graphics.Rect
import android.view.ViewTreeObserver
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

@Composable
fun CustomDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(0.dp, 6.dp),
    properties: PopupProperties = PopupProperties(focusable = true),
    content: @Composable () -> Unit) {
    // Returning here while collapsed means no listener, anchor or state exists, so each expansion
    // starts from null bounds.
    if (!expanded) return
    val density = LocalDensity.current
    // Both rectangles start null and are filled by callbacks, so the first expanded composition
    // draws nothing and the state writes trigger the real one.
    val anchorBounds = remember { mutableStateOf<IntRect?>(null) }
    val windowRect = remember { mutableStateOf<IntRect?>(null) }
    val view = LocalView.current
    DisposableEffect(view) {
        val visibleWindowBounds = Rect()
        val screenCoordinates = IntArray(2)
        val windowCoordinates = IntArray(2)
        // Keeps the visible display frame, translated into window coordinates, up to date
        val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            view.getWindowVisibleDisplayFrame(visibleWindowBounds)
            view.getLocationOnScreen(screenCoordinates)
            view.getLocationInWindow(windowCoordinates)
            // Screen minus window location shifts the screen-based frame into window coordinates:
            // screen y 100 and window y 40 give yOffset 60, so a frame top of 100 becomes 40.
            val xOffset = screenCoordinates[0] - windowCoordinates[0]
            val yOffset = screenCoordinates[1] - windowCoordinates[1]
            windowRect.value = IntRect(
                visibleWindowBounds.left - xOffset,
                visibleWindowBounds.top - yOffset,
                visibleWindowBounds.right - xOffset,
                visibleWindowBounds.bottom - yOffset,
            )
        }
        // Runs once at once so the rectangle is set without waiting for the next layout pass.
        globalLayoutListener.onGlobalLayout()
        val observer = view.viewTreeObserver
        observer.addOnGlobalLayoutListener(globalLayoutListener)
        onDispose {
            // A dead ViewTreeObserver throws on removal, so the listener is only removed while it
            // is alive.
            if (observer.isAlive) {
                observer.removeOnGlobalLayoutListener(globalLayoutListener)
            }
        }
    }
    // Zero-size node that reports the bounds of its parent as the anchor
    Layout(
        modifier = Modifier.onGloballyPositioned { coordinates ->
            coordinates.parentLayoutCoordinates?.let { parent ->
                anchorBounds.value = IntRect(
                    offset = parent.positionInWindow().round(),
                    size = parent.size,
                )
            }
        },
    ) { _, _ -> layout(0, 0) {} }
    // Leaves until both rectangles exist; the anchor arrives after the first layout.
    val anchorBoundsValue = anchorBounds.value ?: return
    val windowRectSnapshot = windowRect.value ?: return
    // The provider is rebuilt only when the offset, density or window rectangle changes.
    val popupPositionProvider = remember(offset, density, windowRectSnapshot) {
        CustomDropdownMenuPositionProvider(offset, density, windowRectSnapshot)
    }
    val availableHeight = popupPositionProvider.calculateMaxAvailableSpace(anchorBoundsValue)
    // A zero or negative height means there is no room, so no popup is shown.
    if (availableHeight <= 0) return
    val shape = RoundedCornerShape(16.dp)
    Popup(
        popupPositionProvider = popupPositionProvider,
        onDismissRequest = onDismissRequest,
        properties = properties,
    ) {
        Box(
            modifier = Modifier
                .heightIn(max = with(density) { availableHeight.toDp() })
                .padding(horizontal = 6.dp, vertical = menuPadding),
        ) {
            Box(
                modifier = modifier
                    .shadow(
                        elevation = menuElevation,
                        shape = shape,
                        clip = false,
                        ambientColor = Color(0x24000000),
                        spotColor = Color(0x40000000),
                    ),
            ) {
                // The Surface's own elevation is zero, so the only shadow is the outer Box's, and
                // clip keeps the content inside the rounded corners.
                Surface(
                    modifier = Modifier
                        .clip(shape)
                        .border(1.dp, Color(0x0F000000), shape),
                    shape = shape,
                    color = Color.White,
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp,
                ) {
                    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                        content()
                    }
                }
            }
        }
    }
}

val menuMargin = 20.dp
/**
 * Vertical gap between the popup edge and the card.
 */
val menuPadding = 4.dp
/**
 * Elevation of the card's outer shadow.
 */
private val menuElevation = 8.dp
