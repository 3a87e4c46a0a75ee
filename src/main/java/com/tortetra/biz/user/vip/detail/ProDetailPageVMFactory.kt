/*
 * Creates ProDetailViewModel with the kid identifier given to the factory. A request for any class
 * that ProDetailViewModel cannot be assigned to throws IllegalArgumentException.
 */
package com.tortetra.biz.user.vip.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ProDetailPageVMFactory(
    val kidId: String,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(ProDetailViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ProDetailViewModel(
                kidId
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
