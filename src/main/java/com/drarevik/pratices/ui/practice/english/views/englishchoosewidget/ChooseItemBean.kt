/*
 * Describes one selectable option: its index id, texts, translation, speech flag and answer flag.
 */
package com.drarevik.pratices.ui.practice.english.views.englishchoosewidget

import com.tortetra.base.model.BaseBean

data class ChooseItemBean(
    val id: Int,
    val text: String,
    val displayText: String? = "",
    val translation: String? = "",
    val isSpeech: Boolean = false,
    val isAnswer:Boolean = false,
): BaseBean()
