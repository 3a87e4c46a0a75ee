@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER") // parseSvg is internal to coil-svg, whose Svg this file is

package coil3.svg

import coil3.Image
import coil3.annotation.ExperimentalCoilApi
import coil3.request.Options
import coil3.svg.internal.parseSvg
import okio.BufferedSource

/** Represents a parsed SVG image. **/
@ExperimentalCoilApi
public interface Svg {

    /** The viewBox boundary. This, with [width] and [height], can be used to calculate the SVG's
     * aspect ratio. */
    public var viewBox: ViewBox?

    /** The intrinsic width of the SVG. */
    public val width: Float

    /** The intrinsic height of the SVG. */
    public val height: Float

    public fun width(value: String)

    public fun height(value: String)

    /** Apply [Options] to this image. */
    public fun options(options: Options)

    /** Render this [Svg] as an [Image]. */
    public fun asImage(
        width: Int = this.width.toInt(),
        height: Int = this.height.toInt()
    ): Image

    /**
     * Edge coordinates, not a size: the width and height extensions subtract them, so left 0,
     * right 24 gives width 24.
     */
    public data class ViewBox(
        public val left: Float,
        public val top: Float,
        public val right: Float,
        public val bottom: Float,
    )

    /**
     * A fun interface, so a lambda or function reference can serve as a parser, as DEFAULT does
     * with parseSvg.
     */
    public fun interface Parser {

        public fun parse(source: BufferedSource): Svg

        public companion object {

            @JvmField
            public val DEFAULT: Parser = Parser { parseSvg(it) }
        }
    }
}
