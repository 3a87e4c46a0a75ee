package com.tortetra.biz.user.vip.orders

import com.tortetra.base.model.BaseBean

/**
 * 购买订单列表数据。
 */
data class PurchaseOrderListData(
    val list: List<PurchaseOrderItem>? = null
) : BaseBean()
