package com.drarevik.pratices.ui.tools.errbook.backup

import com.google.gson.reflect.TypeToken

/**
 * 月度日历数据的 Gson 类型
 */
class MonthDataTypeToken : TypeToken<ErrNoteBookCalendarResData>()
