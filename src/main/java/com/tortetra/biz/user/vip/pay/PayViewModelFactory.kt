/*
 * Hands ViewModelProvider a PayViewModel built with the kidId stored in this factory.
 */
package com.tortetra.biz.user.vip.pay

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class PayViewModelFactory(private val kidId: String) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This check also passes for supertypes such as ViewModel; any unrelated class falls
        // through to the exception.
        if (modelClass.isAssignableFrom(PayViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return PayViewModel(kidId) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
