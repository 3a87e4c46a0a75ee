/*
 * Both factories return a new BaseFeedTheme seeded with ThemePrimaryColor, so their results are
 * identical.
 */
package com.tortetra.ui.feed

import com.tortetra.ui.theme.ThemePrimaryColor

fun createFeedTheme(): BaseFeedTheme {
    return BaseFeedTheme(ThemePrimaryColor)
}

fun createDefaultFeedTheme(): BaseFeedTheme {
    return BaseFeedTheme(ThemePrimaryColor)
}
