/*
 * Holds one list row: a row type plus an optional, nullable HighRateErrItemBean.
 */
package com.drarevik.pratices.ui.tools.errall

import com.tortetra.base.model.BaseBean
import com.tortetra.base.views.print.HighRateErrItemBean

data class ErrBookAllListBean(val type: ErrBookAllListItemType, val item: HighRateErrItemBean?) : BaseBean()
