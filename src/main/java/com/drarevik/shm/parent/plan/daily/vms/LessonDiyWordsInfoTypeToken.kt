/*
 * Gson type token for reading JSON into LessonDiyWordsInfo objects.
 */
package com.drarevik.shm.parent.plan.daily.vms

import com.google.gson.reflect.TypeToken

class LessonDiyWordsInfoTypeToken : TypeToken<LessonDiyWordsInfo>()
