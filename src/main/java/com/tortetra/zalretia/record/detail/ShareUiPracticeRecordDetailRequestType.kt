package com.tortetra.zalretia.record.detail

/**
 * Detail is the only request kind defined.
 */
internal enum class ShareUiPracticeRecordDetailRequestType {
    Detail,
}
