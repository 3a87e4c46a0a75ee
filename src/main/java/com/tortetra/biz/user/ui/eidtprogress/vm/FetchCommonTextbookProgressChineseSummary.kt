/*
 * Waits 100 ms, then sets chineseRemark to the current unit summary, or to an empty string when
 * that is null.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import kotlinx.coroutines.delay

internal suspend fun EditProgressVM.updateChineseSummary(chinese: TextbookProgressBean) {
    delay(100)
    chineseRemark.value = chinese.currentUnitSummary ?: ""
}
