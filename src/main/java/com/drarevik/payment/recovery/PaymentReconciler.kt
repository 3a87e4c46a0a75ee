/*
 * Clears an owner's pending order only after both query and refresh succeed, rechecking after each
 * suspension that the current owner and its stored pending order are unchanged; any failure or
 * change returns false and leaves the entry in place.
 */
package com.drarevik.payment.recovery

class PaymentReconciler(
    private val store: PendingPaymentStore,
    private val owner: () -> String,
    private val query: suspend (String) -> Boolean,
    private val refresh: suspend () -> Boolean
) {
    suspend fun reconcile(): Boolean {
        // A blank owner is handled like no owner and returns false.
        val currentOwner = owner().takeIf { it.isNotBlank() } ?: return false
        val pending = store.pendingOrder(currentOwner) ?: return false

        if (!query(pending) || !currentOwner.matchesPending(pending)) return false

        if (!refresh() || !currentOwner.matchesPending(pending)) return false

        store.clear(currentOwner, pending)
        return true
    }

    // The owner and its pending entry must not have changed while suspended.
    private fun String.matchesPending(pending: String): Boolean =
        owner() == this && store.pendingOrder(this) == pending
}
