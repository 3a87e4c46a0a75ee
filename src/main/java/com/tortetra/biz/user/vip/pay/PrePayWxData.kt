/*
 * Data bean holding prepay fields (ids, package value, nonce, signature, timestamp); only prepayId
 * is non-null.
 */
package com.tortetra.biz.user.vip.pay

import com.tortetra.base.model.BaseBean

data class PrePayWxData(
    val appId: String?,
    val partnerId: String?,
    val prepayId: String,
    val packageValue: String?,
    val nonceStr: String?,
    val sign: String?,
    val timeStamp: String?
) : BaseBean()
