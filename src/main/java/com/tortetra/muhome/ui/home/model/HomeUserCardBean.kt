/*
 * Holds, as one immutable value, the profile, grade, learning counts and records that a
 * home-screen user card displays.
 */
package com.tortetra.muhome.ui.home.model

import com.tortetra.base.model.BaseBean
import com.tortetra.base.model.KeyStrValueIntBean

/**
 * Only tipsText may be null; all other fields must be supplied at construction.
 */
data class HomeUserCardBean(
    val kidId: String,
    val nickname: String,
    val avatarUrl: String,
    val grade: Int,
    val gradeText: String,
    val tipsText: List<String>?,
    val badgeCount: Int,
    val mathCorrectRate: Int,
    val chineseCharCount: Int,
    val englishWordCount: Int,
    val learningDayCount: Int,
    val records: List<KeyStrValueIntBean>,
    val contractCount: Int
) : BaseBean()
