/*
 * Gson type token over Any, so its captured type is Object.
 */
package com.drarevik.pratices.ui.tools.errhighrate

import com.google.gson.reflect.TypeToken

class LessonDistributionTypeToken : TypeToken<Any>()
