/*
 * Helper functions that turn high-rate-error and weak-point UI values into plan types, notebook
 * categories, plan subtypes and request parameter maps. Each builder reads the same request plus a
 * kid id. The builders differ only in which keys they add.
 */
package com.drarevik.pratices.ui.tools.errhighrate

import com.tortetra.base.model.CategoryType
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory
import com.tortetra.zalretia.highrateerrandweak.ShareUiHighRateErrAndWeakEvent
import com.tortetra.zalretia.highrateerrandweak.ShareUiHighRateErrAndWeakFilterTab
import com.tortetra.zalretia.highrateerrandweak.ShareUiHighRateErrAndWeakRequest
import com.tortetra.zalretia.plancreate.ShareUiPlanCreatePlanType

internal fun filterTabToPlanType(
    tab: ShareUiHighRateErrAndWeakFilterTab
): ShareUiPlanCreatePlanType = when (tab) {
    ShareUiHighRateErrAndWeakFilterTab.HighRateErr -> ShareUiPlanCreatePlanType.HighRateErr
    ShareUiHighRateErrAndWeakFilterTab.Weak -> ShareUiPlanCreatePlanType.Weak
}

/**
 * Categories other than math, Chinese and English fall back to the math notebook.
 */
internal fun categoryToNotebookCategory(category: CategoryType): ShareUiErrNotebookCategory = when (category) {
    CategoryType.MATH -> ShareUiErrNotebookCategory.Math
    CategoryType.CHINESE -> ShareUiErrNotebookCategory.Chinese
    CategoryType.ENGLISH -> ShareUiErrNotebookCategory.English
    else -> ShareUiErrNotebookCategory.Math
}

/**
 * A positive subtype on the event is used as given. Zero or a negative value falls back to a
 * default per tab. For example, planSubType 0 with the Weak tab returns 2.
 */
internal fun resolvePlanSubType(event: ShareUiHighRateErrAndWeakEvent): Int {
    if (event.planSubType > 0) {
        return event.planSubType
    }
    return when (event.filterTab) {
        ShareUiHighRateErrAndWeakFilterTab.HighRateErr -> 1
        ShareUiHighRateErrAndWeakFilterTab.Weak -> 2
    }
}

/**
 * The fullest parameter set. It adds the filter tab and paging to the range keys, plus the lesson
 * id when present.
 */
internal fun buildPagedRequestParams(
    request: ShareUiHighRateErrAndWeakRequest,
    kidId: String
): Map<String, Any> = buildMap<String, Any> {
    put("subject", request.category.value)
    put("kidId", kidId)
    put("range", request.timeRange.value)
    put("type", request.filterTab.value)
    put("unitId", request.unitId)
    // Paging is fixed at the first page of 10 items. No other page can be requested through this
    // map.
    put("pageNum", 1)
    put("pageSize", 10)
    // A blank textbook id is left out entirely, not sent as an empty value.
    if (request.textbookId.isNotBlank()) {
        put("textbookId", request.textbookId)
    }
    // A lesson id of zero or below counts as absent, so the key is omitted.
    if (request.lessonId > 0) {
        put("lessonId", request.lessonId)
    }
}

/**
 * Same keys as the paged builder, minus the filter tab, paging and lesson id.
 */
internal fun buildRangeRequestParams(
    request: ShareUiHighRateErrAndWeakRequest,
    kidId: String
): Map<String, Any> = buildMap<String, Any> {
    put("subject", request.category.value)
    put("kidId", kidId)
    put("range", request.timeRange.value)
    put("unitId", request.unitId)
    if (request.textbookId.isNotBlank()) {
        put("textbookId", request.textbookId)
    }
}

/**
 * The smallest set: subject, kid id and an optional textbook id, with no range or unit.
 */
internal fun buildBaseRequestParams(
    request: ShareUiHighRateErrAndWeakRequest,
    kidId: String
): Map<String, Any> = buildMap<String, Any> {
    put("subject", request.category.value)
    put("kidId", kidId)
    if (request.textbookId.isNotBlank()) {
        put("textbookId", request.textbookId)
    }
}
