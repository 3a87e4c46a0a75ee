package com.tortetra.biz.user.vip.orders

import com.tortetra.base.model.BaseBean

/**
 * 售后订单列表数据。
 */
data class RefundOrderListData(
    val list: List<RefundOrderItem>? = null
) : BaseBean()
