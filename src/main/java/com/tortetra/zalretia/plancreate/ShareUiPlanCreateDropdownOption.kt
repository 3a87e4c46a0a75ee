package com.tortetra.zalretia.plancreate

/** 下拉候选项 */
data class ShareUiPlanCreateDropdownOption(
    val key: Int,
    val label: String,
    val textbookId: String = "",
)
