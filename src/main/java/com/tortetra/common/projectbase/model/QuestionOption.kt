/*
 * Serializable answer option; its text fields default to empty strings but may still be null.
 */
package com.tortetra.common.projectbase.model

import kotlinx.serialization.Serializable

@Serializable
data class QuestionOption(
    val type: String,
    var text: String? = "",
    val content: String? = "",                  //英文字母题目的选项保存在这里
    val displayText: String? = "",              //英文表情题目的选项保存在这里
)
