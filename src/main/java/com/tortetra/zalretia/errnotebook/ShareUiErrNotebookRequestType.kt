/*
 * Four request kinds, used as the type field of ShareUiErrNotebookRequest.
 */
package com.tortetra.zalretia.errnotebook

enum class ShareUiErrNotebookRequestType {
    TextbookOptions,
    CalendarDates,
    DailyMistakes,
    LessonDistribution
}
