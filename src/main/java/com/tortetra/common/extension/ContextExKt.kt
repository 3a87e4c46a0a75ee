/*
 * Context helpers that find the hosting Activity, start Activities by class or by action, and read
 * this package's version. Each launch helper builds an Intent, runs the caller's block on it, and
 * then starts it. The version helpers ask PackageManager about this app's own package. The
 * top-level functions with JvmName give Java callers static entry points that do the same thing.
 */
package com.tortetra.common.extension

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import com.tortetra.common.util.Logger

/**
 * 从当前 Context 中向上查找最近的 Activity；找不到时返回 null。
 */
fun Context.findActivity(): Activity? {
    // Recurses through baseContext; for example, a ContextThemeWrapper around an Activity yields
    // that Activity. A chain that ends in a non-wrapper Context that is not an Activity yields
    // null.
    return when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }
}

/**
 * 使用当前 Context 启动指定的 Activity。
 */
inline fun <reified A : Activity> Context.start(crossinline configIntent: Intent.() -> Unit = {}) {
    startActivity(
        Intent(this, A::class.java).apply {
            // The block runs before startActivity, so any extras, data or flags it sets are part
            // of the launch.
            configIntent()
        })
}

/**
 * 通过隐式 action 启动 Activity。
 *
 * @param action 要发送给系统的 Intent action。
 * @param configIntent 调用方追加 extra、data 或 flags 的配置块。
 */
@Throws(ActivityNotFoundException::class)
inline fun Context.startActivity(action: String, crossinline configIntent: Intent.() -> Unit = {}) {
    startActivity(
        Intent(action).apply {
            configIntent()
        })
}

/**
 * 从当前 Activity 启动能接收结果的目标 Activity。
 */
inline fun <reified A : Activity> Activity.startActivityForResult(
    requestCode: Int,
    crossinline configIntent: Intent.() -> Unit = {},
) {
    startActivityForResult(
        Intent(this, A::class.java).apply {
            configIntent()
        },
        requestCode,
    )
}

/**
 * 读取当前应用的版本号，兼容新旧 SDK 的 PackageInfo API。
 *
 * @return 当前应用的 versionCode。
 */
@Suppress("DEPRECATION")
fun Context.getAppVersionCode(): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    // On API 28 and above, the Long value also carries the major version in its high bits; older
    // releases widen the int versionCode.
    packageManager.getPackageInfo(packageName, 0).longVersionCode
} else {
    packageManager.getPackageInfo(packageName, 0).versionCode.toLong()
}

/**
 * 读取当前应用的版本名称。
 *
 * @return 当前应用的 versionName，不存在时返回空字符串。
 */
fun Context.getAppVersionName(): String {
    // versionName can be null, and that case is turned into an empty string.
    val versionInfo = packageManager.getPackageInfo(packageName, 0).versionName
    // Writes the version name at error level on every call.
    Logger.error("-----", "-----------------versionName::::::$versionInfo")
    return versionInfo ?: ""
}

@JvmName("appVersionNameOf")
fun getAppVersionName(context: Context): String = context.getAppVersionName()

@JvmName("appVersionCodeOf")
fun getAppVersionCode(context: Context): Long = context.getAppVersionCode()
