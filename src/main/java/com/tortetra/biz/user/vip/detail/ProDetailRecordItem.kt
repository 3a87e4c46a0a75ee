/*
 * One grant record whose text fields all default to empty strings rather than null.
 */
package com.tortetra.biz.user.vip.detail

import com.tortetra.base.model.BaseBean

data class ProDetailRecordItem(
    val packageType: String = "",
    val grantDaysText: String = "",
    val openTime: String = "",
    val openSource: String = "",
    val grantDetail: String = "",
): BaseBean()
