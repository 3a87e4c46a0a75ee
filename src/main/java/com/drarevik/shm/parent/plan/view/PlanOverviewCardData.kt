/*
 * Text and optional extras for one plan overview card; current progress, status icon resource id
 * and action text default to null.
 */
package com.drarevik.shm.parent.plan.view

import com.tortetra.base.model.BaseBean

data class PlanOverviewCardData(
    val title: String,
    val startDateText: String,
    val endDateText: String,
    val practiceProgressText: String,
    val currentProgressText: String? = null,
    val statusIconResId: Int? = null,
    val actionText: String? = null,
) : BaseBean()
