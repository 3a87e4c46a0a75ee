/*
 * Click action that opens the kid edit page and passes the view model's selected kid id, read at
 * click time, as kidId.
 */
package com.drarevik.shm.parent.ui.home

import com.tortetra.navigation.ZNavigator

class OpenKidEditPage(private val viewModel: ParentHomeViewModel) : () -> Unit {
    override fun invoke() {
        ZNavigator.navigateWithArguments(
            "parent_setting_kid_edit_page",
            mapOf("kidId" to viewModel.selectedKidId.value)
        )
    }
}
