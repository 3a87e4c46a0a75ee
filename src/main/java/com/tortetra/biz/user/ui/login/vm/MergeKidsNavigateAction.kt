/*
 * Picks the next screen from user state. With no current kid it resets to home and opens
 * child_info_check_page; when isFromUserInfoCheck is set it resets and opens home; otherwise it
 * goes back. The missing kid is checked first.
 */
package com.tortetra.biz.user.ui.login.vm

import com.tortetra.common.projectbase.Interfaces
import com.tortetra.navigation.ZNavigator

internal class MergeKidsNavigateAction(
    private val viewModel: LoginViewModel,
) {
    suspend fun run() {
        if (Interfaces.userProvider.currentKid() == null) {
            ZNavigator.popToHome(true)
            ZNavigator.navigate("child_info_check_page")
            return
        }
        if (viewModel.isFromUserInfoCheck) {
            ZNavigator.popToHome(true)
            ZNavigator.navigate("home")
            return
        }
        ZNavigator.navigateBack()
    }
}
