/*
 * Captures the textbook and lesson selection, display groups and dropdown options as one value;
 * data-class equality compares all nine fields, and both LinkedHashMap fields iterate in insertion
 * order.
 */
package com.tortetra.zalretia.errnotebook

import java.util.LinkedHashMap

internal data class ErrNotebookSelectionSnapshot(
    val selectedTextbookKey: Int,
    val currentTextbookId: String,
    val selectedLessonKey: Int,
    val selectedDate: String,
    val displayGroups: List<ShareUiErrNotebookDisplayGroup>,
    val textbookOptions: List<ShareUiErrNotebookDropdownOption>,
    val textbookSelectorMap: LinkedHashMap<Int, ErrNoteBookSelectorTextbook>,
    val lessonOptions: List<ShareUiErrNotebookDropdownOption>,
    val lessonDistributionMap: LinkedHashMap<Int, ErrNoteBookLessonDistribution>,
)
