/*
 * Holds the decimal digits of a day count in a Compose state list; updateDigits clears the list
 * and then appends each digit, most significant first.
 */
package com.tortetra.base.views.picDays

import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel

class PicDaysViewModel(val days: Int) : ViewModel() {
    val digits = mutableStateListOf<Int>()
    fun updateDigits(days: Int) {
        digits.clear()
        days.toString().forEach { char ->
            digits.add(Integer.parseInt(char.toString()))
        }
    }
}
