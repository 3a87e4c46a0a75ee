/*
 * Holds nullable textbook, unit and lesson lists as one BaseBean.
 */
package com.tortetra.base.model

data class GradeBookData(
      val textbook: List<BookInfoBean>?,
      val unit: List<KVBean>?,
      val lesson: List<BookLessonsData>?,
) : BaseBean()
