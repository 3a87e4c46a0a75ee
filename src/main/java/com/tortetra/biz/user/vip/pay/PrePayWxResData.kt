/*
 * Bean pairing an order id with an optional PrePayWxData result and wxFreeResult string.
 */
package com.tortetra.biz.user.vip.pay

import com.tortetra.base.model.BaseBean

data class PrePayWxResData(
    val orderId: String?,
    val result: PrePayWxData?,
    val wxFreeResult: String?
) : BaseBean()
