/*
 * Wraps a serializable reply with a success flag, code, message and an optional
 * HighRateMasteryWeakData payload, all nullable.
 */
package com.tortetra.zalretia.highrateerrandweak

import kotlinx.serialization.Serializable

@Serializable
data class HighRateMasteryWeakResponse(
    val success: Boolean? = null,
    val code: Int? = null,
    val msg: String? = null,
    val data: HighRateMasteryWeakData? = null
)
