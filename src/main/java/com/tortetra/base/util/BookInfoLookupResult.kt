/*
 * Pairs a lookup status with optional book details, which default to null, as a BaseBean.
 */
package com.tortetra.base.util

import androidx.compose.runtime.internal.StabilityInferred

import com.tortetra.base.model.BaseBean
import com.tortetra.base.model.BookInfo

@StabilityInferred(parameters = 0)
class BookInfoLookupResult(
    val status: BookInfoLookupStatus,
    val bookInfo: BookInfo? = null
) : BaseBean()
