/*
 * Models one cell of a month grid. Its sign flag is Compose state, which callers read and change
 * through isSign().
 */
package com.drarevik.pratices.ui.record

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.tortetra.base.model.BaseBean

data class CalendarDay(
    val day: Int,
    var isCurrentMonth: Boolean, // 是否属于当前月（如果为 false，说明是上月或下月的日期）
    val isSelected: Boolean = false,
    var isToday: Boolean = false,
    var isAfterToday: Boolean = false,
    var date: String = "",//yyyy-MM-dd
    private var isSign: MutableState<Boolean>? = mutableStateOf(false)//打卡标记
):BaseBean(){
    fun isSign(): MutableState<Boolean> {
        // The field is null only when a caller passes null. The first call then stores a new false
        // state, so later calls return that same object.
        if (isSign == null){
            isSign = mutableStateOf(false)
        }
        return isSign!!
    }
}
