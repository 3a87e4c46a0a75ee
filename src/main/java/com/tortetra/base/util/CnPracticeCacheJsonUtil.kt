/*
 * Converts CnPracticeUnCheckCache objects to and from JSON text with kotlinx.serialization. Both
 * directions share one Json instance built by configureJson, so encoding and decoding follow the
 * same settings.
 */
package com.tortetra.base.util

import com.tortetra.base.model.CnPracticeUnCheckCache
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

object CnPracticeCacheJsonUtil {
    private fun configureJson(json: JsonBuilder) {
        // Unknown keys from another cache version are skipped, and default values are written.
        json.ignoreUnknownKeys = true
        json.encodeDefaults = true
    }

    val json = Json{
        configureJson(this)
    }

    fun toJson(cnPracticeUnCheckCache:CnPracticeUnCheckCache):String{
        return json.encodeToString(CnPracticeUnCheckCache.serializer(),cnPracticeUnCheckCache)
    }

    fun fromJson(json:String):CnPracticeUnCheckCache? {
        // Malformed JSON or a missing required field throws a SerializationException instead of
        // returning null.
        return CnPracticeCacheJsonUtil.json.decodeFromString(CnPracticeUnCheckCache.serializer(), json)
    }
}
