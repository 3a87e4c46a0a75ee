package com.tortetra.common.projectbase.model

/**
 * One knowledge group of a question preview with its knowledge points.
 */
data class PreviewKnowledgeGroupBean(
    val groupCode: String? = "",
    val groupName: String? = "",
    val description: String? = "",
    val count: Int? = 0,
    val items: MutableList<PreviewKnowledgeGroupItem>? = null
)
