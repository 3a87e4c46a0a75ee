package com.drarevik.pratices.ui.tools.errbook.backup

import com.tortetra.base.model.BaseBean

//错题本详情数据
data class ErrNoteBookMistakeItem(
    val summaryDate: String?,
    val problemContent: String?,
    val problemTag: String?,
    val mistakeCount: Int?,
    val appearCount: Int?,
    val kidAnswer: List<String>?,
    val ocrChar: String?,
    val id: Long?,
    val knowledgeId: Int?,
    val groupId: Int?,
    val groupCode: String?,
    val groupName: String?,
    val subType: String?,
    val knowledgeErrorCount: Int?,
    val isConsecutiveError: Int?,
    val knowledgeAppearCount: Int?,
    val displayText: String?,
    val sessionItem: String?,
    val pindexId: Int?,//本期中的序号
    val pIndexId: Int?,
    val ptype: Int?,
    val pType: Int?,
    val pid: String?,
    val pId: String?,
    val status: Int?,
    val content: String?,//题目内容
    val answers: List<String>?,//正确答案
) : BaseBean()
