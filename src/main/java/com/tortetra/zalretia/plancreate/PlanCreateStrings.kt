/*
 * Turns plan-creation groups and their options, identified by string ids, into localized display
 * text for Compose UI. The public functions planCreateGroupName, planCreateOptionName,
 * planCreateOptionHint and planCreateTitle branch on the group id or category. They pass the work
 * to private per-group mappers that look up string resources. Unmatched ids fall back to the
 * group's or option's own name or to the raw id, so they still render as text.
 */
package com.tortetra.zalretia.plancreate

import androidx.compose.runtime.Composable
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.*

@Composable
private fun planCreateCategoryLabel(category: ShareUiErrNotebookCategory): String {
    // The when has no else branch, so it compiles only while it covers every
    // ShareUiErrNotebookCategory value; a new category needs a label here.
    return stringResource(
        when (category) {
            ShareUiErrNotebookCategory.Chinese -> Res.string.share_ui_create_plan_subject_chinese
            ShareUiErrNotebookCategory.Math -> Res.string.share_ui_create_plan_subject_math
            ShareUiErrNotebookCategory.English -> Res.string.share_ui_create_plan_subject_english
        }
    )
}

@Composable
fun planCreateGroupName(group: ShareUiPlanCreateGroup, category: ShareUiErrNotebookCategory): String {
    // For "cycle_count" the label depends on category: Math gets the total-practice-count string
    // and every other category gets the cycle-count string. Other ids go through the resource
    // table and fall back to group.name when the table has no entry.
    return when (group.id) {
        "cycle_count" -> stringResource(
            if (category == ShareUiErrNotebookCategory.Math) {
                Res.string.share_ui_create_plan_group_total_practice_count
            } else {
                Res.string.share_ui_create_plan_group_cycle_count
            }
        )
        else -> planCreateGroupNameResource(group.id)?.let { stringResource(it) } ?: group.name
    }
}

/**
 * This function is not composable, so it only picks a resource and leaves stringResource to the
 * caller. It returns null for unknown ids so that the caller can fall back.
 */
private fun planCreateGroupNameResource(groupId: String): StringResource? {
    return when (groupId) {
        "practice_range" -> Res.string.share_ui_create_plan_group_range
        "practice_date" -> Res.string.share_ui_create_plan_group_practice_date
        "knowledge_type" -> Res.string.share_ui_create_plan_group_knowledge_type
        "daily_practice" -> Res.string.share_ui_create_plan_group_daily_practice
        "cycle_count" -> Res.string.share_ui_create_plan_group_cycle_count
        "wrong_count" -> Res.string.share_ui_create_plan_group_wrong_count
        "mistake_time_period" -> Res.string.share_ui_create_plan_group_mistake_period
        "error_rate" -> Res.string.share_ui_create_plan_group_error_rate
        else -> null
    }
}

@Composable
private fun planCreateKnowledgeTypeName(id: String): String? {
    return when (id) {
        "CN_POETRY_GROUP" -> stringResource(Res.string.share_ui_create_plan_cn_poetry)
        "CN_PINYIN_GROUP" -> stringResource(Res.string.share_ui_create_plan_cn_pinyin)
        "CN_BASIC_GROUP" -> stringResource(Res.string.share_ui_create_plan_cn_basic)
        "CN_DICTATION_GROUP" -> stringResource(Res.string.share_ui_create_plan_cn_dictation)
        else -> null
    }
}

@Composable
private fun planCreateMistakeTimePeriodName(id: String): String {
    return when (id) {
        "15" -> stringResource(Res.string.share_ui_create_plan_15_days)
        "30" -> stringResource(Res.string.share_ui_create_plan_30_days)
        "semester" -> stringResource(Res.string.share_ui_create_plan_semester)
        else -> id
    }
}

@Composable
fun planCreateOptionHint(option: ShareUiPlanCreateGroupOption): String {
    val hint = option.hint.orEmpty()
    // Hints of the form "count:N" are shown as a localized count hint; anything else is shown as is.
    val count = hint.substringAfter("count:", "").takeIf { hint.contains("count:") }?.toIntOrNull()
    return if (count != null) {
        stringResource(Res.string.share_ui_create_plan_count_hint, count)
    } else {
        hint
    }
}

@Composable
fun planCreateOptionName(group: ShareUiPlanCreateGroup, option: ShareUiPlanCreateGroupOption): String {
    // Each group id routes to its own mapper. cycle_count and daily_practice parse the option id
    // as an integer and format it into a count string: id "3" gives the cycle-count string with 3,
    // while a non-numeric id shows option.name. Unknown groups show option.name.
    return when (group.id) {
        "knowledge_type" -> planCreateKnowledgeTypeName(option.id) ?: option.name
        "practice_range" -> planCreatePracticeRangeName(option.id)
        "practice_date" -> planCreatePracticeDateName(option.id)
        "wrong_count" -> planCreateWrongCountName(option.id)
        "mistake_time_period" -> planCreateMistakeTimePeriodName(option.id)
        "cycle_count" -> option.id.toIntOrNull()
            ?.let { stringResource(Res.string.share_ui_create_plan_cycle_count, it) }
            ?: option.name
        "daily_practice" -> option.id.toIntOrNull()
            ?.let { stringResource(Res.string.share_ui_create_plan_question_count, it) }
            ?: option.name

        else -> option.name
    }
}

@Composable
private fun planCreatePracticeRangeName(id: String): String {
    return when (id) {
        "HighRateErr" -> stringResource(Res.string.share_ui_create_plan_high_rate_err)
        "Weak" -> stringResource(Res.string.share_ui_create_plan_weak)
        else -> id
    }
}

@Composable
private fun planCreatePracticeDateName(id: String): String {
    // Ids must match exactly, including case, so "Mon" gets no label and is shown unchanged.
    return when (id) {
        "mon" -> stringResource(Res.string.share_ui_create_plan_monday)
        "tue" -> stringResource(Res.string.share_ui_create_plan_tuesday)
        "wed" -> stringResource(Res.string.share_ui_create_plan_wednesday)
        "thu" -> stringResource(Res.string.share_ui_create_plan_thursday)
        "fri" -> stringResource(Res.string.share_ui_create_plan_friday)
        "sat" -> stringResource(Res.string.share_ui_create_plan_saturday)
        "sun" -> stringResource(Res.string.share_ui_create_plan_sunday)
        else -> id
    }
}

/**
 * The category label is substituted into the title format string.
 */
@Composable
fun planCreateTitle(category: ShareUiErrNotebookCategory): String {
    return stringResource(
        Res.string.share_ui_create_plan_title,
        planCreateCategoryLabel(category)
    )
}

@Composable
private fun planCreateWrongCountName(id: String): String {
    // Only the ids "0" through "5" have labels; any other id, such as "6", is shown as the raw
    // text.
    return when (id) {
        "0" -> stringResource(Res.string.share_ui_create_plan_count_all)
        "1" -> stringResource(Res.string.share_ui_create_plan_high_rate_err)
        "2" -> stringResource(Res.string.share_ui_create_plan_4_or_more)
        "3" -> stringResource(Res.string.share_ui_create_plan_3_or_more)
        "4" -> stringResource(Res.string.share_ui_create_plan_2_or_more)
        "5" -> stringResource(Res.string.share_ui_create_plan_1_or_more)
        else -> id
    }
}
