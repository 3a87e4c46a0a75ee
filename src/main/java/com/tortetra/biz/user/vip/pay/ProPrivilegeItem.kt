/*
 * Bean for one privilege entry: a title, a free flag, and a type defaulting to ALL.
 */
package com.tortetra.biz.user.vip.pay

import com.tortetra.base.model.BaseBean

data class ProPrivilegeItem(
    val title: String,
    val free: Boolean,
    val type: ProPrivilegeType = ProPrivilegeType.ALL
) : BaseBean()
