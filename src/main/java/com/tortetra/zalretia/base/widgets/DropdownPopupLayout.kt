/*
 * Works out whether a dropdown popup opens below or above its anchor and how tall it may grow.
 * rememberDropdownPopupLayout measures the anchor through the returned anchorModifier and keeps
 * its size, top and root height in Compose state. It passes these, with the safe-drawing insets, a
 * fixed edge padding and a fixed gap, to calculateDropdownPopupPlacement, then converts the result
 * to Dp and an IntOffset. Before the anchor is first laid out these values are zero, so the first
 * placement is computed from empty measurements.
 */
package com.tortetra.zalretia.base.widgets

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

internal data class DropdownPopupLayout(
    val anchorModifier: Modifier,
    val width: Dp,
    val offset: IntOffset,
    val maxHeight: Dp,
    val opensBelow: Boolean
)

internal fun calculateDropdownPopupPlacement(
    rootHeightPx: Int,
    anchorTopPx: Int,
    anchorHeightPx: Int,
    contentHeightPx: Int,
    topInsetPx: Int,
    bottomInsetPx: Int,
    gapPx: Int,
    edgePaddingPx: Int
): DropdownPopupPlacement {
    /**
     * Room above runs from the anchor top to the top inset and edge padding, less the gap; it is
     * clamped so that a cramped anchor gives 0 rather than a negative height.
     */
    val availableAbove = (anchorTopPx - topInsetPx - edgePaddingPx - gapPx).coerceAtLeast(0)
    val availableBelow = (rootHeightPx - (anchorTopPx + anchorHeightPx) - bottomInsetPx - edgePaddingPx - gapPx)
        .coerceAtLeast(0)
    // Open below when the content fits there or there is at least as much room below as above.
    val opensBelow = contentHeightPx <= availableBelow || availableBelow >= availableAbove
    /**
     * Example: root 2000, anchor top 1500 and height 100, content 490, insets 50 and 40, gap 6,
     * padding 20 give 1424 above and 334 below, so the popup opens above with a max height of 1424
     * and an offset of -496.
     */
    val maxHeightPx = if (opensBelow) availableBelow else availableAbove
    val effectiveContentHeightPx = contentHeightPx.coerceAtMost(maxHeightPx)
    /**
     * Below, the popup starts just under the anchor. Above, it is moved up by its clamped height
     * plus the gap, so its bottom sits gap pixels over the anchor top.
     */
    val offsetYpx = if (opensBelow) {
        anchorHeightPx + gapPx
    } else {
        -(effectiveContentHeightPx + gapPx)
    }

    return DropdownPopupPlacement(
        maxHeightPx = maxHeightPx,
        offsetYpx = offsetYpx,
        opensBelow = opensBelow
    )
}

@Composable
internal fun rememberDropdownPopupLayout(
    visibleItemCount: Int,
    itemHeight: Dp = 49.dp
): DropdownPopupLayout {
    val density = LocalDensity.current
    var anchorSize by remember { mutableStateOf(IntSize.Zero) }
    var anchorTopPx by remember { mutableStateOf(0f) }
    var rootHeightPx by remember { mutableStateOf(0) }
    val topInsetPx = WindowInsets.safeDrawing.getTop(density)
    val bottomInsetPx = WindowInsets.safeDrawing.getBottom(density)
    val edgePaddingPx = with(density) { 20.dp.roundToPx() }
    val gapPx = with(density) { 6.dp.roundToPx() }
    val itemHeightPx = with(density) { itemHeight.roundToPx() }
    // A negative count is clamped to zero, so the desired height is zero.
    val desiredContentHeightPx = visibleItemCount.coerceAtLeast(0) * itemHeightPx

    val placement = remember(
        anchorTopPx,
        rootHeightPx,
        anchorSize,
        visibleItemCount,
        itemHeightPx,
        topInsetPx,
        bottomInsetPx,
        edgePaddingPx,
        gapPx
    ) {
        calculateDropdownPopupPlacement(
            rootHeightPx = rootHeightPx,
            anchorTopPx = anchorTopPx.toInt(),
            anchorHeightPx = anchorSize.height,
            contentHeightPx = desiredContentHeightPx,
            topInsetPx = topInsetPx,
            bottomInsetPx = bottomInsetPx,
            gapPx = gapPx,
            edgePaddingPx = edgePaddingPx
        )
    }

    return DropdownPopupLayout(
        anchorModifier = Modifier.onGloballyPositioned { coordinates ->
            anchorSize = coordinates.size
            anchorTopPx = coordinates.positionInRoot().y
            rootHeightPx = coordinates.findRootCoordinates().size.height
        },
        width = with(density) { anchorSize.width.toDp() },
        offset = IntOffset(x = 0, y = placement.offsetYpx),
        maxHeight = with(density) { placement.maxHeightPx.toDp() },
        opensBelow = placement.opensBelow
    )
}
