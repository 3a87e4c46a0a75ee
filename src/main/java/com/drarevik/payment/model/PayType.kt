/*
 * Two payment channels a payment can use: WXPAY and ALIPAY.
 */
package com.drarevik.payment.model

enum class PayType {
    WXPAY,
    ALIPAY
}
