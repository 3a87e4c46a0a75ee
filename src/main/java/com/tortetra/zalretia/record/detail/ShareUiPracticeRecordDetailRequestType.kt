/*
 * Kinds of record detail request; Detail is the only one.
 */
package com.tortetra.zalretia.record.detail

enum class ShareUiPracticeRecordDetailRequestType {
    Detail,
}
