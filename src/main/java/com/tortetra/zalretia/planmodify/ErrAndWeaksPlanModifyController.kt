/*
 * Supplies the defaults and conversions for the plan-modify screen: an empty plan brief, the
 * status mapping, the default practice-day and daily-practice groups, two-way mapping between day
 * ids and the numbers 1 to 7, and a comma-joined rendering of int lists. The day-id list and both
 * day mappers use the same seven ids in the same order, so mapping a number from 1 to 7 to its id
 * and back returns that number.
 */
package com.tortetra.zalretia.planmodify

import com.tortetra.zalretia.plancreate.ShareUiPlanCreateBrief
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateGroup
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateGroupOption

internal fun defaultPlanBrief(): ShareUiPlanCreateBrief {
    return ShareUiPlanCreateBrief("", 0, "", 0)
}

internal fun resolvePlanModifyStatus(
    planStatus: Int?,
    fallbackStatus: Int?,
    completedDate: String?,
): ShareUiErrAndWeaksPlanModifyStatus {
    // Inside the known-code branch, the inner else is reached only by 1, so 1 gives Running.
    return when (planStatus) {
        // Known plan status codes map directly; anything else falls back to the completed date or fallback status.
        -2,
        -1,
        0,
        1,
        2,
            -> when (planStatus) {
            -2 -> ShareUiErrAndWeaksPlanModifyStatus.Stopped
            -1 -> ShareUiErrAndWeaksPlanModifyStatus.Pending
            0 -> ShareUiErrAndWeaksPlanModifyStatus.Paused
            2 -> ShareUiErrAndWeaksPlanModifyStatus.Completed
            else -> ShareUiErrAndWeaksPlanModifyStatus.Running
        }

        else -> {
            if (!completedDate.isNullOrBlank() && planStatus == 2) {
                ShareUiErrAndWeaksPlanModifyStatus.Completed
            } else {
                // A null planStatus uses fallbackStatus instead, while a non-null unknown code
                // such as 5 goes to fromValue unchanged.
                ShareUiErrAndWeaksPlanModifyStatus.fromValue(planStatus ?: fallbackStatus)
            }
        }
    }
}

internal val defaultPracticeDayIds = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")

/**
 * One option per day id, with the id used for both of its first two fields and null for the third;
 * the final flag is true here and false in the daily-practice group.
 */
internal fun defaultPracticeDateGroup(): ShareUiPlanCreateGroup {
    return ShareUiPlanCreateGroup(
        "practice_date",
        "practice_date",
        defaultPracticeDayIds.map { dayId ->
            ShareUiPlanCreateGroupOption(dayId, dayId, null)
        },
        true,
    )
}

internal fun defaultDailyPracticeGroup(): ShareUiPlanCreateGroup {
    return ShareUiPlanCreateGroup(
        "daily_practice",
        "daily_practice",
        emptyList(),
        false,
    )
}

/**
 * Any value outside 1 to 7, such as 0 or 8, gives null.
 */
internal fun practiceDayIdFromValue(value: Int): String? {
    return when (value) {
        1 -> "mon"
        2 -> "tue"
        3 -> "wed"
        4 -> "thu"
        5 -> "fri"
        6 -> "sat"
        7 -> "sun"
        else -> null
    }
}

internal fun practiceDayValueFromId(id: String): Int? {
    return when (id) {
        "mon" -> 1
        "tue" -> 2
        "wed" -> 3
        "thu" -> 4
        "fri" -> 5
        "sat" -> 6
        "sun" -> 7
        else -> null
    }
}

/**
 * For listOf(3, 1, 4) this writes [3,1,4], and for an empty list it writes [].
 */
internal fun StringBuilder.appendIntArray(values: List<Int>) {
    append("[")
    values.forEachIndexed { index, value ->
        if (index > 0) {
            append(",")
        }
        append(value)
    }
    append("]")
}
