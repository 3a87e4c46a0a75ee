/*
 * Factory functions that wrap the constructors of the state, color, font family, gradient, text
 * style and view style types. They supply default arguments so callers pass only what differs.
 * Every function forwards its arguments by name without changes and keeps no state, so each call
 * returns a new, independent object. The results compose: colors feed gradients and view styles,
 * font families feed text styles, and a text style is embedded in a view style. Builder functions
 * give a step-by-step alternative to the long parameter lists.
 */
package com.tortetra.zalretia

import com.tortetra.zalretia.state.ShareUiBoolState
import com.tortetra.zalretia.state.ShareUiDoubleState
import com.tortetra.zalretia.state.ShareUiFloatState
import com.tortetra.zalretia.state.ShareUiIntState
import com.tortetra.zalretia.state.ShareUiLongState
import com.tortetra.zalretia.state.ShareUiStringState
import com.tortetra.zalretia.style.ShareUiAlignment
import com.tortetra.zalretia.style.ShareUiColor
import com.tortetra.zalretia.style.ShareUiFontFamily
import com.tortetra.zalretia.style.ShareUiLinearGradient
import com.tortetra.zalretia.style.ShareUiLinearGradient2
import com.tortetra.zalretia.style.ShareUiTextStyle
import com.tortetra.zalretia.style.ShareUiViewStyle

/**
 * 桥接入口：通过这里的方法创建 state、颜色、字体、渐变、文字样式和视图样式。
 */
object ShareUiBridge {
    fun stringState(initial: String = ""): ShareUiStringState = ShareUiStringState(initial)
    
    /**
     * This state starts as true, unlike the numeric states, which start at zero.
     */
    fun boolState(initial: Boolean = true): ShareUiBoolState = ShareUiBoolState(initial)
    
    fun intState(initial: Int = 0): ShareUiIntState = ShareUiIntState(initial)
    
    fun longState(initial: Long = 0L): ShareUiLongState = ShareUiLongState(initial)
    
    fun floatState(initial: Float = 0f): ShareUiFloatState = ShareUiFloatState(initial)
    
    fun doubleState(initial: Double = 0.0): ShareUiDoubleState = ShareUiDoubleState(initial)
    
    /**
     * The value is a Long so that a full opaque ARGB literal fits. For example, 0xFF336699 is
     * larger than Int.MAX_VALUE, so Kotlin types it as a Long.
     */
    fun color(argb: Long): ShareUiColor = ShareUiColor(argb)
    
    fun fontFamilyNamed(name: String): ShareUiFontFamily.Named = ShareUiFontFamily.Named(name)
    
    /**
     * Only the regular face is required. Any weight left null is passed on as null.
     */
    fun fontFamilyNamedWeights(
        regularName: String,
        mediumName: String? = null,
        semiBoldName: String? = null,
        boldName: String? = null
    ): ShareUiFontFamily.NamedWeights =
        ShareUiFontFamily.NamedWeights(
            regularName = regularName,
            mediumName = mediumName,
            semiBoldName = semiBoldName,
            boldName = boldName
        )
    
    /**
     * The colors list is passed as given, with no check for size or emptiness. The coordinates
     * default to running from (0,0) to (1,1).
     */
    fun linearGradient(
        colors: List<ShareUiColor>,
        startX: Float = 0f,
        startY: Float = 0f,
        endX: Float = 1f,
        endY: Float = 1f
    ): ShareUiLinearGradient =
        ShareUiLinearGradient(colors = colors, startX = startX, startY = startY, endX = endX, endY = endY)
    
    /**
     * This builds a ShareUiLinearGradient2 but returns it as the base gradient type. The result
     * can therefore go straight into viewStyle's backgroundGradient.
     */
    fun linearGradient2(
        startColor: ShareUiColor,
        endColor: ShareUiColor,
        startX: Float = 0f,
        startY: Float = 0f,
        endX: Float = 1f,
        endY: Float = 1f
    ): ShareUiLinearGradient =
        ShareUiLinearGradient2(startColor, endColor, startX = startX, startY = startY, endX = endX, endY = endY)
    
    /**
     * The defaults give 14sp text at weight 500 on a single line, ending with an ellipsis when it
     * overflows.
     */
    fun textStyle(
        fontSizeSp: Int = 14,
        fontWeight: Int = 500,
        letterSpacingSp: Int = 0,
        fontFamily: ShareUiFontFamily? = null,
        maxLines: Int = 1,
        overflowEllipsis: Boolean = true
    ): ShareUiTextStyle =
        ShareUiTextStyle(
            fontSizeSp = fontSizeSp,
            fontWeight = fontWeight,
            letterSpacingSp = letterSpacingSp,
            fontFamily = fontFamily,
            maxLines = maxLines,
            overflowEllipsis = overflowEllipsis
        )
    
    /**
     * Each call returns a fresh builder, so builders are never shared between callers.
     */
    fun textStyleBuilder(): ShareUiTextStyleBuilder = ShareUiTextStyleBuilder()
    
    /**
     * The textStyle default comes from the ShareUiTextStyle constructor, not from textStyle()
     * above. Its values are set by that class and may differ from the defaults shown there. Both a
     * background color and a gradient can be passed; this function does not choose between them.
     */
    fun viewStyle(
        alignment: ShareUiAlignment = ShareUiAlignment.Center,
        alpha: Float = 1f,
        clipToBounds: Boolean = false,
        fillMaxWidth: Boolean = false,
        widthDp: Int? = null,
        heightDp: Int? = null,
        paddingDp: Int = 0,
        cornerRadiusDp: Int = 14,
        contentPaddingHorizontalDp: Int = 16,
        contentPaddingVerticalDp: Int = 10,
        backgroundColor: ShareUiColor? = null,
        backgroundGradient: ShareUiLinearGradient? = null,
        contentColor: ShareUiColor? = null,
        disabledBackgroundColor: ShareUiColor? = null,
        disabledContentColor: ShareUiColor? = null,
        borderColor: ShareUiColor? = null,
        borderWidthDp: Int = 0,
        elevationDp: Int = 0,
        textStyle: ShareUiTextStyle = ShareUiTextStyle()
    ): ShareUiViewStyle =
        ShareUiViewStyle(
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
    
    /**
     * Each call returns a fresh, separate view style builder.
     */
    fun viewStyleBuilder(): ShareUiViewStyleBuilder = ShareUiViewStyleBuilder()
}
