package com.tortetra.base.model

/**
 * The textbookId is the unique key, not nameCode; units may be null.
 */
data class OneBookInfo(
    val name: String, //教材名称
    val nameCode: String, //教材code
    val coverImageUrl: String,
    val textbookId: String, //唯一标识
    val revision: String?, //教材类型
    val grade: Int,  //年级
    val subject: Int, //学科
    val semester: Int,  //学期
    val units: List<OneBookChapter>?  //当前目录
) : BaseBean()
