package com.tortetra.common.util

/**
 * Theme choice saved by setThemeMode under THEME_MODE_KEY; mode 0 (nothing saved) follows the system.
 */
enum class ThemeMode(val mode: Int) {
    FollowSystem(0),
    Light(1),
    Dark(2);

    companion object {
        fun fromMode(mode: Int): ThemeMode = entries.firstOrNull { it.mode == mode } ?: FollowSystem
    }
}
