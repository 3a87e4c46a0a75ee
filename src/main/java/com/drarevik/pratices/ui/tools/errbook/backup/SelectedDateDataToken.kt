package com.drarevik.pratices.ui.tools.errbook.backup

import com.google.gson.reflect.TypeToken

// Gson type token for the selected date data
class SelectedDateDataToken : TypeToken<ErrNoteBookTodayResData>()
