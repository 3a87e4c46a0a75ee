/*
 * Reads the UMENG_CHANNEL string from the application's manifest meta-data, and returns an empty
 * string when it is absent or the lookup throws.
 */
package com.tortetra.common.util

import android.content.pm.PackageManager

import com.tortetra.common.extension.getAppContext

object PkgUtil {
    /**
     * 获取AndroidManifest文件中的渠道名
     */
    val umengChannel: String
        get() {
            try {
                val appInfo = getAppContext().packageManager
                    .getApplicationInfo(getAppContext().packageName, PackageManager.GET_META_DATA)
                return appInfo.metaData.getString("UMENG_CHANNEL", "")
            } catch (ignored: Exception) {
            }
            return ""
        }

    /**
     * It needs a different JVM name because the property getter already compiles to
     * getUmengChannel().
     */
    @JvmName("requireUmengChannel")
    fun getUmengChannel(): String = umengChannel
}
