/*
 * Deserializes the envelope of a lesson distribution reply: a success flag, a code, a message and
 * a list of distributions, each null when absent.
 */
package com.tortetra.zalretia.highrateerrandweak

import com.tortetra.zalretia.errnotebook.ErrNoteBookLessonDistribution
import kotlinx.serialization.Serializable

@Serializable
data class HighRateLessonDistributionResponse(
    val success: Boolean? = null,
    val code: Int? = null,
    val msg: String? = null,
    val data: List<ErrNoteBookLessonDistribution>? = null
)
