package com.drarevik.pratices.ui.tools.errbook.backup

import com.google.gson.reflect.TypeToken

// Gson type token for a list of lesson distributions
class LessonDistributionListToken : TypeToken<List<ErrNoteBookLessonDistribution>>()
