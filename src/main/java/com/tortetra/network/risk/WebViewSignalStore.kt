/*
 * Holds at most one validated set of browser signals, admitted only through a single pending
 * capture. startCapture issues a random id and starts a monotonic timer. acceptSignals then takes
 * a JSON message holding that id plus a signals object, checks it against a fixed schema and the
 * timer, and stores the result as one Sample. exportEnvelope wraps that sample with its age until
 * it grows older than the caller's limit. Every instance method synchronizes on the store, so the
 * pending id, start time, timeout and sample always change together. The companion's strict reader
 * and validator also serve parseEnvelope, which checks a signals object with no capture or timing.
 */
package com.tortetra.network.risk

import android.os.SystemClock
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader
import java.math.BigDecimal
import java.util.UUID

/**
 * Both clocks can be injected. The wall clock only feeds receivedAtMs, while every age check uses
 * the monotonic clock, so changes to the device time cannot shorten or stretch a capture.
 */
class WebViewSignalStore(
    private val wallClockMs: () -> Long = ::currentWallTimeMs,
    private val monotonicClockMs: () -> Long = ::elapsedMonotonicMs
) {
    /**
     * wall is reported on export. monotonic is the acceptance instant that exportEnvelope
     * subtracts from the current time.
     */
    internal data class Sample(
        val id: String,
        val wall: Long,
        val monotonic: Long,
        val signals: JsonObject
    )

    /**
     * This is non-null only while a capture is open. Acceptance, expiry, cancelCapture and clear
     * each set it back to null.
     */
    private var pendingCaptureId: String? = null
    private var startedAtMs = 0L
    private var timeoutMs = 0L
    private var sample: Sample? = null

    @Synchronized
    fun startCapture(timeoutMs: Long = 5_000L): String {
        require(timeoutMs > 0L) { "timeoutMs must be positive" }
        val now = monotonicClockMs()
        val captureId = UUID.randomUUID().toString()
        // Opening a capture replaces any earlier pending id, so a late reply to an older capture
        // no longer matches. Clearing the sample keeps an earlier result from being exported.
        pendingCaptureId = captureId
        startedAtMs = now
        this.timeoutMs = timeoutMs
        sample = null
        return captureId
    }

    @Synchronized
    fun cancelCapture() {
        // This leaves any stored sample in place, unlike clear.
        pendingCaptureId = null
    }

    @Synchronized
    fun acceptSignals(json: String): Boolean {
        val captureId = pendingCaptureId ?: return false
        val elapsed = monotonicClockMs() - startedAtMs
        // The window is 0 up to timeoutMs - 1. With a 5000 ms timeout, an elapsed time of 5000
        // closes the capture, and so does a negative elapsed time from an injected clock.
        if (elapsed !in 0 until timeoutMs) {
            pendingCaptureId = null
            return false
        }
        // Both the character count and the UTF-8 byte count must stay within 16384. An oversized
        // or malformed payload returns false without closing the capture, so a later valid message
        // can still be accepted.
        if (
            json.length > MAX_JSON_LENGTH ||
            json.toByteArray(Charsets.UTF_8).size > MAX_JSON_LENGTH
        ) {
            return false
        }

        return try {
            val message = readEnvelope(json)
            // A missing captureId makes the let yield null, and the != false test treats that the
            // same as a wrong or non-string id.
            if (message.keySet() != setOf("captureId", "signals") ||
                message.get("captureId")?.let {
                    !it.isJsonPrimitive || !it.asJsonPrimitive.isString ||
                        it.asString != captureId
                } != false ||
                message.get("signals")?.isJsonObject != true
            ) {
                return false
            }
            // The signals object is checked by the same schema as parseEnvelope, and a copy is
            // stored.
            val signals = validate(message.get("signals").asJsonObject) ?: return false
            // The capture may have expired while the payload was being validated.
            val acceptedAt = monotonicClockMs()
            val acceptedAge = acceptedAt - startedAtMs
            // The deadline is checked again right before the sample is recorded.
            if (acceptedAge !in 0 until timeoutMs) {
                pendingCaptureId = null
                return false
            }
            sample = Sample(captureId, wallClockMs(), acceptedAt, signals)
            pendingCaptureId = null
            true
        } catch (_: Exception) {
            false
        }
    }

    @Synchronized
    fun clear() {
        pendingCaptureId = null
        sample = null
    }

    @Synchronized
    fun exportEnvelope(maxAgeMs: Long): JsonObject? {
        require(maxAgeMs > 0L) { "maxAgeMs must be positive" }
        val current = sample ?: return null
        val age = monotonicClockMs() - current.monotonic
        // An expired sample is dropped, so later calls return null until a new capture is
        // accepted.
        if (age !in 0 until maxAgeMs) {
            sample = null
            return null
        }
        return JsonObject().apply {
            addProperty("captureId", current.id)
            addProperty("collectorVersion", "1")
            addProperty("receivedAtMs", current.wall)
            addProperty("ageMs", age)
            // The copy keeps callers from mutating the stored signals.
            add("signals", current.signals.deepCopy())
        }
    }

    companion object {
        private const val MAX_JSON_LENGTH = 16 * 1024
        /**
         * Groups and fields are all optional, apart from the full fonts group, but any key not
         * listed here is rejected.
         */
        private val SIGNAL_GROUPS: Map<String, Map<String, (JsonElement) -> Boolean>> = mapOf(
            "navigator" to mapOf(
                "userAgent" to stringLength(1..512),
                "platform" to stringLength(1..512),
                "language" to stringLength(1..512),
                "hardwareConcurrency" to number(0.0, u32Max),
                "deviceMemory" to number(0.0, u32Max, false),
                "maxTouchPoints" to number(0.0, u32Max),
                "webdriver" to ::bool
            ),
            "plugins" to mapOf(
                "count" to number(0.0, u32Max),
                "mimeTypeCount" to number(0.0, u32Max),
                "pdfViewerEnabled" to ::bool
            ),
            "screen" to mapOf(
                "width" to number(0.0, u32Max),
                "height" to number(0.0, u32Max),
                "colorDepth" to number(0.0, u32Max),
                "pixelDepth" to number(0.0, u32Max),
                "devicePixelRatio" to number(0.0, u32Max, false)
            ),
            "locale" to mapOf(
                "timeZone" to stringLength(1..512),
                "offsetMinutes" to number(-1440.0, 1440.0)
            ),
            "webgl" to mapOf(
                "VENDOR" to stringLength(1..512),
                "RENDERER" to stringLength(1..512),
                "VERSION" to stringLength(1..512),
                "SHADING_LANGUAGE_VERSION" to stringLength(1..512),
                "MAX_TEXTURE_SIZE" to number(0.0, u32Max),
                "unmaskedVendor" to stringLength(1..512),
                "unmaskedRenderer" to stringLength(1..512)
            ),
            "fonts" to mapOf(
                "candidateSetVersion" to string("study-fonts-1"),
                "testedCandidateCount" to number(1.0, 16.0),
                "detectedCandidateCount" to number(0.0, 16.0),
                "complete" to ::bool
            ),
            "integrity" to mapOf(
                "instanceOverride" to ::bool,
                "nonNativeGetter" to ::bool,
                "toStringPatched" to ::bool,
                "realmMismatch" to ::bool
            )
        )
        /**
         * This is the largest unsigned 32-bit value.
         */
        private const val u32Max = 4_294_967_295.0

        private fun bool(value: JsonElement): Boolean =
            value.isJsonPrimitive && value.asJsonPrimitive.isBoolean

        private fun stringLength(range: IntRange): (JsonElement) -> Boolean = { element ->
            element.isJsonPrimitive && element.asJsonPrimitive.isString &&
                element.asString.length in range
        }

        private fun string(expected: String): (JsonElement) -> Boolean = { element ->
            element.isJsonPrimitive && element.asJsonPrimitive.isString &&
                element.asString == expected
        }

        /**
         * The double check catches non-numbers and non-finite values. The BigDecimal check
         * compares the exact text, so 4294967295.0000000001 is rejected even though it rounds to
         * u32Max as a double. With integer set, 3.0 passes because its scale after stripping is 0,
         * while 3.5 fails because its scale is 1.
         */
        private fun number(
            min: Double,
            max: Double,
            integer: Boolean = true
        ): (JsonElement) -> Boolean = { element ->
            val value = element.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                ?.asDouble
            value != null && value.isFinite() && value in min..max &&
                element.asBigDecimal.let {
                    it in BigDecimal.valueOf(min)..BigDecimal.valueOf(max) &&
                        (!integer || it.stripTrailingZeros().scale() <= 0)
                }
        }

        /**
         * Only the size limit and the schema apply here, with no capture id or deadline. The
         * result is a copy, or null on any failure.
         */
        fun parseEnvelope(json: String): JsonObject? {
            if (
                json.length > MAX_JSON_LENGTH ||
                json.toByteArray(Charsets.UTF_8).size > MAX_JSON_LENGTH
            ) {
                return null
            }
            return try {
                validate(readEnvelope(json))
            } catch (_: Exception) {
                null
            }
        }

        private fun readEnvelope(json: String): JsonObject {
            // After the single top-level value, the document must end, so trailing content after
            // the object is rejected.
            JsonReader(StringReader(json)).use { reader ->
                reader.isLenient = false
                val value = readJsonValue(reader, 0)
                require(
                    value.isJsonObject &&
                        reader.peek() == JsonToken.END_DOCUMENT
                ) { "Invalid envelope" }
                return value.asJsonObject
            }
        }

        // Strict reader: no arrays, no duplicate keys, limited nesting, numbers kept exact.
        private fun readJsonValue(reader: JsonReader, depth: Int): JsonElement {
            // The top-level object is at depth 0.
            require(depth <= 8) { "JSON nesting too deep" }
            return when (reader.peek()) {
                JsonToken.BEGIN_OBJECT -> JsonObject().also { output ->
                    reader.beginObject()
                    while (reader.hasNext()) {
                        val key = reader.nextName()
                        // Without this check, a repeated key would silently overwrite the earlier
                        // value.
                        require(!output.has(key)) { "Duplicate JSON key" }
                        output.add(key, readJsonValue(reader, depth + 1))
                    }
                    reader.endObject()
                }

                JsonToken.STRING -> JsonPrimitive(reader.nextString())
                // Building the number from its text keeps it exact for the BigDecimal bounds check
                // in number().
                JsonToken.NUMBER -> JsonPrimitive(BigDecimal(reader.nextString()))
                JsonToken.BOOLEAN -> JsonPrimitive(reader.nextBoolean())
                // The reader admits null, but no field validator accepts JsonNull, so a null field
                // fails validation.
                JsonToken.NULL -> {
                    reader.nextNull()
                    JsonNull.INSTANCE
                }

                else -> throw IllegalArgumentException("Unsupported JSON value")
            }
        }

        private fun validate(raw: JsonObject): JsonObject? {
            // v must equal 1 numerically, so 1 and 1.0 pass but the string "1" does not.
            if (!(number(1.0, 1.0)(raw.get("v")))) {
                return null
            }
            if (raw.keySet().any { it != "v" && it !in SIGNAL_GROUPS }) {
                return null
            }
            SIGNAL_GROUPS.forEach { (groupName, fields) ->
                val group = raw.get(groupName) ?: return@forEach
                if (!group.isJsonObject) {
                    return null
                }
                val groupObject = group.asJsonObject
                if (groupObject.keySet().any { it !in fields }) {
                    return null
                }
                groupObject.entrySet().forEach { (name, value) ->
                    if (!fields.getValue(name)(value)) {
                        return null
                    }
                }
                // The fonts group must be complete and its counts consistent.
                if (groupName == "fonts") {
                    // A fonts group must contain all four fields.
                    if (groupObject.keySet() != fields.keys) {
                        return null
                    }
                    val tested = groupObject.get("testedCandidateCount").asInt
                    val detected = groupObject.get("detectedCandidateCount").asInt
                    // For example, tested 16, detected 10 and complete true passes. Tested 12 with
                    // complete true fails, and so does detected 13 with tested 12.
                    if (detected > tested || groupObject.get("complete").asBoolean != (tested == 16)) {
                        return null
                    }
                }
            }
            return raw.deepCopy()
        }
    }
}

private fun currentWallTimeMs(): Long = System.currentTimeMillis()

private fun elapsedMonotonicMs(): Long = SystemClock.elapsedRealtime()
