/*
 * Pairs a selection snapshot with a mutable set of request ids; the dispatching flag starts true.
 */
package com.tortetra.zalretia.errnotebook

internal data class ErrNotebookPendingSelectionChange(
    val snapshot: ErrNotebookSelectionSnapshot,
    val requestIds: MutableSet<Long>,
    var isDispatchingRequests: Boolean = true,
)
