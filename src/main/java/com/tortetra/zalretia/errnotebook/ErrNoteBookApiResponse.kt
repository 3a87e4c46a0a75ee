/*
 * Generic API reply envelope for kotlinx.serialization; fields default to null when their JSON
 * keys are missing.
 */
package com.tortetra.zalretia.errnotebook

import kotlinx.serialization.Serializable

@Serializable
data class ErrNoteBookApiResponse<T>(
    val success: Boolean? = null,
    val code: Int? = null,
    val msg: String? = null,
    val data: T? = null
)
