/*
 * Pairs a kid id with a list of ChildBean entries, as a BaseBean.
 */
package com.tortetra.biz.user.ui.userinfo.vm

import com.tortetra.base.model.BaseBean
import com.tortetra.biz.user.model.ChildBean

data class AddKidResData(
    val kidId: String,
    val kids: List<ChildBean>
) : BaseBean()
