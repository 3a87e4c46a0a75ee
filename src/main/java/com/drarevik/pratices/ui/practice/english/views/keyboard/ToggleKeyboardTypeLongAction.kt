/*
 * Long-press version of the keyboard type switch, with the same steps: it moves the index to the
 * next KeyboardType entry and wraps to zero.
 */
package com.drarevik.pratices.ui.practice.english.views.keyboard

import androidx.compose.runtime.MutableIntState

import com.drarevik.pratices.ui.practice.PracticeBaseViewModel
import com.tortetra.common.projectbase.model.KeyboardType

class ToggleKeyboardTypeLongAction(
    private val model: PracticeBaseViewModel?,
    private val keyboardType: MutableIntState?
) : () -> Unit {
    override fun invoke() {
        toggleKeyboardType()
    }

    private fun toggleKeyboardType() {
        // The change is skipped only when audioReady is true; a null model lets it go ahead.
        if (model?.audioReady?.value == true) return
        // With four entries, index 3 becomes (3 + 1) % 4 = 0; a null keyboardType leaves
        // everything unchanged.
        keyboardType?.let { it.intValue = (it.intValue + 1) % KeyboardType.entries.size }
    }
}
