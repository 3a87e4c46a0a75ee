/*
 * Base for the app's activities. On create it registers itself as the current activity, locks
 * portrait orientation and lets content draw behind the system bars. On resume it registers itself
 * again, and on destroy it passes itself to clearActivityIfCurrent.
 */
package com.tortetra.common.projectbase

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import com.tortetra.common.extension.clearActivityIfCurrent
import com.tortetra.common.extension.setCurrentActivity

abstract class BaseActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setCurrentActivity(this)
        // 启用边到边显示效果，确保不遮挡系统栏
        enableEdgeToEdge()

        //屏幕方向为竖屏
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // 设置边到边显示效果，确保不遮挡系统栏
        window.decorView.post {
            // 使用WindowCompat.setDecorFitsSystemWindows让内容延伸到系统栏
            WindowCompat.setDecorFitsSystemWindows(window, false)

            // 监听并处理WindowInsets
            ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, insets ->
                ViewCompat.onApplyWindowInsets(view, insets)
                // Returns the insets unconsumed, so child views still receive them and can pad
                // themselves.
                insets
            }

            // 请求重新应用WindowInsets
            window.decorView.requestApplyInsets()
        }
    }

    override fun onDestroy() {
        clearActivityIfCurrent(this)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Registered again here because another activity may have become current while this one
        // was in the background.
        setCurrentActivity(this)
    }
}
