/*
 * Lists the kinds of plan detail load request; only Detail exists.
 */
package com.tortetra.zalretia.plandetail

// 统一数据模型：计划详情请求类型。
enum class ShareUiErrOrWeaksPlanDetailRequestType {
    Detail
}
