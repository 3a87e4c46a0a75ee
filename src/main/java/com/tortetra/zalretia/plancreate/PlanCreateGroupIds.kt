/*
 * Holds eight string keys naming plan-creation option groups; as compile-time constants they can
 * appear in when branches and annotations.
 */
package com.tortetra.zalretia.plancreate

object PlanCreateGroupIds {
    const val CycleCount = "cycle_count"
    const val DailyPractice = "daily_practice"
    const val ErrorRate = "error_rate"
    const val KnowledgeType = "knowledge_type"
    const val MistakeTimePeriod = "mistake_time_period"
    const val PracticeDate = "practice_date"
    const val PracticeRange = "practice_range"
    const val WrongCount = "wrong_count"
}
