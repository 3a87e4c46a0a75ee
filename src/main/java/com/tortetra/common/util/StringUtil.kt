package com.tortetra.common.util

import kotlin.Pair

object StringUtil {

    /**
     * Splits [input] around the first case-insensitive occurrence of [target].
     * Returns the parts and the index of the matched part, or null when there is no match
     * or the text around the match contains letters.
     */
    fun splitAroundTarget(input: String, target: String): Pair<List<String>, Int>? {
        if (input.isEmpty() || target.isEmpty()) {
            return null
        }
        val start = input.indexOf(target, ignoreCase = true)
        if (start == -1) {
            return null
        }
        val end = start + target.length
        val before = input.substring(0, start)
        // Keeps the input's casing, not target's.
        val matched = input.substring(start, end)
        val after = input.substring(end)
        // Only non-letters may surround the match; e.g. "12 kg" with "kg" gives (["12 ", "kg"],
        // 1).
        if (before.any { it.isLetter() } || after.any { it.isLetter() }) {
            return null
        }
        val parts = mutableListOf<String>()
        if (before.isNotEmpty()) {
            parts.add(before)
        }
        // 0 when nothing precedes the match, otherwise 1.
        val targetIndex = parts.size
        parts.add(matched)
        if (after.isNotEmpty()) {
            parts.add(after)
        }
        return Pair(parts, targetIndex)
    }

    fun matchKeyword(input: String, target: String): Pair<List<String>, Int>? = splitAroundTarget(input, target)
}
