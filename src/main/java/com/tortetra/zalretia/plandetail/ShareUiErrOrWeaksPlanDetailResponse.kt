/*
 * Models a plan detail response as one serializable value. It carries the plan's identifiers,
 * dates and settings, option lists, counts and progress figures, display texts, and nested lists
 * of practice stats, focus groups and group ranges, plus a brief type taken from the plan-create
 * package.
 */
package com.tortetra.zalretia.plandetail

import com.tortetra.zalretia.plancreate.ShareUiPlanCreateBrief
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so kotlinx.serialization decodes a payload that
 * lacks any key into null instead of failing, and readers must null-check each value. With Json's
 * default settings, properties still equal to their null defaults are left out when encoding.
 */
@Serializable
data class ShareUiErrOrWeaksPlanDetailResponse(
    val kidId: String? = null,
    val planId: String? = null,
    val planName: String? = null,
    val subject: Int? = null,
    val planType: Int? = null,
    val planSubtype: Int? = null,
    val planStatus: Int? = null,
    val status: Int? = null,
    val startDate: String? = null,
    val estimatedEndDate: String? = null,
    val expectedFinishDate: String? = null,
    val dailyProblemCount: Int? = null,
    val practiceDays: List<Int>? = null,
    val selectedPracticeDays: List<Int>? = null,
    val masterTarget: Int? = null,
    val sourceType: Int? = null,
    val mistakeRange: Int? = null,
    val errorFilter: Int? = null,
    val completedDate: String? = null,
    val dailyProblemCountOptions: List<Int>? = null,
    val cyclesOptions: List<Int>? = null,
    val dailyOptions: List<Int>? = null,
    val selectedDailyProblemCount: Int? = null,
    val knowledgeScope: String? = null,
    val totalCount: Int? = null,
    val practicedCount: Int? = null,
    val practicingCount: Int? = null,
    val masteredCount: Int? = null,
    val completedCount: Int? = null,
    val unconqueredCount: Int? = null,
    val unpracticedCount: Int? = null,
    val completedSessions: Int? = null,
    val totalSessions: Int? = null,
    val currentProgress: Int? = null,
    val expectedProgress: Int? = null,
    val progressLagLevel: Int? = null,
    val knowledgePracticeStats: List<ShareUiErrOrWeaksPlanDetailKnowledgePracticeStat>? = null,
    val focusItems: List<ShareUiErrOrWeaksPlanDetailFocusGroup>? = null,
    val groupRanges: List<ShareUiErrOrWeaksPlanDetailGroupRange>? = null,
    val estimatedDailyMinutes: Int? = null,
    val currentProgressText: String? = null,
    val statusText: String? = null,
    val brief: ShareUiPlanCreateBrief? = null,
    val estimatedTimePerQuestion: Int? = null
)
