/*
 * Serializable "eng" metrics variant holding a replay count, an opSerials string and an optional
 * keyboard mode.
 */
package com.tortetra.common.projectbase.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("eng")
data class StatisticsEngMetrics(
    var replayTimes: Int = 0,
    var opSerials: String = "",
    var kbdMode:Int? = null
) : StatisticsMetrics()
