package com.drarevik.payment.recovery

/**
 * Keeps one pending order per user through the given key-value reader and writer.
 */
class PendingPaymentStore(
    private val read: (String) -> String?,
    private val write: (String, String?) -> Boolean
) {
    private fun key(owner: String) = "pending_order_$owner"

    /** Remembers the order as the owner's pending one; a blank owner or order is not stored. */
    fun save(owner: String, order: String): Boolean {
        if (owner.isBlank() || order.isBlank()) return false
        return write(key(owner), order)
    }

    fun pendingOrder(owner: String): String? =
        if (owner.isBlank()) null else read(key(owner))?.takeIf { it.isNotBlank() }

    fun isPending(owner: String, order: String): Boolean = pendingOrder(owner) == order

    /** Removes the entry only while it still names this order. */
    fun clear(owner: String, order: String): Boolean {
        if (!isPending(owner, order)) return false
        return write(key(owner), null)
    }
}
