/*
 * Kinds of event a record detail event can carry.
 */
package com.tortetra.zalretia.record.detail

enum class ShareUiPracticeRecordDetailEventType {
    Back,
    PlayAudio,
}
