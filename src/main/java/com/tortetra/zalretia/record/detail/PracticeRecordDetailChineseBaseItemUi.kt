/*
 * UI model for one Chinese base item; status and rawJson fulfil the shared
 * PracticeRecordDetailItemUi interface.
 */
package com.tortetra.zalretia.record.detail

data class PracticeRecordDetailChineseBaseItemUi(
    val title: String,
    val problemTag: String,
    val typeLabel: String,
    override val status: Int,
    override val rawJson: String,
) : PracticeRecordDetailItemUi
