/*
 * Supplies a SettingHomeViewModel, which needs no arguments, to a ViewModelProvider; a request for
 * any other ViewModel class throws IllegalArgumentException.
 */
package com.drarevik.shm.parent.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class SettingHomeViewModelFactory :
    ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return if (modelClass.isAssignableFrom(SettingHomeViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            SettingHomeViewModel() as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
