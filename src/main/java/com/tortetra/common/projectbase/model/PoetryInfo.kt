/*
 * Serializable metadata whose nullable text fields default to empty strings when omitted.
 */
package com.tortetra.common.projectbase.model

import kotlinx.serialization.Serializable

@Serializable
data class PoetryInfo(
    val title: String? = "",
    val author: String? = "",
    val dynasty: String? = ""
)
