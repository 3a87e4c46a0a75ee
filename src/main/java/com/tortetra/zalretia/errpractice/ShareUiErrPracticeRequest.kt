/*
 * Bundles the parameters of one mistake-notebook HTTP request; the endpoint path and subject
 * number are not stored but read through the request type and the category.
 */
package com.tortetra.zalretia.errpractice

import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory

/**
 * 错题本相关 HTTP 请求描述。
 */
data class ShareUiErrPracticeRequest(
    val type: ShareUiErrPracticeRequestType,
    val requestId: Long,
    val category: ShareUiErrNotebookCategory,
    val kidId: String,
    val startDate: String,
    val endDate: String,
    val textbookId: String = "",
    val unitId: Int = 0,
    val lessonId: Int = 0,
    val payloadJson: String,
) {
    val path: String get() = type.path
    val subject: Int get() = category.value
    /**
     * Fixed at false for every instance, so it never depends on the constructor arguments.
     */
    val startPractice: Boolean get() = false
}
