/*
 * Data row pairing a problem's content with its answers and kidAnswers lists, plus the inherited
 * status and rawJson.
 */
package com.tortetra.zalretia.record.detail

data class PracticeRecordDetailChinesePinYinItemUi(
    val problemContent: String,
    val answers: List<String>,
    val kidAnswers: List<String>,
    override val status: Int,
    override val rawJson: String,
) : PracticeRecordDetailItemUi
