package com.tortetra.zalretia.record.detail

/** 承载汉字与拼音、孩子作答、对错状态 */
data class PracticeRecordDetailChineseDictationItemUi(
    val question: String,
    val pinyinList: List<String>,
    val kidAnswers: List<String>,
    val charStatuses: List<Int>,
    override val status: Int,
    override val rawJson: String,
) : PracticeRecordDetailItemUi
