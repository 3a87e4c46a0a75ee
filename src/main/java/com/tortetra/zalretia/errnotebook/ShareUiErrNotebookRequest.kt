/*
 * Request record with required type, requestId and category; the date, year, month, textbook,
 * lesson and unit fields default to empty or zero.
 */
package com.tortetra.zalretia.errnotebook

data class ShareUiErrNotebookRequest(
    val type: ShareUiErrNotebookRequestType,
    val requestId: Long,
    val category: ShareUiErrNotebookCategory,
    val date: String = "",
    val year: Int = 0,
    val month: Int = 0,
    val textbookId: String = "",
    val lessonId: Int = 0,
    val unitId: Int = 0
)
