/*
 * Builds MedalViewmodel instances for ViewModelProvider, passing the factory's Resources and kidId
 * into each one it creates.
 */
package com.tortetra.biz.user.ui.medal.vm

import android.content.res.Resources
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * 勋章viewModel工厂
 */
class MedalVMFactory(val resources: Resources, val kidId: String) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts MedalViewmodel or any supertype of it, such as ViewModel itself; any other
        // requested class throws.
        return if (modelClass.isAssignableFrom(MedalViewmodel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            MedalViewmodel(resources, kidId) as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
