/*
 * Creates a CoroutineCaptureController once per composition and keeps it across recompositions.
 */
package com.drarevik.pratices.utils

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * 组件级：创建并记住截屏控制器
 *
 * 必须在与 Activity 相关联的上下文中调用（本函数内部将强制转换为 Activity）
 */
@Composable
fun rememberCaptureController(): CoroutineCaptureController {
    // The cast throws ClassCastException when the local context is not itself an Activity.
    val activity = LocalContext.current as Activity
    // Without keys, the controller keeps the first activity.
    return remember { CoroutineCaptureController(activity) }
}
