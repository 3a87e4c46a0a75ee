/*
 * Holds one practice record entry as decoded from serialized data.
 */
package com.tortetra.zalretia.record

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so missing keys decode as null without error.
 */
@Serializable
data class PracticeRecordItemResponse(
    val sessionId: String? = null,
    val time: String? = null,
    val subject: Int? = null,
    val subjectName: String? = null,
    val sessionTypeName: String? = null,
    val totalCount: Int? = null,
    val correctCount: Int? = null
)
