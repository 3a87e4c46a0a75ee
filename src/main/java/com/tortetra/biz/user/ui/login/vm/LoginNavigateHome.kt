/*
 * Unwinds the navigator to home first, then navigates to the "home" route.
 */
package com.tortetra.biz.user.ui.login.vm

import com.tortetra.navigation.ZNavigator

fun navigateHomeAfterLogin() {
    // 回到首页
    ZNavigator.popToHome()
    ZNavigator.navigate("home")
}
