/*
 * Builds AccountCancelViewModel with no arguments for a ViewModelProvider, and rejects any other
 * requested class.
 */
package com.tortetra.biz.user.vip.cancel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AccountCancelVMFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts supertypes of AccountCancelViewModel, such as ViewModel
        // itself.
        if (modelClass.isAssignableFrom(AccountCancelViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return AccountCancelViewModel(
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
