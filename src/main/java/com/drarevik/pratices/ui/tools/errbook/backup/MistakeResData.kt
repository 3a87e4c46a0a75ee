/*
 * Holds one page of MistakeGroupBean groups with its page number and hasNext flag.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import com.tortetra.base.model.BaseBean

data class MistakeResData(
    val page: Int,
    val hasNext: Boolean,
    val items: List<MistakeGroupBean>?
) : BaseBean()
