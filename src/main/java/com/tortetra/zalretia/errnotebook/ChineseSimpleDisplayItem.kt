/*
 * Holds one error entry as a title, optional subtitle and tag, plus raw JSON.
 */
package com.tortetra.zalretia.errnotebook

data class ChineseSimpleDisplayItem(
    val title: String,
    val subtitle: String = "",
    val tag: String = "",
    val rawJson: String,
) : ErrNotebookDisplayItem
