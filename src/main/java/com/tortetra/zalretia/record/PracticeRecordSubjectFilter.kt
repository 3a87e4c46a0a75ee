/*
 * Pairs each subject filter with a numeric id and a label, and resolves or sanitizes subject ids.
 */
package com.tortetra.zalretia.record

enum class PracticeRecordSubjectFilter(val subjectId: Int, val label: String) {
    Chinese(1, "语文"),
    English(3, "英语"),
    Math(2, "数学");

    companion object {
        val ordered: List<PracticeRecordSubjectFilter> = listOf(Chinese, English, Math)

        /**
         * A null id matches no entry, so it returns null.
         */
        fun fromSubjectId(subjectId: Int?): PracticeRecordSubjectFilter? {
            return ordered.firstOrNull { it.subjectId == subjectId }
        }

        fun fromSubjectName(subjectName: String): PracticeRecordSubjectFilter? {
            val normalizedName = subjectName.trim()
            return ordered.firstOrNull { it.label == normalizedName }
        }

        /**
         * The result follows the order of ordered and drops unknown and duplicate ids, so [2, 9,
         * 2] gives [2]; an empty result becomes [1, 3, 2].
         */
        fun sanitize(subjects: List<Int>): List<Int> {
            val sanitized = ordered.map { it.subjectId }.filter { it in subjects }
            return sanitized.ifEmpty { ordered.map { it.subjectId } }
        }
    }
}
