/*
 * A mutable builder holds every view-style field with a default and copies them into a new
 * ShareUiViewStyle each time build runs. Callers set the vars they need, then call build. Since
 * build reads the vars at call time, a builder can be tweaked and built again to make variants.
 */
package com.tortetra.zalretia

import com.tortetra.zalretia.style.ShareUiAlignment
import com.tortetra.zalretia.style.ShareUiColor
import com.tortetra.zalretia.style.ShareUiLinearGradient
import com.tortetra.zalretia.style.ShareUiTextStyle
import com.tortetra.zalretia.style.ShareUiViewStyle

class ShareUiViewStyleBuilder {
    var alignment: ShareUiAlignment = ShareUiAlignment.Center
    var alpha: Float = 1f
    var clipToBounds: Boolean = false
    var fillMaxWidth: Boolean = false
    /**
     * Null leaves width and height unset in the built style rather than forcing a size.
     */
    var widthDp: Int? = null
    var heightDp: Int? = null
    var paddingDp: Int = 0
    /**
     * These defaults mean an untouched builder still yields a rounded, padded style: radius 14,
     * padding 16 horizontal and 10 vertical.
     */
    var cornerRadiusDp: Int = 14
    var contentPaddingHorizontalDp: Int = 16
    var contentPaddingVerticalDp: Int = 10
    var backgroundColor: ShareUiColor? = null
    var backgroundGradient: ShareUiLinearGradient? = null
    var contentColor: ShareUiColor? = null
    /**
     * The disabled colors are kept apart from backgroundColor and contentColor, and each can stay
     * null on its own.
     */
    var disabledBackgroundColor: ShareUiColor? = null
    var disabledContentColor: ShareUiColor? = null
    var borderColor: ShareUiColor? = null
    var borderWidthDp: Int = 0
    var elevationDp: Int = 0
    /**
     * A single ShareUiTextStyle is created per builder, and every build passes that same instance
     * unless this var is reassigned.
     */
    var textStyle: ShareUiTextStyle = ShareUiTextStyle()

    fun build(): ShareUiViewStyle {
        return ShareUiViewStyle(
            alignment = alignment,
            alpha = alpha,
            clipToBounds = clipToBounds,
            fillMaxWidth = fillMaxWidth,
            widthDp = widthDp,
            heightDp = heightDp,
            paddingDp = paddingDp,
            cornerRadiusDp = cornerRadiusDp,
            contentPaddingHorizontalDp = contentPaddingHorizontalDp,
            contentPaddingVerticalDp = contentPaddingVerticalDp,
            backgroundColor = backgroundColor,
            backgroundGradient = backgroundGradient,
            contentColor = contentColor,
            disabledBackgroundColor = disabledBackgroundColor,
            disabledContentColor = disabledContentColor,
            borderColor = borderColor,
            borderWidthDp = borderWidthDp,
            elevationDp = elevationDp,
            textStyle = textStyle
        )
    }
}
