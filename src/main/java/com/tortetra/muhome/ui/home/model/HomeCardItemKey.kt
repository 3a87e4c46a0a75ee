/*
 * Rotates lists so one index's element lands at another, and derives a home card key from its
 * first non-blank field.
 */
package com.tortetra.muhome.ui.home.model

fun <T> List<T>.rotate(fromIndex: Int, toIndex: Int): List<T> {
    if (isEmpty()) return this
    val size = size
    val forward = ((fromIndex % size) + size) % size
    val backward = ((toIndex % size) + size) % size
    // Example: size 5, from 1, to 3 gives shift 2, start 3, result [3,4,0,1,2], so the old element
    // 1 sits at index 3.
    val shift = (backward - forward + size) % size
    if (shift == 0) return this
    val start = size - shift
    return buildList(size) {
        addAll(subList(start, size))
        addAll(subList(0, start))
    }
}

/**
 * The word key includes wordType, so equal words of different types get distinct keys.
 */
fun HomeCardItemBean.buildCardKey(): String = when {
    !word.isNullOrBlank() -> "word:${wordType ?: "unknown"}:$word"
    !tempSessionId.isNullOrBlank() -> "session:$tempSessionId"
    !jumpUrl.isNullOrBlank() -> "jump:$jumpUrl"
    !img.isNullOrBlank() -> "img:$img"
    else -> "type:${type ?: "unknown"}"
}
