/*
 * Holds one item of a practice record's detail, with its question, answer, speech and
 * grammar-point fields, in a form kotlinx.serialization can encode and decode.
 */
package com.tortetra.zalretia.record.detail

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding treats each key as optional and a missing key gives
 * null instead of a missing-field error.
 */
@Serializable
data class PracticeRecordDetailSessionItem(
    val pid: String? = null,
    val qid: String? = null,
    val ptype: Int? = null,
    val target: String? = null,
    val answers: List<String>? = null,
    val content: String? = null,
    val translation: String? = null,
    val explanation: String? = null,
    val subType: String? = null,
    val speechKey: String? = null,
    val speechUrl: String? = null,
    val pinyin: String? = null,

    val grammarPointId: String? = null,
    val grammarPointName: String? = null,
)
