/*
 * Builds the default plan settings and the question type choices that the settings view model
 * starts from.
 */
@file:JvmName("KetLearnPlanSettingsViewModelKt")

package com.drarevik.shm.parent.plan.ket.learn.vms

import Res.R
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.drarevik.shm.parent.plan.ket.KetLearnPlanSettingsData
import com.drarevik.shm.parent.plan.view.PlanMultiChoiceItem
import com.tortetra.common.util.getString2

/**
 * The count of 30 is one of the five default points, so the slider starts on it at index 2.
 */
fun defaultSettings(): KetLearnPlanSettingsData {
    return KetLearnPlanSettingsData(
        practiceDayIds = listOf(1, 2, 3, 4, 5, 6, 7),
        dailyQuestionCount = 30,
        questionTypes = listOf("MEANING", "LISTENING"),
        flashcardMode = 2,
    )
}

/**
 * Each call builds a new list. The keys here are the only ones toggleQuestionType accepts, so
 * stored questionTypes must use the same strings.
 */
fun createQuestionTypeItems(): SnapshotStateList<PlanMultiChoiceItem<String>> {
    return mutableStateListOf<PlanMultiChoiceItem<String>>().apply {
        addAll(
            listOf(
                PlanMultiChoiceItem("MEANING", getString2(R.string.g2), true),
                PlanMultiChoiceItem("LISTENING", getString2(R.string.f2), true),
                PlanMultiChoiceItem("SPELLING", getString2(R.string.h2)),
            )
        )
    }
}
