package com.tortetra.zalretia.record.detail

/**
 * Each ShareUiPracticeRecordDetailEvent carries exactly one of these kinds.
 */
internal enum class ShareUiPracticeRecordDetailEventType {
    Back,
    PlayAudio,
}
