/*
 * Decodes a JSON reply that may come either wrapped in an envelope with data, success, code and
 * msg fields or as the bare payload, and the caller's lambdas read each field. The wrapped form is
 * tried first. If it fails to decode or is empty, the bare form is tried, and a failed bare decode
 * gives null.
 */
package com.tortetra.zalretia.base

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

inline fun <reified Wrapped : Any, reified Bare : Any, Output : Any> decodeWrappedOrBare(
    json: Json,
    jsonString: String,
    wrappedData: (Wrapped) -> Output?,
    wrappedSuccess: (Wrapped) -> Boolean?,
    wrappedCode: (Wrapped) -> Int?,
    wrappedMsg: (Wrapped) -> String?,
    bareData: (Bare) -> Output?,
    isSuccessCode: (Int?) -> Boolean = { code -> code == null || code == 200 },
): Output? {
    // A wrapped value with every field empty falls back to the bare format.
    val wrapped = runCatching { json.decodeFromString<Wrapped>(jsonString) }.getOrNull()
    if (
        wrapped != null &&
        (
                wrappedData(wrapped) != null ||
                        wrappedSuccess(wrapped) != null ||
                        wrappedCode(wrapped) != null ||
                        !wrappedMsg(wrapped).isNullOrBlank()
                )
    ) {
        // With the default check, code 0 counts as failure, unlike in resolveActionOnlyResult.
        val success = wrappedSuccess(wrapped) != false && isSuccessCode(wrappedCode(wrapped))
        return if (success) wrappedData(wrapped) else null
    }

    val bare = runCatching { json.decodeFromString<Bare>(jsonString) }.getOrNull() ?: return null
    return bareData(bare)
}
