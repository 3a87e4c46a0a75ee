/*
 * Data row for a poetry item, keeping its title, authorLine, ordered lines and tag beside status
 * and rawJson.
 */
package com.tortetra.zalretia.record.detail

data class PracticeRecordDetailChinesePoetryItemUi(
    val title: String,
    val authorLine: String,
    val lines: List<String>,
    val tag: String,
    override val status: Int,
    override val rawJson: String,
) : PracticeRecordDetailItemUi
