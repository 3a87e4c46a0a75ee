package com.drarevik.pratices.ui.tools.errbook.backup

import com.tortetra.base.model.BaseBean

/**
 * 日历绑定数据
 */
data class ErrNoteBookCalendarListData(val key: String = "calendar") : BaseBean()
