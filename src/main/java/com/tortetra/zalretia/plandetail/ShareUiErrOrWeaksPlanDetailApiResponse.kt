package com.tortetra.zalretia.plandetail

import kotlinx.serialization.Serializable

/**
 * 共享 UI 模块错题/弱项巩固计划任务详情 API 返回结构。
 *
 * 该结构描述服务端原始返回，字段允许为空。
 */
@Serializable
data class ShareUiErrOrWeaksPlanDetailApiResponse(
    /** 是否成功 */
    val success: Boolean? = null,
    /** 状态码 */
    val code: Int? = null,
    /** 提示文案 */
    val msg: String? = null,
    /** 计划任务详情 */
    val data: ShareUiErrOrWeaksPlanDetailResponse? = null
)
