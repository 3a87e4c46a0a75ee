/*
 * Groups textbook progress for Chinese, math and English, and any of the three subjects may be
 * null.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import com.tortetra.base.model.BaseBean

data class TextbookProgressData(
    val chinese: TextbookProgressBean?,
    val math: TextbookProgressBean?,
    val english: TextbookProgressBean?
) : BaseBean()
