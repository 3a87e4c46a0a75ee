/*
 * Gathers device, OS, app, security, network-environment and battery facts into nested
 * string-keyed maps for risk control. The hardware, OS, app and security maps are built once
 * through lazy properties and then reused. Boot time, locale, timezone, environment and battery
 * values are read again on every collectAll call. Each probe runs inside runCatching and adds its
 * key only when it yields a non-null value, so a failed or unavailable probe drops that key and
 * leaves the rest of the collection intact.
 */
package com.tortetra.network.risk

import android.os.Build
import android.os.Environment
import android.util.DisplayMetrics
import com.tortetra.common.extension.getAppContext
import com.tortetra.common.extension.getAppVersionCode
import com.tortetra.common.extension.getAppVersionName
import java.io.File
import java.util.Locale
import java.util.TimeZone

/**
 * 风控设备信号采集器。
 *
 * 每项独立 runCatching，单项失败不影响其余。
 */
object DeviceSignals {

    // ───────────── 常量 ─────────────

    private const val BYTES_PER_MB = 1024L * 1024L

    /**
     * Android gives each user a block of UIDs of this size, so uid / 100000 is the user id; e.g.
     * 1010123 / 100000 = 10, a non-primary user.
     */
    private const val UID_RANGE_SIZE = 100000

