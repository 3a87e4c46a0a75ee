/*
 * An immutable set of appearance settings for one view: placement, dp sizes and padding, corners,
 * colors or gradient, disabled colors, border, elevation and text style.
 */
package com.tortetra.zalretia.style

/**
 * Every property has a default, so ShareUiViewStyle().copy(alpha = 0.5f) changes one value and
 * keeps the other eighteen.
 */
data class ShareUiViewStyle(
    val alignment: ShareUiAlignment = ShareUiAlignment.Center,
    val alpha: Float = 1f,
    val clipToBounds: Boolean = false,
    val fillMaxWidth: Boolean = false,
    val widthDp: Int? = null,
    val heightDp: Int? = null,
    val paddingDp: Int = 0,
    val cornerRadiusDp: Int = 14,
    val contentPaddingHorizontalDp: Int = 16,
    val contentPaddingVerticalDp: Int = 10,
    val backgroundColor: ShareUiColor? = null,
    val backgroundGradient: ShareUiLinearGradient? = null,
    val contentColor: ShareUiColor? = null,
    val disabledBackgroundColor: ShareUiColor? = null,
    val disabledContentColor: ShareUiColor? = null,
    val borderColor: ShareUiColor? = null,
    val borderWidthDp: Int = 0,
    val elevationDp: Int = 0,
    val textStyle: ShareUiTextStyle = ShareUiTextStyle(),
)
