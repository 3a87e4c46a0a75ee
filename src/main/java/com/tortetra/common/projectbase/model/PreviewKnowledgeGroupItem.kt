/*
 * Pairs a nullable code and name, each defaulting to an empty string.
 */
package com.tortetra.common.projectbase.model

data class PreviewKnowledgeGroupItem(
    val kpCode: String? = "",
    val kpName: String? = ""
)
