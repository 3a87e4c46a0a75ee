/*
 * The kinds of event that ShareUiPracticeRecordListEvent carries.
 */
package com.tortetra.zalretia.record

enum class ShareUiPracticeRecordListEventType {
    Back,
    SessionClick,
}
