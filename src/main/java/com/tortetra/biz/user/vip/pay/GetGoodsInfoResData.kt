/*
 * Response data holding the goods offered, split into a single list and a family list.
 */
package com.tortetra.biz.user.vip.pay

import com.tortetra.base.model.BaseBean

data class GetGoodsInfoResData(
    val single: List<GoodsInfo>,
    val family: List<GoodsInfo>,
) : BaseBean()
