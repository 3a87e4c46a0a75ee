/*
 * After a short pause, moves focus from a blank to the blank whose numeric id is one higher.
 */
package com.drarevik.pratices.ui.practice.english.views.englishfillwidget

import androidx.compose.ui.focus.FocusRequester

import com.tortetra.common.util.Logger

import kotlinx.coroutines.delay

// --- 辅助方法: 下一帧移动焦点 ---
internal suspend fun moveFocusAfterDelay(
    part: ClozeQuestion.Part.Blank,
    focusRequesters: Map<String, FocusRequester>
) {
    try {
        // A non-numeric id returns without changing focus.
        val currentId = part.id.toIntOrNull() ?: return
        val nextId = (currentId + 1).toString()
        delay(16)
        // When there is no next id, as for the last blank, nothing happens.
        focusRequesters[nextId]?.let { requestBlankFocus(it) }
    } catch (e: Exception) {
        Logger.e(e)
    }
}
