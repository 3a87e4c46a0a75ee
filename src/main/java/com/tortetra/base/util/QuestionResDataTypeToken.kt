package com.tortetra.base.util

import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.model.QuestionResData

/** TypeToken for QuestionResData. */
class QuestionResDataTypeToken : TypeToken<QuestionResData>()
