/*
 * Serializable "math" metrics variant counting pauses and holding an expected duration, both
 * defaulting to zero.
 */
package com.tortetra.common.projectbase.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("math")
data class StatisticsMathMetrics(
    var pauseTimes: Int = 0,
    var expectDuration: Long = 0
) : StatisticsMetrics()
