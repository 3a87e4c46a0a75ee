/*
 * Holds a response's mistake items as a mutable list, typed as a BaseBean.
 */
package com.drarevik.pratices.ui.todayerr

import com.drarevik.pratices.ui.tools.errbook.backup.MistakeItemBean
import com.tortetra.base.model.BaseBean

data class ErrQuestionResData(
    val mistakeList: MutableList<MistakeItemBean>
):BaseBean()
