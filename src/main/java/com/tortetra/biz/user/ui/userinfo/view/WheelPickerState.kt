/*
 * Holds a callback taking an index, a LessonInfoBean and an integer.
 */
package com.tortetra.biz.user.ui.userinfo.view

import com.tortetra.base.model.LessonInfoBean

data class WheelPickerState(
    val onItemSelected: (index: Int, snappedItem: LessonInfoBean, currentValue: Int) -> Unit,
)
