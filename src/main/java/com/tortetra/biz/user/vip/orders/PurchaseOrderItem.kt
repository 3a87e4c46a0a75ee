package com.tortetra.biz.user.vip.orders

import com.tortetra.base.model.BaseBean

/**
 * 购买订单项。
 */
data class PurchaseOrderItem(
    val orderId: String = "",
    val packageType: String = "",
    val payStatusText: String = "",
    val refundText: String? = null,
    val payTypeText: String = "",
    val purchaseDuration: String = "",
    val validPeriod: String = "",
    val payTime: String = "",
    val paidAmountText: String = ""
) : BaseBean()
