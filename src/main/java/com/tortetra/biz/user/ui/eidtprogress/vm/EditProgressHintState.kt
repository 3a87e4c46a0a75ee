/*
 * Holds a pending, Compose-observable lesson deselection and its category for an edit-progress
 * hint. tryStartDeselection records the request, consumeDeselection hands it out once and clears
 * it, and clearDeselection drops it unread.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import androidx.compose.runtime.mutableStateOf
import com.tortetra.base.model.CategoryType

class EditProgressHintState {
    private val _deselection = mutableStateOf<ProgressDeselection?>(null)
    val deselection: ProgressDeselection? get() = _deselection.value

    private val _categoryType = mutableStateOf(CategoryType.CHINESE)
    val categoryType: CategoryType get() = _categoryType.value

    var requesting: Boolean = false
        private set

    /**
     * Reads then clears, so a second call returns null until a new deselection is recorded.
     */
    fun consumeDeselection(): ProgressDeselection? {
        val pending = deselection
        _deselection.value = null
        return pending
    }

    fun hasDeselection(): Boolean = deselection != null

    fun clearDeselection() {
        _deselection.value = null
    }

    /**
     * 若已有待确认提示，则返回 true；若已发起过反选或参数不符合，则返回 false；
     * 否则记录当前语言的反选并返回 true。
     * 当前语言提示未处理前，不接受其他语言的反选。
     */
    fun tryStartDeselection(categoryType: CategoryType, lessonIds: List<String>): Boolean {
        if (lessonIds.isEmpty() ||
            (categoryType != CategoryType.CHINESE && categoryType != CategoryType.ENGLISH)
        ) return false

        if (hasDeselection()) {
            return true
        }
        // requesting is never reset in this class, so after one recorded deselection has been
        // consumed or cleared, later calls return false.
        if (requesting) {
            return false
        }

        requesting = true
        _categoryType.value = categoryType
        _deselection.value = ProgressDeselection(
            categoryType = categoryType,
            lessonIds = lessonIds.toList(),
        )
        return true
    }
}
