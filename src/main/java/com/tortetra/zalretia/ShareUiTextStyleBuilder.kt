/*
 * A mutable builder gathers text-style settings with defaults (14 sp, weight 500, letter spacing
 * 0, one line, ellipsis on, no font family). On build it copies the current values into a new
 * ShareUiTextStyle.
 */
package com.tortetra.zalretia

import com.tortetra.zalretia.style.ShareUiFontFamily
import com.tortetra.zalretia.style.ShareUiTextStyle

class ShareUiTextStyleBuilder {
    var fontSizeSp: Int = 14
    var fontWeight: Int = 500
    var letterSpacingSp: Int = 0
    var fontFamily: ShareUiFontFamily? = null
    var maxLines: Int = 1
    var overflowEllipsis: Boolean = true

    fun build(): ShareUiTextStyle {
        return ShareUiTextStyle(
            fontSizeSp = fontSizeSp,
            fontWeight = fontWeight,
            letterSpacingSp = letterSpacingSp,
            fontFamily = fontFamily,
            maxLines = maxLines,
            overflowEllipsis = overflowEllipsis
        )
    }
}
