package com.tortetra.muhome.ui.home.model

import com.tortetra.base.model.BaseBean

/**
 * 首页数据响应 Bean
 *
 * @property kidId 孩子ID
 */
data class HomeDataBean(
    val kidId: String,
    val card: HomeUserCardBean?,
    val chinese: HomeSubjectInfoBean?,
    val math: HomeSubjectInfoBean?,
    val english: HomeSubjectInfoBean?
) : BaseBean()
