/*
 * Declares a private Gson type token capturing the QuestionResData type.
 */
package com.tortetra.base.util

import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.model.QuestionResData

private class ErrBookWeakQuestionTypeToken : TypeToken<QuestionResData>()
