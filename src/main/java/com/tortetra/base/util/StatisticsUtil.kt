/*
 * Maps a numeric category code to a new metrics object for English, Chinese or math by comparing
 * it with each CategoryType value. Any other code yields null, which callers must handle.
 */
package com.tortetra.base.util

import com.tortetra.base.model.CategoryType
import com.tortetra.common.projectbase.model.StatisticsCnMetrics
import com.tortetra.common.projectbase.model.StatisticsEngMetrics
import com.tortetra.common.projectbase.model.StatisticsMathMetrics
import com.tortetra.common.projectbase.model.StatisticsMetrics

object StatisticsUtil {
    fun createMetrics(type: Int): StatisticsMetrics? {
        val result = if (type == CategoryType.ENGLISH.value) {
            StatisticsEngMetrics()
        } else if (type == CategoryType.CHINESE.value) {
            StatisticsCnMetrics()
        } else if (type == CategoryType.MATH.value) {
            StatisticsMathMetrics()
        }else{
            null
        }
        return result
    }
}
