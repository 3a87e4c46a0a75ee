/*
 * Serializable reply envelope whose fields are all optional and default to null.
 */
package com.tortetra.zalretia.base

import kotlinx.serialization.Serializable

@Serializable
internal data class ShareUiActionOnlyEnvelope(
    val success: Boolean? = null,
    val code: Int? = null,
    val msg: String? = null,
)
