package com.drarevik.pratices.ui.practice.chinese

import com.tortetra.base.model.BaseBean

/**
 * 筆畫與部首練習的作答結果
 *
 */
data class CnStrokeRadicalPracticeResult(
    val char: String? = "",
    val type: String? = "", // 題型
    val isCorrect: Boolean? = false,
    val questionIndex: Int? = -1, // 題目的index
    val totalQuestions: Int? = -1, // 總的題目數量
    val userDrawnStrokeIndices:List<Int>? = emptyList()
): BaseBean()
