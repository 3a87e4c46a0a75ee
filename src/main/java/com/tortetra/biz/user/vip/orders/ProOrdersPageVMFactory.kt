/*
 * Lets ViewModelProvider build ProOrdersViewModel with no constructor arguments, rejecting any
 * other class.
 */
package com.tortetra.biz.user.vip.orders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * VM 工厂：创建会员订单页 ViewModel。
 */
class ProOrdersPageVMFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Also matches supertypes of ProOrdersViewModel, for which the unchecked cast still holds.
        if (modelClass.isAssignableFrom(ProOrdersViewModel::class.java)) {
            return ProOrdersViewModel() as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
