/*
 * Event from the record detail UI; only type is required.
 */
package com.tortetra.zalretia.record.detail

data class ShareUiPracticeRecordDetailEvent(
    val type: ShareUiPracticeRecordDetailEventType,
    val speechKey: String = "",
    val speechUrl: String = "",
    val itemJson: String = "",
)
