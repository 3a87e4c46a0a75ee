/*
 * A practice record list event, which can carry a session id and a subject.
 */
package com.tortetra.zalretia.record

data class ShareUiPracticeRecordListEvent(
    val type: ShareUiPracticeRecordListEventType,
    val sessionId: String = "",
    val subject: Int? = null,
)
