/*
 * The kinds of practice record list request, where SessionLog is the only one.
 */
package com.tortetra.zalretia.record

enum class ShareUiPracticeRecordListRequestType {
    SessionLog,
}
