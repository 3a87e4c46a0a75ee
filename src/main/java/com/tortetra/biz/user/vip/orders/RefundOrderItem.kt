package com.tortetra.biz.user.vip.orders

import com.tortetra.base.model.BaseBean

/**
 * 售后订单项。
 */
data class RefundOrderItem(
    val orderId: String = "",
    val packageType: String = "",
    val refundStatusText: String = "",
    val purchaseDuration: String = "",
    val payTypeText: String = "",
    val paidAmountText: String = "",
    val refundAmountText: String = "",
    val refundTime: String = ""
) : BaseBean()
