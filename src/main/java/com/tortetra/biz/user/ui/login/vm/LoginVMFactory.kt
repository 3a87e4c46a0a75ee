package com.tortetra.biz.user.ui.login.vm

import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner
import com.tortetra.common.extension.appContext

/**
 * Builds the login page's view model for the given mode: sign in, or bind the phone.
 */
class LoginVMFactory(
    owner: SavedStateRegistryOwner,
    private val isBind: Boolean,
    private val fromUserInfoCheck: Boolean,
) : AbstractSavedStateViewModelFactory(owner, null) {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T =
        LoginViewModel(appContext.resources, isBind, fromUserInfoCheck) as T
}
