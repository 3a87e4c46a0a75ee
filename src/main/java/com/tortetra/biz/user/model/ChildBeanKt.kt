/*
 * Converts between the shared ChildInfo model and ChildBean, copying each field by name in both
 * directions.
 */
package com.tortetra.biz.user.model

import com.tortetra.common.projectbase.model.ChildInfo

fun ChildInfo.toChildBean(): ChildBean {
    return ChildBean(
        kidId = this.kidId,
        nickname = this.nickname ?: "",
        avatarUrl = this.avatarUrl ?: "",
        grade = this.grade,
        gradeText = this.gradeText ?: "",
        sex = this.sex,
        isSelected = this.isSelected,
        vipState = this.vipState,
        vipEndDate = this.vipEndDate,
        vipType = this.vipType,
        provinceCode = this.provinceCode,
        provinceName = this.provinceName,
        cityCode = this.cityCode,
        cityName = this.cityName,
    )
}

/**
 * Every field is passed straight across, with no defaults filled in.
 */
fun ChildBean.toChildInfo(): ChildInfo {
    return ChildInfo(
        kidId = this.kidId,
        nickname = this.nickname,
        avatarUrl = this.avatarUrl,
        grade = this.grade,
        gradeText = this.gradeText,
        sex = this.sex,
        isSelected = this.isSelected,
        vipState = this.vipState,
        vipEndDate = this.vipEndDate,
        vipType = this.vipType,
        provinceCode = this.provinceCode,
        provinceName = this.provinceName,
        cityCode = this.cityCode,
        cityName = this.cityName,
    )
}
