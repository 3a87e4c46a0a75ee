package com.drarevik.pratices.ui.tools.errbook.backup

import com.tortetra.base.model.BaseBean

/**
 * ErrNoteBook 课本课程分布数据实体
 */
data class ErrNoteBookLessonDistribution(
    val textbookId: String?, // 课本id
    val textbookName: String?, // 课本名称
    val unitId: Int?, // 单元id
    val lessonId: Int?, // 课时id
    val courseName: String?, // 课程名称
    val count: Int? // 错题数
) : BaseBean()
