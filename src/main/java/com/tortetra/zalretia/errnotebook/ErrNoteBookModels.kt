/*
 * Date helpers for moving between months and labelling them, plus cleanup of English textbook
 * names and problem tags. The month helpers first reset a date to day one, so adding or
 * subtracting a month never lands on a missing day such as 31 February. The date parser checks the
 * text's shape with a regex before it checks that the date exists, so each kind of failure gets
 * its own message.
 */
package com.tortetra.zalretia.errnotebook

import com.tortetra.zalretia.errnotebook.internal.currentLocalDate
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlin.text.Regex
import kotlin.text.RegexOption

const val POETRY_AUTHOR_TYPE = 121
const val POETRY_SENTENCE_TYPE = 122

val MinCalendarMonth: LocalDate = LocalDate(2025, 1, 1)

fun parseErrNotebookTodayDate(value: String): LocalDate {
    // An input such as 2025-1-5 fails here with the format message; LocalDate.parse then rejects
    // well-formed but impossible dates such as 2025-02-30.
    if (!Regex("""\d{4}-\d{2}-\d{2}""").matches(value)) {
        throw IllegalArgumentException("todayDate must use the yyyy-MM-dd format.")
    }
    return try {
        LocalDate.parse(value)
    } catch (cause: IllegalArgumentException) {
        throw IllegalArgumentException("todayDate must be a valid yyyy-MM-dd date.", cause)
    }
}

fun todayDate(): LocalDate {
    return currentLocalDate()
}

fun firstDayOfMonth(date: LocalDate): LocalDate {
    return LocalDate(date.year, date.monthNumber, 1)
}

fun nextMonth(date: LocalDate): LocalDate {
    return firstDayOfMonth(date).plus(DatePeriod(months = 1))
}

fun previousMonth(date: LocalDate): LocalDate {
    return firstDayOfMonth(date).minus(DatePeriod(months = 1))
}

fun monthLabelOf(date: LocalDate): String {
    // For 2025-03-15 this gives 2025年3月, with the month not zero-padded.
    return "${date.year}年${date.monthNumber}月"
}

// Strips a leading "null" placeholder (optionally followed by 上/下) and surrounding parentheses.
fun normalizeEnglishTextbookName(textbookName: String?): String {
    return (textbookName ?: "")
        .replace(Regex("""^null(?:上|下)?\s*""", RegexOption.IGNORE_CASE), "")
        .trim()
        .removeSurrounding("(", ")")
        .trim()
}

fun normalizeEnglishProblemTag(problemTag: String?): String {
    return (problemTag ?: "")
        .replace(Regex("""^null(?:上|下)?\s*""", RegexOption.IGNORE_CASE), "")
        .trim()
}
