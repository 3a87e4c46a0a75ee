/*
 * Creates PicDaysViewModel with a fixed day count when viewModel() asks for it; a request for any
 * other class gets an IllegalArgumentException instead.
 */
package com.tortetra.base.views.picDays

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class PicDaysVmFactory(private val days: Int) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return if (modelClass.isAssignableFrom(PicDaysViewModel::class.java)) {
            PicDaysViewModel(days) as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
