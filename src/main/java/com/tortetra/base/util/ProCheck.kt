package com.tortetra.base.util

/**
 * Runs the action when the given kid has VIP; otherwise opens the pay page, as runIfVip does.
 */
fun checkPro(kidId: String, onVipAction: () -> Unit) = runIfVip(kidId, onVipAction)
