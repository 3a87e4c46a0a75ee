/*
 * Serializable metrics variant with serial name "cn", carrying an optional expected duration that
 * defaults to null.
 */
package com.tortetra.common.projectbase.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("cn")
data class StatisticsCnMetrics(
    var expectDuration: Long? = null
) : StatisticsMetrics()
