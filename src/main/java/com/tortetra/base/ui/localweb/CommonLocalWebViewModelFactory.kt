/*
 * Supplies a ViewModelProvider factory that builds CommonLocalWebViewModel from the content type
 * and optional page params given to its constructor.
 */
package com.tortetra.base.ui.localweb

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tortetra.base.model.LocalWebContentType
import com.tortetra.base.model.LocalWebPageParams

/**
 * ViewModel 工厂：把 localWebContentType + pageParams 注入 CommonLocalWebViewModel
 */
class CommonLocalWebViewModelFactory(
    private val localWebContentType: LocalWebContentType,
    private val pageParams: LocalWebPageParams? = null
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This check passes for CommonLocalWebViewModel or any supertype, such as ViewModel
        // itself. Any other requested class falls through to the exception.
        if (modelClass.isAssignableFrom(CommonLocalWebViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return CommonLocalWebViewModel(localWebContentType, pageParams) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
