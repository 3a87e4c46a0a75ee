/*
 * Immutable event record pairing a ShareUiErrNotebookEventType with optional payload; every
 * payload field defaults to an empty string, zero or null when omitted.
 */
package com.tortetra.zalretia.errnotebook

data class ShareUiErrNotebookEvent(
    val type: ShareUiErrNotebookEventType,
    val date: String = "",
    val title: String = "",
    val content: String = "",
    val itemJson: String = "",
    val category: ShareUiErrNotebookCategory? = null,
    val textbookId: String = "",
    val textbookName: String = "",
    val lessonId: Int = 0,
    val unitId: Int = 0,
    val courseName: String = ""
)
