/*
 * Immutable holder for the string fields of one WXPAY payment request.
 */
package com.drarevik.payment.model

data class WxPayParams(
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timeStamp: String,
    val sign: String
)
