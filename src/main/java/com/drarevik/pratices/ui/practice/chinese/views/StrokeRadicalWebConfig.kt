/*
 * Builds the address of the stroke and radical practice page for one question.
 */
package com.drarevik.pratices.ui.practice.chinese.views

import com.drarevik.pratices.ui.practice.resolveQuestionId
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.network.constant.NetWorkConstant

// 构建 H5 加载地址：
// 参数含义：q=题目ID的哈希值，apiBase=接口域名
fun buildStrokeRadicalUrl(question: QuestionBean): String {
    val questionId = question.resolveQuestionId()
    // Host and path are fixed, so only the two query values differ between questions.
    return "http://localhost/assets/html/strokeRadicalPractice/index.html" +
        "?q=${questionId.hashCode()}" +
        "&apiBase=${NetWorkConstant.baseUrl}"
}
