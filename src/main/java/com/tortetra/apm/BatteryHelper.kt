/*
 * Samples the battery temperature on an endless background loop and reports it together with
 * memory, storage and network details. start launches a loop that calls readBatteryIntent and then
 * sleeps for intervalMs. Each read decides whether to report; when it does,
 * applyIntervalForTemperature retunes intervalMs so that hotter batteries are sampled more often.
 * All state lives in this object and is shared by the loop and the report coroutines.
 */
package com.tortetra.apm

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.core.content.ContextCompat
import com.tortetra.common.extension.appContext
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object BatteryHelper {

    /**
     * Battery temperature in tenths of a degree Celsius, as BatteryManager.EXTRA_TEMPERATURE gives
     * it; 0 when the sticky intent is missing.
     */
    private var temperature: Int = 0
    private var lastReportedTemperature: Int = 0
    /**
     * Starts at 0, so the first read always passes the time check and reports.
     */
    private var lastReportTime: Long = 0L

    private var intervalMs: Long = 60_000L
    /**
     * Holds the interval from before the latest change; it is compared with intervalMs so
     * ReportHelper skips its throttle when the interval moved.
     */
    private var lastIntervalMs: Long =  0
    private var reportKey: String = "performance_battery_temperature"
    private val scope = MainScope()

    // 读取电池事件
    private fun readBatteryIntent() {
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // 传入 null 接收者，只读取粘性广播的当前值
        val batteryStatus = ContextCompat.registerReceiver(
            appContext,
            null,
            intentFilter,
            ContextCompat.RECEIVER_EXPORTED
        )
        if (batteryStatus != null) {
            temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
            scope.launch {
                withContext(Dispatchers.Default) {
                    val now = System.currentTimeMillis()
                    // A report is due when the temperature moved by more than 10 tenths (over 1
                    // °C) since the last report, or when more than the current interval has
                    // passed; e.g. 412 after 400 reports at once.
                    val shouldReport =
                        (abs(temperature - lastReportedTemperature) > 10) || abs(now - lastReportTime) > intervalMs
                    if (shouldReport) {
                        lastReportTime = now
                        // Must run before reportEvent so that the interval comparison in its third
                        // argument sees the new value.
                        applyIntervalForTemperature(temperature)
                        ReportHelper.reportEvent(
                            reportKey,
                            collectReportParams(temperature),
                            lastIntervalMs != intervalMs
                        )
                        lastReportedTemperature = temperature
                    }
                }
            }
        } else {
            temperature = 0
        }
    }

    // 收集上报参数：电池温度以及网络与存储信息
    private fun collectReportParams(temperature: Int): Map<String, Any?> {
        return try {
            mapOf(
                "temperature" to temperature,
                "netConnected" to NetWorkHelper.netConnected,
                "netType" to NetWorkHelper.netType,
                "isLowMemory" to StorageHelper.isLowMemory(),
                "appMemory" to StorageHelper.formatSize(StorageHelper.getProcessPssBytes()),
                "totalMemory" to StorageHelper.formatSize(StorageHelper.getTotalMemory()),
                "availMemory" to StorageHelper.formatSize(StorageHelper.getAvailableMemory()),
                "totalExternalStorge" to StorageHelper.formatSize(StorageHelper.getExternalTotalSize()),
                "availableExternalStorge" to StorageHelper.formatSize(StorageHelper.getExternalAvailableSize()),
            )
        } catch (e: Exception) {
            // Any failure while gathering the fields yields an empty map, so the event still goes
            // to ReportHelper, just without fields.
            emptyMap()
        }
    }

    fun start() {
        startTemperatureMonitor()
    }

    private fun startTemperatureMonitor() {
        scope.launch {
            withContext(Dispatchers.Default) {
                while (true) {
                    readBatteryIntent()
                    delay(intervalMs)
                }
            }
        }
    }

    @Synchronized
    private fun applyIntervalForTemperature(temperature: Int) {
        lastIntervalMs = intervalMs
        // Thresholds are in tenths of a degree: e.g. 455 (45.5 °C) falls in 451..500 and gives 60
        // s, while 620 reaches the else branch and gives 20 s.
        intervalMs = when (temperature) {
            // 低温: 5min
            in Int.MIN_VALUE..399 -> {
                5 * 60_000L
            }
            // 常温/中温: 3min
            in 400..450 -> {
                3 * 60_000L
            }
            // 偏高: 1min
            in 451..500 -> {
                1 * 60_000L
            }
            in 501..550 -> {
                45_000L
            }
            in 551..600 -> {
                30_000L
            }

            else -> {
                20_000L
            }
        }
    }
}
