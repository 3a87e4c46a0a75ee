package com.drarevik.pratices.ui.tools.errbook.backup

import com.tortetra.base.model.BaseBean

/**
 * ErrNoteBook 知识点分组数据实体
 */
data class ErrNoteBookKnowledgeGroup(
    val groupId: Int?, // 知识点组别id
    val groupCode: String?, // 知识点编码
    val groupName: String?, // 知识点名称
    val mistakeCount: Int?, // 错题数量
    val mistakes: List<ErrNoteBookMistakeItem>?, // 错题列表
    val subGroups: List<ErrNoteBookSubGroup>? // 子知识点分组
) : BaseBean()
