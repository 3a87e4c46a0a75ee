/*
 * Data row for one English word item, with its ptype and speech key and URL.
 */
package com.tortetra.zalretia.record.detail

/**
 * The generated equals compares all eight properties, so rows differing only in rawJson are
 * unequal.
 */
data class PracticeRecordDetailEnglishWordItemUi(
    val word: String,
    val translation: String,
    val userAnswer: String,
    val ptype: Int,
    val speechKey: String,
    val speechUrl: String,
    override val status: Int,
    override val rawJson: String,
) : PracticeRecordDetailItemUi
