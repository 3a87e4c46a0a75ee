/*
 * Carries the home screen data for one kid: profile, grade, tip lines, streak count, header cards,
 * plan lists split into toStart and practiced, VIP state and an optional mistake card.
 */
package com.tortetra.muhome.ui.home.model

import com.tortetra.base.model.BaseBean

/**
 * Only kidId is non-null; only mistakeCard has a default, null.
 */
data class HomeDataResponse(
    val kidId: String,
    val nickname: String?,
    val avatarUrl: String?,
    val grade: Int?,
    val gradeText: String?,
    val tipsText: List<String>?,
    val continueDays: Int?,
    val headerCards: List<HomeCardItemBean>?,
    val toStart: List<HomePlanItemBean>?,
    val practiced: List<HomePlanItemBean>?,
    val contractCount: Int?,
    val vipState: String?,
    val vipEndDate: String?,
    val mistakeCard: HomeMistakeCardBean? = null
) : BaseBean()