    /** 常见 su 可执行文件路径（root 检测） */
    private val SU_PATHS = arrayOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
        "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su",
        "/data/local/bin/su", "/data/local/xbin/su", "/system/app/Superuser.apk"
    )

    // ───────────── 静态缓存（元数据不变） ─────────────

    @get:JvmName("hardwareInfoValue")
    private val hardwareInfo: Map<String, Any> by lazy { buildHardwareInfo() }

    /**
     * JvmName gives the delegated getter its own JVM name, since the generated getOsInfo would
     * clash with the public getOsInfo() function below.
     */
    @get:JvmName("osInfoValue")
    private val osInfo: Map<String, Any> by lazy { buildOsInfo() }

    /**
     * Built once on first read; a check that failed during that first build stays absent for the
     * rest of the process.
     */
    @get:JvmName("securityInfoValue")
    private val securityInfo: Map<String, Any> by lazy { buildSecurityInfo() }

    /**
     * The same one-time caching applies here, so version and installer values reflect the state at
     * first read.
     */
    @get:JvmName("appInfoValue")
    private val appInfo: Map<String, Any> by lazy { buildAppInfo() }

    // ───────────── 安全采集辅助（统一在 putSafely / runSafely 封装 runCatching） ─────────────

    /**
     * 安全采集并写入 Map
     */
    private inline fun MutableMap<String, Any>.putSafely(key: String, block: () -> Any?) {
        // A block that throws or returns null adds nothing, so the map never holds null values;
        // the key is simply missing.
        runCatching { block() }.getOrNull()?.let { put(key, it) }
    }

    /**
     * 独立 runCatching 封装，用于 collectAll 等非 Map 采集场景
     */
    private inline fun <T> runSafely(block: () -> T): T? {
        // Returns null when the block throws; in collectAll the block's own put is the useful
        // effect, so the result is ignored there.
        return runCatching { block() }.getOrNull()
    }

    // ───────────── 主入口 ─────────────

    /**
     * 一次性采集全部设备信号，按 device / system / app / env / battery 分组。
     */
    fun collectAll(): Map<String, Any> {
        // Resolved once and shared by the env and battery probes below.
        val ctx = getAppContext()

        return buildMap {
            // Map.plus returns a new map, so the cached hardware map is combined with the fresh
            // uptime without being changed.
            put("device", getHardwareInfo() + buildMap {
                // Whole seconds since boot, deep sleep included; e.g. 3,725,400 ms becomes 3725.
                runSafely { put("bootElapsedSec", android.os.SystemClock.elapsedRealtime()/1000) }
            })
            put("system", getOsInfo() + buildMap {
                // The country is left off when empty: "en" with no country stays "en", while "zh"
                // with "CN" becomes "zh-CN".
                runSafely { put("locale", Locale.getDefault().let { if (it.country.isNullOrEmpty()) it.language else "${it.language}-${it.country}" }) }
                runSafely { put("timezone", TimeZone.getDefault().id) }
            })
            put("app", getAppInfo())
            // The env values are read fresh on each call and merged into a new map with the cached
            // security flags.
            put("env", getSecurityInfo() + collectEnvInfo(ctx))
            // The battery group is left out entirely when no battery value could be read, rather
            // than stored as an empty map.
            collectBatteryInfo(ctx).takeIf { it.isNotEmpty() }?.let { put("battery", it) }
        }
    }

    // ───────────── 公开查询 ─────────────

    fun buildAppInfo(): Map<String, Any> = collectAppInfo(getAppContext())

    /**
     * The build functions rerun their probes on every call, unlike the get functions, which return
     * the lazily cached result.
     */
    fun buildHardwareInfo(): Map<String, Any> = collectHardwareInfo(getAppContext())

    fun buildOsInfo(): Map<String, Any> = buildMap {
        // Both values are fixed for the running OS image, which is why osInfo can cache them.
        runCatching { android.os.Build.VERSION.RELEASE }.getOrNull()?.let { put("osVersion", it) }
        runCatching { android.os.Build.VERSION.SDK_INT }.getOrNull()?.let { put("sdkInt", it) }
    }

    fun buildSecurityInfo(): Map<String, Any> = collectSecurityInfo(getAppContext())

    /**
     * 取设备硬件信息 Map（首次调用后缓存）。
     *
     * @return [brand, model, manufacturer, cpuAbi, screenWidth, screenHeight, screenDensity, memTotalMb, storageTotalMb]
     */
    fun getHardwareInfo(): Map<String, Any> = hardwareInfo

    /**
     * 取应用相关信息 Map（首次调用后缓存）。
     *
     * @return [version, versionCode, firstInstallTime, lastUpdateTime, installer]
     */
    fun getAppInfo(): Map<String, Any> = appInfo

    /**
     * 取设备 OS 相关信息 Map（首次调用后缓存）。
     *
     * @return [osVersion, sdkInt]
     */
    fun getOsInfo(): Map<String, Any> = osInfo

    /**
     * 取设备安全信息 Map（首次调用后缓存）。
     *
     * @return [rooted, emulator, multiInstance, signatureOk, debuggable, testKeys]
     */
    fun getSecurityInfo(): Map<String, Any> = securityInfo

    // ───────────── 具体采集逻辑 ─────────────

    private fun collectAppInfo(ctx: android.content.Context): Map<String, Any> = buildMap {
        // 版本名 / 版本号
        runCatching { ctx.getAppVersionName() }.getOrNull()?.let { put("version", it) }
        runCatching { ctx.getAppVersionCode() }.getOrNull()?.let { put("versionCode", it) }

        // 安装时间 / 最后更新时间
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0) }.getOrNull()?.let {
            // Both are epoch milliseconds from PackageInfo; equal values mean the app has not been
            // updated since install.
            put("firstInstallTime", it.firstInstallTime)
            put("lastUpdateTime", it.lastUpdateTime)
        }

        // 安装来源
        runCatching {
            // The branch picks the installer API that exists on the running SDK:
            // getInstallSourceInfo from API 30, and the deprecated call before that.
            val installer = if (Build.VERSION.SDK_INT >= 30) {
                ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION") ctx.packageManager.getInstallerPackageName(ctx.packageName)
            }
            // A null or empty installer name gives null, so no installer key is written.
            installer?.takeIf { it.isNotEmpty() }
        }.getOrNull()?.let { put("installer", it) }
    }

    private fun collectHardwareInfo(ctx: android.content.Context): Map<String, Any> = buildMap {
        // 设备硬件
        runCatching { android.os.Build.BRAND }.getOrNull()?.let { put("brand", it) }
        runCatching { android.os.Build.MODEL }.getOrNull()?.let { put("model", it) }
        runCatching { android.os.Build.MANUFACTURER }.getOrNull()?.let { put("manufacturer", it) }

        // CPU 架构（主 ABI）
        runCatching { android.os.Build.SUPPORTED_ABIS.first() }.getOrNull()?.let { put("cpuAbi", it) }

        // 屏幕：实际物理宽高
        runCatching {
            // getRealMetrics on the default display reports the full panel size, including system
            // decoration areas, rather than the app window size.
            val dm = (ctx.getSystemService(android.content.Context.DISPLAY_SERVICE) as android.hardware.display.DisplayManager)
                .getDisplay(android.view.Display.DEFAULT_DISPLAY)
            DisplayMetrics().also { dm.getRealMetrics(it) }
        }.getOrNull()?.takeIf { it.widthPixels > 0 }?.let {
            // 始终以宽 < 高 存储（竖屏基准）
            put("screenWidth",   minOf(it.widthPixels, it.heightPixels))
            // Width and height are sorted so rotation does not change the result: a landscape
            // 2400x1080 reading is stored as width 1080 and height 2400.
            put("screenHeight",  maxOf(it.widthPixels, it.heightPixels))
            // density is the scale factor relative to 160 dpi; e.g. 2.75 for a 440 dpi screen.
            put("screenDensity", it.density)                    // Float
        }

        // 内存总量
        runCatching {
            // Total RAM is integer-divided down to MB: 8,000,000,000 bytes / 1,048,576 = 7629.
            val mi = android.app.ActivityManager.MemoryInfo()
            (ctx.getSystemService(android.content.Context.ACTIVITY_SERVICE) as android.app.ActivityManager).getMemoryInfo(mi)
            (mi.totalMem / BYTES_PER_MB).toInt()
        }.getOrNull()?.let { put("memTotalMb", it) }

        // 存储总量（/data 分区）
        runCatching {
            (android.os.StatFs(Environment.getDataDirectory().path).totalBytes / BYTES_PER_MB).toInt()
        }.getOrNull()?.let { put("storageTotalMb", it) }

    }

    private fun collectSecurityInfo(ctx: android.content.Context): Map<String, Any> = buildMap {
        // Each check is wrapped on its own, so one check that throws drops only its own key.
        runCatching { isRooted() }.getOrNull()?.let { put("rooted", it) }
        runCatching { isEmulator() }.getOrNull()?.let { put("emulator", it) }
        // isMultiInstance may return null; getOrNull()?.let treats that like a failure and omits
        // multiInstance.
        runCatching { isMultiInstance(ctx) }.getOrNull()?.let { put("multiInstance", it) }
        runCatching { com.tortetra.common.util.checkAppSignature(ctx) }.getOrNull()?.let { put("signatureOk", it) }
        // FLAG_DEBUGGABLE mirrors the installed manifest's debuggable attribute.
        runCatching { (ctx.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0 }.getOrNull()?.let { put("debuggable", it) }
        // When Build.TAGS is null the block yields null, so testKeys is omitted rather than stored
        // as false.
        runCatching { android.os.Build.TAGS?.contains("test-keys") }.getOrNull()?.let { put("testKeys", it) }
    }

    private fun collectEnvInfo(ctx: android.content.Context): Map<String, Any> = buildMap {
        // 调试器是否已连接
        runCatching { android.os.Debug.isDebuggerConnected() }.getOrNull()?.let { put("debugger", it) }

        // 开发者选项（Settings.Global.development_settings_enabled）
        runCatching {
            // getInt without a default throws when the setting is absent, so devOptions is then
            // omitted rather than reported as false.
            android.provider.Settings.Global.getInt(ctx.contentResolver, "development_settings_enabled") == 1
        }.getOrNull()?.let { put("devOptions", it) }

        // ADB 调试状态（Settings.Global.adb_enabled）
        runCatching {
            // adbEnabled follows the same rule: it is true only for a stored 1, and it is left out
            // when the setting is missing.
            android.provider.Settings.Global.getInt(ctx.contentResolver, "adb_enabled") == 1
        }.getOrNull()?.let { put("adbEnabled", it) }

        // 代理（HTTP 代理 + JVM systemProperty）
        val cm = runCatching { ctx.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager }.getOrNull()
        runCatching {
            // The result is true when the JVM property names a proxy host; otherwise the system
            // default proxy decides. With no ConnectivityManager and no property, the result is
            // null and proxy is omitted.
            if (!System.getProperty("http.proxyHost").isNullOrEmpty()) true
            else cm?.let { !it.defaultProxy?.host.isNullOrEmpty() }
        }.getOrNull()?.let { put("proxy", it) }

        // VPN 接口存在（NetworkCapabilities.TRANSPORT_VPN）+ 主网络类型
        runCatching {
            // vpn and networkType are written together or not at all; with no ConnectivityManager,
            // or no capabilities for the active network, neither appears.
            if (cm != null) {
                val active = cm.activeNetwork
                // No active network means offline, recorded as vpn false and networkType none.
                if (active == null) {
                    put("vpn", false); put("networkType", "none")
                } else {
                    cm.getNetworkCapabilities(active)?.let {
                        put("vpn", it.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN))
                        // The order of the branches sets priority when several transports are
                        // present: a network reporting both Wi-Fi and cellular is typed wifi.
                        put("networkType", when {
                            it.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)     -> "wifi"
                            it.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                            it.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                            else -> "other"
                        })
                    }
                }
            }
        }
    }

    private fun collectBatteryInfo(ctx: android.content.Context): Map<String, Any> = buildMap {
        val status = runCatching {
            // A null receiver with the sticky ACTION_BATTERY_CHANGED filter registers nothing and
            // returns the last sticky battery intent, or null if there is none.
            ctx.registerReceiver(null, android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()

        status?.run {
            runCatching {
                // The percentage is level scaled by scale and then clamped: level 45 and scale 50
                // give 100*45/50 = 90. A missing extra (-1) or a zero scale writes no level.
                val level = status.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1)
                val scale = status.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1)
                if (level >= 0 && scale > 0) (100 * level / scale).coerceIn(0, 100) else null
            }.getOrNull()?.let { put("level", it) }

            // A value of -1 means EXTRA_PLUGGED was absent, so neither charging nor plugged is
            // written.
            val plugged = status.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, -1)
            if (plugged >= 0) {
                // Any nonzero plug source counts as charging, so a source not mapped below gets
                // charging true but no plugged key.
                put("charging", plugged != 0)
                val chargingState = when (plugged) {
                    android.os.BatteryManager.BATTERY_PLUGGED_AC       -> "ac"
                    android.os.BatteryManager.BATTERY_PLUGGED_USB      -> "usb"
                    android.os.BatteryManager.BATTERY_PLUGGED_WIRELESS -> "wireless"
                    0                                                   -> "none"
                    else -> null
                }
                chargingState?.let { put("plugged", it) }
            }
        }
    }

    // ───────────── 检测方法 ─────────────

    /**
     * 检测是否存在可执行的 su（Root 标志）。
     * 检查 TAGS=test-keys（测试版 ROM 特征）以及任一 [SU_PATHS] 是否存在。
     */
    private fun isRooted(): Boolean {
        // A test-keys build returns true before any file is checked, even when no su file exists.
        if (android.os.Build.TAGS != null && android.os.Build.TAGS.contains("test-keys")) return true
        // Runs File.exists() on each path and stops at the first one found.
        return SU_PATHS.any { File(it).exists() }
    }

    /**
     * 多特征联合判定常见模拟器。
     */
    private fun isEmulator(): Boolean {
        // orEmpty turns a missing value into an empty string, so the string tests below just fail
        // instead of throwing.
        val fp = android.os.Build.FINGERPRINT.orEmpty()
        val model = android.os.Build.MODEL.orEmpty()
        val manufacturer = android.os.Build.MANUFACTURER.orEmpty()
        val brand = android.os.Build.BRAND.orEmpty()
        val device = android.os.Build.DEVICE.orEmpty()
        val hardware = android.os.Build.HARDWARE.orEmpty()
        val product = android.os.Build.PRODUCT.orEmpty()

        // Any single match marks an emulator; a generic brand counts only when the device name is
        // also generic.
        return fp.startsWith("generic")
            || fp.startsWith("unknown")
            || fp.contains("emulator")
            || fp.contains("vbox")
            || model.contains("google_sdk")
            || model.contains("Emulator")
            || model.contains("Android SDK built for")
            || manufacturer.contains("Genymotion")
            || hardware == "goldfish"
            || hardware == "ranchu"
            || hardware.contains("vbox")
            || product.startsWith("sdk")
            || product.contains("emulator")
            || product.contains("simulator")
            || product.contains("vbox")
            || (brand.startsWith("generic") && device.startsWith("generic"))
    }

    /**
     * 判定应用是否运行在多开/分身环境（UID 分段）。
     * 主用户 UID ∈ [0, 99999]；其它 userId 的 UID ≥ 100000。
     * 次要策略：dataDir 不符合 /data 或 /mnt/expand 下标准的 <用户目录>/<包名> 格式。
     */
    private fun isMultiInstance(ctx: android.content.Context): Boolean? {
        // Integer division gives the user id; e.g. uid 1010234 / 100000 = 10, so any secondary
        // user or profile returns true without checking the path.
        if (android.os.Process.myUid() / UID_RANGE_SIZE != 0) return true

        // A blank data directory gives no verdict, and collectSecurityInfo then omits
        // multiInstance.
        val dataDir = ctx.applicationInfo.dataDir?.takeIf { it.isNotBlank() } ?: return null
        val packageName = ctx.packageName
        // Matches paths such as /data/data/<pkg>, /data/user/0/<pkg>, /data/user_de/10/<pkg> or
        // /mnt/expand/<volume>/user/0/<pkg>, with an optional trailing slash. The package name is
        // escaped so its dots match literally.
        val pattern = Regex("""^(/data|/mnt/expand/[^/]+)/(data|user/\d+|user_de/\d+)/${Regex.escape(packageName)}/?$""")
        // Any other layout returns true; e.g. /data/user/0/other.app/<pkg> fails because the
        // package must follow the user segment directly.
        return !pattern.matches(dataDir)
    }
}
