package com.tortetra.common.projectbase.model

/**
 * Equality and hashCode include the mutable fields such as isSelected, so changing one after
 * insertion breaks lookups in hashed collections.
 */
data class ChildInfo(
    val kidId: String,//孩子编号
    var nickname: String?,//昵称
    var avatarUrl: String?,//头像
    var grade: Int,//年级编号
    var gradeText: String?,//年级名称
    var sex: Int,//性别
    var isSelected: Boolean = false,//是否选中
    var vipState: String? = null,//VIP状态
    var vipEndDate: String? = null,//VIP结束日
    var vipType: Int = VIPType.FAMILY.value,//VIP类型
    var provinceCode: String? = null,//省编号
    var provinceName: String? = null,//省名称
    var cityCode: String? = null,//市编号
    var cityName: String? = null//市名称
)
