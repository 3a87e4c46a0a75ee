/*
 * Holds one list row keyed by type; phraseList and isExpand are Compose snapshot state, so
 * changing them recomposes readers, while phraseCount and wordCount are plain vars that do not.
 */
package com.drarevik.shm.parent.plan.daily.vms

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.tortetra.base.model.BaseBean

data class DiyWordListItem(
    val type: DiyWordItemType,
    val content: String? = null,
    val unitId: String? = null,
    val wordsInfo: LessonDiyWordsInfo? = null,
    val phraseList: SnapshotStateList<DiyWordInfo> = mutableStateListOf(),
    val isExpand: MutableState<Boolean> = mutableStateOf(false),

    var phraseCount: Int = 0,
    var wordCount: Int = 0,
): BaseBean()
