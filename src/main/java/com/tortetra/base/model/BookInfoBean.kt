/*
 * Describes a textbook; only revision is nullable, and grade, subject and semester are integers.
 */
package com.tortetra.base.model

data class BookInfoBean(
    val name: String,
    val nameCode: String,
    val coverImageUrl: String,
    val textbookId: String,
    val revision: String?,
    val grade: Int,
    val subject: Int,
    val semester: Int,
) : BaseBean()
