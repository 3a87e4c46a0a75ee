/*
 * Models one selectable question-type option; selected is a MutableState, so toggling it
 * recomposes readers without copying the item, and an unset group defaults to Spelling.
 */
package com.drarevik.shm.parent.plan.daily.vms

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

data class EnglishQuestionTypeSettingItem(
    val id: Int,
    val type: EnglishQuestionTypeSettingItemType,
    val code: String = "",
    val title: String? = "",
    val selected: MutableState<Boolean> = mutableStateOf(false),
    val desc: String? = "",
    val example: String? = "",
    val group: EnglishQuestionTypeGroup = EnglishQuestionTypeGroup.Spelling
) {
    /**
     * Each getter returns its constructor property unchanged; selectedState returns the same
     * MutableState, so writes through it change this item.
     */
    val idValue: Int get() = id
    val typeValue: EnglishQuestionTypeSettingItemType get() = type
    val codeText: String get() = code
    val selectedState: MutableState<Boolean> get() = selected
    val groupValue: EnglishQuestionTypeGroup get() = group
    val titleText: String? get() = title
    val descText: String? get() = desc
    val exampleText: String? get() = example
}
