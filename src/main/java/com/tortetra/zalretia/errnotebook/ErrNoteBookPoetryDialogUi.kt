/*
 * Display text for a poetry dialog: the title, the author line and the poem lines.
 */
package com.tortetra.zalretia.errnotebook

data class ErrNoteBookPoetryDialogUi(
    val title: String,
    val authorLine: String,
    val lines: List<String>,
)
