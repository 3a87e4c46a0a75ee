package com.tortetra.zalretia.shareui.chinese

import com.tortetra.zalretia.base.views.ChooseItemBean

/** 一道 Mock 练习题：题型编号、题型名称、题干与选项。 */
data class PinYinPractice10xMockCase(
    val questionType: Int,
    val questionTypeName: String,
    val title: String,
    val options: List<ChooseItemBean>
)
