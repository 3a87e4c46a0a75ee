/*
 * Flags for showing the Alipay and WeChat payment options; both default to false.
 */
package com.tortetra.biz.user.vip.pay

import com.tortetra.base.model.BaseBean

data class PayMethodsResData(
    val alipayShow: Boolean = false,
    val wechatShow: Boolean = false

) : BaseBean()
