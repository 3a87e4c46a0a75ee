package com.drarevik.pratices.ui.practice.chinese

import com.google.gson.reflect.TypeToken

/** GSON type token marker for chinese stroke practice result payload. */
class WebviewResultTypeToken : TypeToken<CnStrokeRadicalPracticeResult>()
