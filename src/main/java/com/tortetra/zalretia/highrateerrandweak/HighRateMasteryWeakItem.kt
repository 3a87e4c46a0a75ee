/*
 * Holds one weak-area entry whose three text fields are nullable and default to null when a key is
 * absent.
 */
package com.tortetra.zalretia.highrateerrandweak

import kotlinx.serialization.Serializable

@Serializable
data class HighRateMasteryWeakItem(
    val content: String? = null, // JSON key "content"
    val description: String? = null,
    val sampleQuestion: String? = null
)
