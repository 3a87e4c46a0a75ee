/*
 * Serializable request payload naming a kid, a numeric subject and a session.
 */
package com.tortetra.zalretia.record.detail

import kotlinx.serialization.Serializable

@Serializable
data class PracticeRecordDetailRequestBody(
    val kidId: String,
    val subject: Int,
    val sessionId: String,
)
