/*
 * One purchasable goods item with its identifiers, display texts, buy type and an integer pay
 * price.
 */
package com.tortetra.biz.user.vip.pay

import com.tortetra.base.model.BaseBean

data class GoodsInfo(
    val goodsId: String,
    val goodsName: String,
    val promotionText: String,
    val buyType: Int,
    val payPrice: Int,
    val iapId: String? = null,
    val priceText: String?,
    val originPriceText: String?,
    val perDayPriceText: String?,
    val benefitText: String?
) : BaseBean()
