/*
 * Deselects every text edit layer by clearing its selected state; an empty list is left unchanged.
 */
package com.tortetra.photo_emo.ui.picker

import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun clearTextEditSelection(textEditLayers: SnapshotStateList<TextEditLayer>) {
    textEditLayers.forEach {
        it.selected.value = false
    }
}
