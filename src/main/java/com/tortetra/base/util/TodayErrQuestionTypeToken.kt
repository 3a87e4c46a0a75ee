/*
 * Gson type token capturing QuestionResData for typed deserialization.
 */
package com.tortetra.base.util

import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.model.QuestionResData

class TodayErrQuestionTypeToken : TypeToken<QuestionResData>()
