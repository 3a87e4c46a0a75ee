/*
 * Four modes that tag a practice record list load request.
 */
package com.tortetra.zalretia.record

internal enum class PracticeRecordRequestMode {
    Initial,
    Refresh,
    Filter,
    LoadMore,
}
