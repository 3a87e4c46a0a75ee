/*
 * Bean for a unit's custom words and phrases; the lists may be null, and inputText holds Compose
 * text-field state.
 */
package com.drarevik.shm.parent.plan.daily.vms

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.tortetra.base.model.BaseBean

data class LessonDiyWordsInfo(
    var unitId: String,
    val words: List<String>?,
    val textbookPhrases: List<String>?,
    val phrases: List<DiyWordInfo>?,
    var inputText: MutableState<TextFieldValue>?,
) : BaseBean()
