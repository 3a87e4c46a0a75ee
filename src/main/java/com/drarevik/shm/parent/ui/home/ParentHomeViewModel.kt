/*
 * Holds Compose state for the parent home screen: the selected child's profile fields, the child
 * list, switch-hint visibility, web view flags and an animatable web height. updateSelectedChild
 * runs once at construction and can run again on demand. It reads the child list and current kid
 * id from the user provider, settles on one kid id, and copies that child's fields into the
 * separate states.
 */
package com.drarevik.shm.parent.ui.home

import android.content.res.Resources
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.ChildInfo
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 家长端首页 ViewModel：孩子列表、切换条显隐、entry WebView 与高度状态。
 */
class ParentHomeViewModel(
    val resource: Resources,
) : ViewModel() {
    val selectedChild: MutableState<ChildInfo?> = mutableStateOf(null)

    val children = mutableStateListOf<ChildInfo>()

    /** 是否已完成一次拉取（含完成后列表为空） */
    val childrenLoaded: MutableState<Boolean> = mutableStateOf(false)

    val showSwitchView: MutableState<Boolean> = mutableStateOf(false)

    val selectedKidId: MutableState<String> = mutableStateOf("")

    val nickname: MutableState<String> = mutableStateOf("")

    val avatarUrl = mutableStateOf("")

    val sex = mutableIntStateOf(1)

    val grade = mutableIntStateOf(1)

    val gradeText = mutableStateOf("")

    val webViewVisible: MutableState<Boolean> = mutableStateOf(false)

    val webViewReady: MutableState<Boolean> = mutableStateOf(false)

    val isEditMode: MutableState<Boolean> = mutableStateOf(false)

    val isHeightSynced: MutableState<Boolean> = mutableStateOf(false)

    val webHeight = Animatable(486f)

    // The names the page and its JS actions use for the states above.
    val overlayLoading get() = isHeightSynced
    /**
     * Each alias returns the same state object as the property it names, so a write through either
     * name changes one shared value.
     */
    val heightSynced get() = isHeightSynced
    val hasContent get() = isEditMode
    val gradeName get() = gradeText
    val showSwitchKidHint get() = showSwitchView

    fun clearSelectedChild() {
        selectedChild.value = null
    }

    init {
        updateSelectedChild()
    }

    /**
     * A non-empty selection is kept if that kid is still listed; otherwise it falls back to the
     * last listed child, or to empty when the list is null or empty. An empty selection takes the
     * provider's current kid id instead. For example, selection "b" with list [a, c] becomes "c".
     */
    fun updateSelectedChild() {
        val fromContext = Interfaces.userProvider.childList()
        if (selectedKidId.value.isEmpty()) {
            selectedKidId.value = Interfaces.userProvider.currentKidId().value
        } else {
            val target = fromContext?.firstOrNull { it.kidId == selectedKidId.value }
            if (target == null) {
                selectedKidId.value = fromContext?.lastOrNull()?.kidId ?: ""
            }
        }
        // If no listed child matches, selectedChild becomes null and the fields reset to defaults:
        // empty strings, and 1 for sex and grade.
        val target = fromContext?.firstOrNull { it.kidId == selectedKidId.value }
        selectedChild.value = target
        nickname.value = selectedChild.value?.nickname ?: ""
        avatarUrl.value = selectedChild.value?.avatarUrl ?: ""
        sex.intValue = selectedChild.value?.sex ?: 1
        grade.intValue = selectedChild.value?.grade ?: 1
        gradeText.value = selectedChild.value?.gradeText ?: ""

        children.clear()
        children.addAll(fromContext ?: emptyList())
        // Two real children give a list of three entries; with three or more children, no blank
        // entry is appended.
        if (children.size < 3) {
            // Placeholder entry for adding another child
            children.add(ChildInfo("", null, null, 1, null, 1))
        }
    }

    /**
     * Each call starts its own 1500 ms timer, so with overlapping calls the earliest timer hides
     * the hint first.
     */
    fun flashSwitchView() {
        showSwitchView.value = true
        viewModelScope.launch {
            delay(1500)
            showSwitchView.value = false
        }
    }
}
