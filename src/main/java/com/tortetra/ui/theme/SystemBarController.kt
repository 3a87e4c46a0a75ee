/*
 * Drives status and navigation bar colours and icon tint through an accompanist
 * `SystemUiController`, using a system dark flag fixed when the controller is built.
 * `applyManagerTheme` reads the saved mode and passes it to `applyThemeMode`. That runs
 * `updateSystemBarsForMode` first and `updateBarIcons` second. The first call tints navigation bar
 * icons from the shared flag returned by `getDarkIcons`. The second call writes that flag, then
 * sets the navigation bar again with the new value, so the icon tint left at the end comes from
 * `updateBarIcons`.
 */
package com.tortetra.ui.theme

import androidx.compose.ui.graphics.Color
import com.google.accompanist.systemuicontroller.SystemUiController
import com.tortetra.common.util.ThemeMode
import com.tortetra.common.util.getThemeMode

/**
 * 系统bar控制器
 */
class SystemBarController(
    val systemUiController: SystemUiController,
    private val isSystemInDark: Boolean
) {
    /**
     * 是否系统是暗黑模式
     */
    fun isSystemInDark(): Boolean {
        // This value is fixed when the controller is built; a later system theme change is only
        // seen by a newly built controller.
        return isSystemInDark
    }

    /**
     * 应用主题管理器中的主题
     */
    fun applyManagerTheme() {
        var mode = getThemeMode()
        applyThemeMode(mode)
    }


    /**
     * 更新系统栏颜色
     */
    fun setSystemBarColor(color: Color = getAppTheme().bgFff000) {
        systemUiController.setStatusBarColor(
            color = color
        )

        systemUiController.setNavigationBarColor(
            color = color,
            navigationBarContrastEnforced = false
        )
    }

    /**
     * 更新系统图标颜色
     */
    fun updateBarIcons(themeMode: ThemeMode) {
        // For example, `FollowSystem` on a dark system gives `false`, meaning light icons.
        val darkIcons = when (themeMode) {
            ThemeMode.Dark -> false
            ThemeMode.Light -> true
            ThemeMode.FollowSystem -> !isSystemInDark
        }
        // Stores the result in the shared flag that `updateSystemBarsForMode` reads for the
        // navigation bar.
        setDarkIcons(darkIcons)
        systemUiController.setNavigationBarColor(
            color = Color.Transparent,
            darkIcons = darkIcons,
            navigationBarContrastEnforced = false
        )
    }

    /**
     * 应用指定的主题模式
     * @param themeMode 指定要应用的主题模式
     */
    fun applyThemeMode(themeMode: ThemeMode) {
        // 更新系统栏
        updateSystemBarsForMode(themeMode)
        updateBarIcons(themeMode)
    }


    /**
     * 更新系统栏颜色（根据指定模式）
     */
    fun updateSystemBarsForMode(themeMode: ThemeMode) {
        // Uses the same mode-to-icon mapping as `updateBarIcons`, but applies it only to the
        // status bar.
        val darkIcons = when (themeMode) {
            ThemeMode.Dark -> false
            ThemeMode.Light -> true
            ThemeMode.FollowSystem -> !isSystemInDark
        }
        systemUiController.setStatusBarColor(
            color = Color.Transparent,
            darkIcons = darkIcons
        )


        // The icon tint here comes from the shared flag's current value, not from `themeMode`.
        systemUiController.setNavigationBarColor(
            color = Color.Transparent,
            darkIcons = getDarkIcons(),
            navigationBarContrastEnforced = false
        )
    }
}
