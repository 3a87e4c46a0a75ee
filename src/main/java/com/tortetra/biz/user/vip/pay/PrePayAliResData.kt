/*
 * Reply data with a nullable orderId and a non-null result string, extending BaseBean.
 */
package com.tortetra.biz.user.vip.pay

import com.tortetra.base.model.BaseBean

data class PrePayAliResData(val orderId: String?, val result: String): BaseBean()
