/*
 * Carries practice record statistics and practised date strings; every field may be null.
 */
package com.drarevik.pratices.ui.record

import com.tortetra.base.model.BaseBean

data class RecordResData(
    val mathCorrectRate: Int?,
    val chineseCharCount: Int?,
    val englishWordCount: Int?,
    val continueDays: Int?,
    val practisedDates: List<String>?
) : BaseBean() {
}
