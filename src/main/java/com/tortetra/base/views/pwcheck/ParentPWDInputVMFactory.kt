/*
 * Builds ParentPWDInputViewModel for a ViewModelProvider and hands it the given Resources and the
 * caller's MutableState, so both hold the same state object.
 */
package com.tortetra.base.views.pwcheck

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
class ParentPWDInputVMFactory (
    val resources: Resources,
    val hasPwdChecked: MutableState<Boolean>,
): ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when {
            // isAssignableFrom also matches requests for any supertype of the view model; any
            // other class throws IllegalArgumentException.
            modelClass.isAssignableFrom(ParentPWDInputViewModel::class.java) -> {
                ParentPWDInputViewModel(resources, hasPwdChecked)
            } else -> throw IllegalArgumentException("Unknown ViewModel class")
        } as T
    }
}
