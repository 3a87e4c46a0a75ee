/*
 * Groups titled question rows into a single ErrNotebookDisplayItem, so a section can go wherever
 * that type is expected.
 */
package com.tortetra.zalretia.errnotebook

data class MathSectionDisplayItem(
    val sectionTitle: String,
    val rows: List<MathQuestionRowDisplayItem>,
) : ErrNotebookDisplayItem
