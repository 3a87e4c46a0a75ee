/*
 * Holds one child's identity, grade, sex, VIP state and province and city; only nickname and
 * isSelected can change after construction.
 */
package com.tortetra.biz.user.model

import com.tortetra.base.model.BaseBean
import com.tortetra.common.projectbase.model.VIPType

data class ChildBean(
    val kidId: String,
    var nickname: String,
    val avatarUrl: String,
    val grade: Int,
    val gradeText: String,
    val sex: Int,
    var isSelected: Boolean = false,
    val vipState: String? = null,
    val vipEndDate: String? = null,
    val vipType: Int = VIPType.FAMILY.value,
    //省ID
    val provinceCode: String? = null,
    //省名
    val provinceName: String? = null,
    //市ID
    val cityCode: String? = null,
    //市名
    val cityName: String? = null,
) : BaseBean()
