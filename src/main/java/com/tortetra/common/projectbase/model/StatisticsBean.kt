/*
 * Holds practice statistics as a mutable, serializable record of identifiers, durations,
 * background and pause counts, optional metrics and display kind.
 */
package com.tortetra.common.projectbase.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills absent fields with these values; answerType
 * starts as PracticeAnswerType.TYPE_DEFAULT.
 */
@Serializable
data class StatisticsBean(
    var pid: String = "",
    var qid: String = "",
    var answerType: Int = PracticeAnswerType.TYPE_DEFAULT.type,
    var itemDuration: Long = 0,
    var itemStatus: Int = 0,
    var ptype: Int = 0,
    var wallDuration: Long = 0,
    var bgTimes: Int = 0,
    var bgDuration: Long = 0,
    var pauseTimes: Int = 0,
    var pauseDuration: Long = 0,

    var metrics: StatisticsMetrics? = null,
    /**
     * Display kind of the item that the report submits (see PracticeReportViewModel.resolveDisplayType).
     */
    var itemType: Int = 0
)
