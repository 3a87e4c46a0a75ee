/*
 * Bundles a typed, titled group of items with a count; hint and rawJson default to empty.
 */
package com.tortetra.zalretia.errnotebook

data class ShareUiErrNotebookDisplayGroup(
    val type: ShareUiErrNotebookDisplayGroupType,
    val title: String,
    val count: Int,
    val hint: String = "",
    val items: List<ErrNotebookDisplayItem>,
    val rawJson: String = ""
)
