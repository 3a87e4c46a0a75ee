/*
 * Saves the chosen theme mode as an int under ThemeMode in the getDefaultMmkv store and applies it
 * to the app. currentThemeMode is read once when the file loads and changes only through
 * setThemeMode, while getThemeMode reads storage on each call.
 */
package com.tortetra.common.util

import android.app.UiModeManager
import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import com.tortetra.common.extension.getAppContext

const val THEME_MODE_KEY = "ThemeMode"


/**
 * The UiModeManager system service is fetched once, on first use.
 */
val uiModeManagerLazy = lazy { loadUiModeManager() }


var currentThemeMode = ThemeMode.fromMode(getSavedThemeMode())

fun getThemeMode(): ThemeMode = ThemeMode.fromMode(getSavedThemeMode())


/**
 * A missing value reads as 0.
 */
fun getSavedThemeMode(): Int = getDefaultMmkv().decodeInt(THEME_MODE_KEY, 0)

fun getUiModeManager() = uiModeManagerLazy.value

fun setThemeMode(value: ThemeMode) {
    currentThemeMode = value
    getDefaultMmkv().encode(THEME_MODE_KEY, value.mode)
    // Android 12 and newer set the app's night mode through UiModeManager, and older versions use
    // AppCompatDelegate. Modes other than Light and Dark follow the system.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val mode = when (value) {
            ThemeMode.Light -> UiModeManager.MODE_NIGHT_NO
            ThemeMode.Dark -> UiModeManager.MODE_NIGHT_YES
            else -> UiModeManager.MODE_NIGHT_AUTO
        }
        getUiModeManager().setApplicationNightMode(mode)
    } else {
        val mode = when (value) {
            ThemeMode.Light -> AppCompatDelegate.MODE_NIGHT_NO
            ThemeMode.Dark -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        AppCompatDelegate.setDefaultNightMode(mode)
    }
}

private fun loadUiModeManager(): UiModeManager {
    return getAppContext().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
}
