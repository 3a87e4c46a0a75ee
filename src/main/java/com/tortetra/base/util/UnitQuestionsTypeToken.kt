/*
 * Gson type token that captures QuestionResData for generic deserialization.
 */
package com.tortetra.base.util

import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.model.QuestionResData

class UnitQuestionsTypeToken : TypeToken<QuestionResData>()
