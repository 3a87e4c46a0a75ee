package com.tortetra.zalretia.errnotebook

/**
 * Equality includes rawJson, so identical words from different records compare unequal.
 */
data class EnglishWordDisplayItem(
    val word: String,  // 要显示的单词
    val translation: String,// 要显示的翻译
    val kidAnswer: String = "", // 孩子写的答案
    val mistakeCount: Int,  // 需要展示的次数
    val tag: String = "", // 标签
    val rawJson: String  // 用来储存原始数据
) : ErrNotebookDisplayItem
