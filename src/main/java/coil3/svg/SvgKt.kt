package coil3.svg

/**
 * Gets the height of this [ViewBox].
 */
public val Svg.ViewBox.height: Float get() = bottom - top

/**
 * Gets the width of this [ViewBox].
 */
public val Svg.ViewBox.width: Float get() = right - left
