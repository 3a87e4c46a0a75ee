package com.tortetra.base.util

import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.model.QuestionResData

/**
 * 每日习题数据类型占位类
 */
class DailyQuestionListTypeToken : TypeToken<QuestionResData>()
