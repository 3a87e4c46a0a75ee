/*
 * Builds the light and dark `AppTheme` palettes once, when the file is loaded. Its getters return
 * the same shared instance on every call.
 */
package com.tortetra.ui.theme

private val lightTheme = AppTheme(
    colorPrimary, color333, color666, color999, colorCcc, colorEee, color000, colorFff, colorF2f2f2, color346aa7, colorFa,
    colorFff, colorFff, colorFff, colorF2f2f2, colorEee, color000, colorFaf, colorFff, colorFaf, colorF7f7f7
)

/**
 * Only the `bgff000`, `bgFff18`, `bgFff111` and `bgFaf1e1` slots differ from the light palette;
 * every text colour is identical.
 */
private val darkTheme = AppTheme(
    colorPrimary, color333, color666, color999, colorCcc, colorEee, color000, colorFff, colorF2f2f2, color346aa7, colorFa,
    colorFff, color000, Color181818, colorF2f2f2, colorEee, color000, colorFaf, Color111111, Color1E1E1E, colorF7f7f7
)

fun getLightTheme(): AppTheme {
    return lightTheme
}

fun getDarkTheme(): AppTheme {
    return darkTheme
}
