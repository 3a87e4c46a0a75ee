/*
 * Carries one page of results: the page number, whether more pages follow, a nullable item list,
 * and a count.
 */
package com.drarevik.pratices.ui.tools.errall

import com.tortetra.base.model.BaseBean
import com.tortetra.base.views.print.HighRateErrItemBean

data class ErrBookAllResData(val page: Int,
                             val hasNext: Boolean,
                             val items: List<HighRateErrItemBean>?,
                             val count: Int) : BaseBean()
