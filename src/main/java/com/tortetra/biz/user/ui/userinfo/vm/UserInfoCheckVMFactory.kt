/*
 * Builds a UserInfoCheckViewModel from the given Resources and isAddKid flag; a request for any
 * other class throws.
 */
package com.tortetra.biz.user.ui.userinfo.vm

import android.content.res.Resources

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class UserInfoCheckVMFactory(
    private val resources:Resources,
    val isAddKid: Boolean = false
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also passes when ViewModel or another supertype of
        // UserInfoCheckViewModel is requested.
        if (modelClass.isAssignableFrom(UserInfoCheckViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return UserInfoCheckViewModel(resources, isAddKid) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
