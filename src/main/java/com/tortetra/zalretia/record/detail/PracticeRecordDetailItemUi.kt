/*
 * Sealed base for record detail items; each implementation, such as the generic item, supplies a
 * status code and raw JSON.
 */
package com.tortetra.zalretia.record.detail

sealed interface PracticeRecordDetailItemUi {
    val status: Int
    val rawJson: String
}
