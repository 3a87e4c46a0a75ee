/*
 * Waits 100 ms, then sets englishRemark to the current unit summary, or to an empty string when
 * that is null.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import kotlinx.coroutines.delay

internal suspend fun EditProgressVM.updateEnglishSummary(english: TextbookProgressBean) {
    delay(100)
    englishRemark.value = english.currentUnitSummary ?: ""
}
