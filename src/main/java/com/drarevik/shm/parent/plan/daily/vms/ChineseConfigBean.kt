/*
 * Holds Chinese practice settings as nullable fields on a BaseBean; each defaults to dictation
 * mode 1 or true, so a no-argument instance turns every option on.
 */
package com.drarevik.shm.parent.plan.daily.vms

import com.tortetra.base.model.BaseBean

data class ChineseConfigBean(
    val dictationMode: Int? = 1,
    val enableStroke: Boolean? = true, // 笔顺
    val enableRadical: Boolean? = true, // 部首
    val enablePinyinStudy: Boolean? = true, // 拼音
    val enablePoetryRecite: Boolean? = true,
    val enablePoetryAuthorSelect: Boolean? = true, // 圈古诗作者
    val enableSchoolPoetry: Boolean? = true, // 校内古诗
) : BaseBean()
