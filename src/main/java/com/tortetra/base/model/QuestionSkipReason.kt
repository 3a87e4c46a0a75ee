package com.tortetra.base.model

//题目跳过原因实体类
data class QuestionSkipReason(
    val id: Int,
    val reason: String
): BaseBean()
