/*
 * Click action with the same effect as OpenKidEditPage: it opens the kid edit page with the
 * currently selected kid id under kidId.
 */
package com.drarevik.shm.parent.ui.home

import com.tortetra.navigation.ZNavigator

class OpenKidEditPageFallback(private val viewModel: ParentHomeViewModel) : () -> Unit {
    override fun invoke() {
        ZNavigator.navigateWithArguments(
            "parent_setting_kid_edit_page",
            mapOf("kidId" to viewModel.selectedKidId.value)
        )
    }
}
