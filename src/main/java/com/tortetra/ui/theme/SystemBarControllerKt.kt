/*
 * Keeps a process-wide icon-tint flag shared with `SystemBarController`, and provides composable
 * entry points that build a controller and reapply the saved theme to the system bars.
 */
package com.tortetra.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.google.accompanist.systemuicontroller.rememberSystemUiController

/**
 * This is a plain variable, not Compose state, so changing it triggers no recomposition; it starts
 * as `false`.
 */
private var darkIcons = false

fun getDarkIcons(): Boolean {
    return darkIcons
}

fun setDarkIcons(bool: Boolean) {
    darkIcons = bool
}

@Composable
fun rememberSystemBarController(): SystemBarController {
    val systemUiController = rememberSystemUiController()
    val isSystemInDark = isSystemInDarkTheme()
    // Builds a new controller on every composition, each one capturing the current system dark
    // setting.
    return SystemBarController(systemUiController, isSystemInDark)
}

/**
 * 进入组合时将系统栏恢复为当前主题模式
 */
@Composable
fun restoreSystemBarToCurrentTheme() {
    val systemBarController = rememberSystemBarController()
    // Keyed on `Unit`, so it runs once when this enters composition and is not rerun on
    // recomposition.
    LaunchedEffect(Unit) {
        systemBarController.applyManagerTheme()
    }
}
