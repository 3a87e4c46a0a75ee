/*
 * Describes a dropdown entry by integer key and label; textbookId defaults to empty.
 */
package com.tortetra.zalretia.errnotebook

data class ShareUiErrNotebookDropdownOption(
    val key: Int,
    val label: String,
    val textbookId: String = ""
)
