/*
 * Groups simple rows under one section title as a single error-notebook entry.
 */
package com.tortetra.zalretia.errnotebook

data class ChinesePinyinSectionDisplayItem(
    val sectionTitle: String,
    val rows: List<ChineseSimpleDisplayItem>,
) : ErrNotebookDisplayItem
