/*
 * Holds an integer correct rate with textbook and unit strings, as a BaseBean.
 */
package com.tortetra.biz.user.ui.userinfo.vm

import com.tortetra.base.model.BaseBean

data class SubjectCheckInfo(
    val correctRate: Int,
    val textbook: String,
    val unit: String
) : BaseBean()
