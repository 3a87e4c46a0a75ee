package com.drarevik.pratices.ui.practice.chinese.views

import com.tortetra.base.model.BaseBean

/**
 * 构型
 */
data class CnStrokeRadicalPracticeQuestion(
    val char: String,
    val title: String? ="",
    val pinyin: String? = "",
    val jiegou:String? ="",
    val bihua: Int? = 0,
    val type: String,
    val strokeIndex: Int? =-1,
    val bushou: String? = "",
    val zuci: String? = "",
    val shiyi: String? = "",
    val bishun: List<String>? = emptyList(),
    val charData: String? =""
) : BaseBean()
