package com.tortetra.zalretia.plandetail

import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory

// 统一数据模型：计划详情加载请求。
data class ShareUiErrOrWeaksPlanDetailRequest(
    val type: ShareUiErrOrWeaksPlanDetailRequestType,
    val requestId: Long,
    val category: ShareUiErrNotebookCategory,
    val planId: String
)
