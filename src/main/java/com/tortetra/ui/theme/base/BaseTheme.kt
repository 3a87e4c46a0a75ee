/*
 * Factory functions building a BaseBusinessTheme from the light or dark color constant.
 */
package com.tortetra.ui.theme.base

import com.tortetra.ui.theme.DarkThemeColor
import com.tortetra.ui.theme.LightThemeColor

fun lightTheme() = BaseBusinessTheme(LightThemeColor)

fun darkTheme() = BaseBusinessTheme(DarkThemeColor)
