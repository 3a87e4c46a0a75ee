/*
 * Names the seven kinds of data a ShareUiHighRateErrAndWeakRequest can ask for.
 */
package com.tortetra.zalretia.highrateerrandweak

enum class ShareUiHighRateErrAndWeakRequestType {
    TextbookOptions,
    CalendarDates,
    CurrentWeakPlan,
    DailyMistakes,
    MasteryWeakList,
    LessonDistribution,
    TopKnowledgePoints,
}
