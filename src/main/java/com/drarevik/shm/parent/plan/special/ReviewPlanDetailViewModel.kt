package com.drarevik.shm.parent.plan.special

import com.google.gson.JsonParser

/**
 * Behaves exactly like parseIntList.
 */
fun String?.parseIntListSafely(): List<Int> {
    return parseIntList()
}

// Parses a JSON array of integers, an empty list when blank or invalid
fun String?.parseIntList(): List<Int> {
    if (isNullOrBlank()) {
        return emptyList()
    }
    return runCatching {
        // One non-numeric element or a non-array makes the whole result empty, never partial.
        JsonParser.parseString(this).asJsonArray.map { it.asInt }
    }.getOrDefault(emptyList())
}
