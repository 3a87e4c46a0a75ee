/*
 * Holds text rendering settings, defaulting to 14sp, weight 500, a single line and ellipsis on
 * overflow.
 */
package com.tortetra.zalretia.style

data class ShareUiTextStyle(
    val fontSizeSp: Int = 14,
    /** 字重值：400 = FontWeight.Normal, 500 = FontWeight.Medium, 700 = FontWeight.Bold */
    val fontWeight: Int = 500,
    val letterSpacingSp: Int = 0,
    val fontFamily: ShareUiFontFamily? = null,
    val maxLines: Int = 1,
    val overflowEllipsis: Boolean = true,
)
