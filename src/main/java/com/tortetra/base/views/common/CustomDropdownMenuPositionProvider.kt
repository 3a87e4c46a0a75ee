/*
 * Computes where a popup menu's top-left corner goes, from its anchor's bounds, its size and the
 * layout direction, keeping it inside windowBounds. calculatePosition tries horizontal candidates
 * in direction order and takes the first that fits. It then asks calculateAvailableSpace for
 * clamped positions and room below and above the anchor, and uses them to pick a side.
 * calculateMaxAvailableSpace reuses that measurement to report the larger side. No mutable state
 * is kept; each result derives from the constructor values and the arguments.
 */
package com.tortetra.base.views.common

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.math.max
import kotlin.math.min

/**
 * 自定义下拉菜单位置提供者
 *
 * 主要功能是计算菜单的最佳显示位置，确保菜单不会超出窗口边界，同时优先显示在下方，如果下方空间不足则考虑显示在上方。
 *
 * @param contentOffset 菜单内容的偏移量，用于微调菜单位置
 * @param density 密度信息，用于像素与 Dp 的转换
 * @param windowBounds 窗口边界，确保菜单不会超出窗口范围
 */
class CustomDropdownMenuPositionProvider(
    val contentOffset: DpOffset,
    val density: Density,
    val windowBounds: IntRect
) : PopupPositionProvider {

    /**
     * Horizontal and vertical placement are chosen independently and combined into the returned
     * offset; windowSize is not read, only windowBounds.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: androidx.compose.ui.unit.LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        // The x offset moves the menu inward from whichever anchor edge it aligns to: it is added
        // for left alignment and subtracted for right alignment.
        val contentOffsetX = with(density) { contentOffset.x.roundToPx() }
        val leftToAnchorAligned = anchorBounds.left + contentOffsetX
        val rightToAnchorAligned =
            anchorBounds.right - popupContentSize.width - contentOffsetX
        val rightToWindowAligned =
            windowBounds.right - popupContentSize.width
        val leftToWindowAligned = windowBounds.left

        // Takes the first candidate whose whole width lies inside windowBounds. Example with
        // window 0..1080, anchor 900..1000, width 300, no offset, Ltr: 900 fails since 900 + 300 =
        // 1200 > 1080, then 1000 - 300 = 700 fits, so x is 700. If nothing fits, as when the menu
        // is wider than the window, x falls back to the left window edge in either direction.
        val horizontalPosition =
            (if (layoutDirection == androidx.compose.ui.unit.LayoutDirection.Ltr) {
                sequenceOf(
                    leftToAnchorAligned,
                    rightToAnchorAligned,
                    rightToWindowAligned
                )
            } else {
                sequenceOf(
                    rightToAnchorAligned,
                    leftToAnchorAligned,
                    leftToWindowAligned
                )
            }).firstOrNull {
                it >= windowBounds.left &&
                    it + popupContentSize.width <= windowBounds.right
            } ?: leftToWindowAligned

        // Vertical position
        val availableSpace = calculateAvailableSpace(anchorBounds)

        val menuHeight = popupContentSize.height

        // Goes above only when the menu overflows below and more room is above. Example:
        // heightBelow 200, heightAbove 600, height 400 gives top = aboveBottom - 400; with height
        // 800, min caps it at 600, so the top lands on rangeTop.
        val verticalPosition = if (
            menuHeight > availableSpace.heightBelow &&
            availableSpace.heightBelow < availableSpace.heightAbove
        ) {
            val heightAboveMenu = min(menuHeight, availableSpace.heightAbove)
            availableSpace.aboveBottom - heightAboveMenu
        } else {
            availableSpace.belowY
        }

        return IntOffset(horizontalPosition, verticalPosition)
    }

    /**
     * 计算菜单的可用空间
     *
     * @param anchorBounds 锚点元素的边界
     * @return 菜单可用空间的详细信息
     */
    internal fun calculateAvailableSpace(anchorBounds: IntRect): MenuAvailableSpace {
        val menuMarginPx = with(density) { menuMargin.roundToPx() }
        val menuPaddingPx = with(density) { menuPadding.roundToPx() }
        val contentOffsetY = with(density) { contentOffset.y.roundToPx() }

        val rangeTop = windowBounds.top + menuMarginPx - menuPaddingPx
        // coerceAtLeast keeps rangeBottom at or above rangeTop, because coerceIn throws when its
        // minimum exceeds its maximum; it also keeps both spans non-negative.
        val rangeBottom =
            (windowBounds.bottom - menuMarginPx + menuPaddingPx).coerceAtLeast(rangeTop)

        // belowY and aboveBottom will be in the range of rangeTop..rangeBottom
        val belowY =
            (anchorBounds.bottom + contentOffsetY - menuPaddingPx).coerceIn(
                rangeTop,
                rangeBottom
            )

        // Here the y offset is subtracted, so it lifts the menu's bottom edge away from the
        // anchor, mirroring belowY.
        val aboveBottom =
            (anchorBounds.top - contentOffsetY + menuPaddingPx).coerceIn(
                rangeTop,
                rangeBottom
            )

        return MenuAvailableSpace(
            belowY,
            aboveBottom,
            rangeBottom - belowY,
            aboveBottom - rangeTop
        )
    }

    /**
     * 计算菜单的最大可用空间
     *
     * @param anchorBounds 锚点元素的边界
     * @return 最大可用空间的高度
     */
    fun calculateMaxAvailableSpace(anchorBounds: IntRect): Int {
        // Uses the same measurement as calculatePosition, so this is the most height the menu
        // could get on either side.
        return calculateAvailableSpace(anchorBounds).let {
            max(it.heightAbove, it.heightBelow)
        }
    }
}
