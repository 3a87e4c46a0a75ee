package com.drarevik.payment.recovery

/**
 * The order a user has paid for but not yet seen confirmed, one per owner, kept through the given
 * read/write functions (write(key, null) removes the key and returns whether it was stored).
 */
class PendingPaymentStore(
    private val read: (String) -> String?,
    private val write: (String, String?) -> Boolean
) {
    private fun key(owner: String) = "pending_order_$owner"

    fun save(owner: String, order: String): Boolean = write(key(owner), order)

    fun pendingOrder(owner: String): String? = read(key(owner))?.takeIf { it.isNotBlank() }

    fun isPending(owner: String, order: String): Boolean = pendingOrder(owner) == order

    /**
     * Removes the entry only while it still holds this order, so a newer order is kept.
     */
    fun clear(owner: String, order: String): Boolean = isPending(owner, order) && write(key(owner), null)
}
