/*
 * Maps a JSON action reply to a success flag and an optional error message, and counts replies
 * that cannot be decoded or are empty as success.
 */
package com.tortetra.zalretia.base

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

fun resolveActionOnlyResult(json: Json, jsonString: String): ShareUiActionOnlyResult {
    // An envelope with no field set is treated as not being an envelope at all.
    val envelope = runCatching {
        json.decodeFromString<ShareUiActionOnlyEnvelope>(jsonString)
    }.getOrNull()?.takeIf { value ->
        value.success != null || value.code != null || !value.msg.isNullOrBlank()
    }
    if (envelope != null) {
        // Example: success true with code 500 fails, and success null with code 0 succeeds.
        val success =
            envelope.success != false && (envelope.code == null || envelope.code == 0 || envelope.code == 200)
        return ShareUiActionOnlyResult(
            isSuccess = success,
            errorMessage = envelope.msg,
        )
    }

    // Decode failures also end up here.
    return ShareUiActionOnlyResult(isSuccess = true)
}
