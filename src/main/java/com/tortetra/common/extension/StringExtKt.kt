/*
 * String checks for null, empty or blank text, plus a length count that weights CJK characters.
 */
package com.tortetra.common.extension

import com.tortetra.common.util.Logger

/**
 * 为 null、空串或只含空白字符时返回 true
 */
fun String?.isNullOrBlankText(): Boolean {
    // trim() drops leading and trailing characters up to the space character, so a string made
    // only of such whitespace counts as blank.
    return ((this == null) || this.isEmpty()) || this.trim().isEmpty()
}

/**
 * 计算长度：CJK 统一汉字（U+4E00..U+9FFF）计 2，其余字符计 1
 */
fun String.getCjkWeightedLength(): Int {
    var count = 0
    for (c in this) {
        // For example, "ab中" counts 1 + 1 + 2 = 4. Characters outside that range, including other
        // CJK blocks, count 1 each.
        count += if (c.code in 0x4E00..0x9FFF) {
            2
        } else {
            1
        }
    }
    // Writes the computed length at error level on every call.
    Logger.error("string", "--------string length::$count")
    return count
}

@JvmName("isNullOrBlankTextOf")
fun isNullOrBlankText(text: String?): Boolean = text.isNullOrBlankText()

fun String?.isValidString(): Boolean = !isNullOrBlankText()

fun String?.isEmptyText(): Boolean = isNullOrEmpty()
