/*
 * Stores environment signals collected by the WebView in SharedPreferences and later returns them
 * inside a checked envelope. submitSignals queues the raw JSON on a single daemon thread. That
 * thread drops the data when the privacy flag is unset or parseEnvelope rejects it; otherwise it
 * wraps the data with collector version, app version and capture time and commits it. loadStored
 * reads the record on the caller's thread and returns it only when both versions match and the
 * signals still pass parseEnvelope, adding the record's age. clearStoredAsync uses the same queue,
 * so a clear issued after a submit runs after it.
 */
package com.tortetra.network.risk

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tortetra.common.extension.getAppContext
import com.tortetra.common.extension.getAppVersionName
import com.tortetra.common.util.Logger
import com.tortetra.common.util.SharedPrefUtils
import java.util.concurrent.Executors

/**
 * WebView 环境信号落盘与组装。
 *
 * [loadStored] 只读已落盘的信号，不重新采集；
 * 原生侧只做信封包装 + SP 落盘 + 版本校验，且仅在隐私协议已确认后落盘。
 */
object WebViewSignalReceiver {

    private const val LOG_TAG = "risk-webview"

    /**
     * Changing this value invalidates every record written under the old value, since
     * validateStored requires an exact match.
     */
    private const val COLLECTOR_VERSION = "1"

    private const val STORAGE_KEY = "risk_webview_signals"

    private const val PRIVACY_CHECKED_KEY = "is_privacy_checked"

    /** 串行调度线程，保证同一槽位按投递顺序落盘，避免重叠导致旧数据覆盖新数据。 */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "risk-webview-signals").apply { isDaemon = true }
    }

    fun clearStoredAsync() {
        // If the executor rejects the task, the failure is swallowed silently here, whereas
        // submitSignals logs it.
        runCatching { executor.execute { clearStored() } }
    }

    fun submitSignals(raw: String?) {
        // Null or empty input is dropped before any task is queued.
        if (raw.isNullOrEmpty()) return
        runCatching { executor.execute { captureSignals(raw) } }
            .onFailure { Logger.error(LOG_TAG, "H5 环境信号调度失败: ${it.message}") }
    }

    /**
     * Runs synchronously on the caller's thread, so it can miss a capture that is still waiting in
     * the queue.
     */
    fun loadStored(): JsonObject? {
        return runCatching {
            validateStored(
                stored = SharedPrefUtils.getString(STORAGE_KEY, null),
                appVersion = getAppContext().getAppVersionName(),
                nowMs = System.currentTimeMillis()
            )
        }.onFailure { Logger.error(LOG_TAG, "读取 H5 环境信号失败: ${it.message}") }
            .getOrNull()
    }

    private fun clearStored() {
        SharedPrefUtils.commitString(STORAGE_KEY, null)
    }

    private fun captureSignals(raw: String) {
        runCatching {
            // Nothing is stored until the privacy flag is true; a missing flag counts as false.
            if (!SharedPrefUtils.getBoolean(PRIVACY_CHECKED_KEY, false)) {
                return@runCatching
            }
            val signalsJson = WebViewSignalStore.parseEnvelope(raw) ?: run {
                Logger.error(LOG_TAG, "H5 环境信号校验不通过, 丢弃")
                return@runCatching
            }
            // The stored record holds collectorVersion, appVersion, capturedAtMs and signals,
            // which are exactly the fields validateStored reads back.
            SharedPrefUtils.commitString(
                STORAGE_KEY,
                wrapSignals(signalsJson, getAppContext().getAppVersionName(), System.currentTimeMillis()).toString()
            )
        }.onFailure { Logger.error(LOG_TAG, "H5 环境信号落盘失败: ${it.message}") }
    }

    private fun validateStored(stored: String?, appVersion: String?, nowMs: Long): JsonObject? {
        if (stored.isNullOrEmpty()) return null
        val root = runCatching { JsonParser.parseString(stored) }
            .getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
            ?: return null
        if (root.getStringField("collectorVersion") != COLLECTOR_VERSION) return null
        // A record saved under another app version is rejected; e.g. one saved under 2.3.0 is
        // ignored after an upgrade to 2.4.0. A null current version compares as empty.
        if (root.getStringField("appVersion") != appVersion.orEmpty()) return null
        // capturedAtMs must be a JSON number; a timestamp stored as a string invalidates the
        // record.
        val capturedAtMs = root.get("capturedAtMs")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.asLong ?: return null
        val signals = root.get("signals")?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        // The signals are checked again with parseEnvelope on read, so a payload that capture
        // would now reject is also rejected on load.
        val checkedSignals = WebViewSignalStore.parseEnvelope(signals.toString()) ?: return null

        // The returned object omits appVersion, which serves only the check above.
        return JsonObject().apply {
            addProperty("collectorVersion", COLLECTOR_VERSION)
            // ageMs is nowMs minus capturedAtMs; e.g. 5,000 - 2,000 gives 3,000. It is left out
            // when the clock reads earlier than the capture time.
            addProperty("capturedAtMs", capturedAtMs)
            (nowMs - capturedAtMs).takeIf { it >= 0L }?.let { addProperty("ageMs", it) }
            add("signals", checkedSignals)
        }
    }

    private fun wrapSignals(signalsJson: JsonObject, appVersion: String?, nowMs: Long): JsonObject =
        JsonObject().apply {
            addProperty("collectorVersion", COLLECTOR_VERSION)
            addProperty("appVersion", appVersion.orEmpty())
            addProperty("capturedAtMs", nowMs)
            add("signals", signalsJson)
        }

    /**
     * Returns null for a missing field or a non-string value, so a numeric version never equals
     * the expected string.
     */
    private fun JsonObject.getStringField(name: String): String? =
        get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

}
