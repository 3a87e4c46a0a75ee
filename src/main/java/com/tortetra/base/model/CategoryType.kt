package com.tortetra.base.model

/** Subject of a practice; [value] is the subject id the server uses (1 Chinese, 2 Math, 3 English). */
enum class CategoryType(val value: Int) {
    CHINESE(1),
    MATH(2),
    ENGLISH(3),
    OTHER(0)
}

/** The subject for a server subject id; an unknown id gives [CategoryType.OTHER]. */
fun categoryTypeOf(value: Int): CategoryType =
    CategoryType.entries.find { it.value == value } ?: CategoryType.OTHER

fun Int.toCategoryType(): CategoryType = categoryTypeOf(this)
