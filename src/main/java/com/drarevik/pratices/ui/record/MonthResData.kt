/*
 * Carries a month's practised dates as strings; the list may be null.
 */
package com.drarevik.pratices.ui.record

import com.tortetra.base.model.BaseBean

data class MonthResData(
    val practisedDates : List<String>?
):BaseBean()
