/*
 * Pops the navigator back; routeAfterSignIn calls it before choosing the next route.
 */
package com.tortetra.biz.user.ui.login.vm

import com.tortetra.navigation.ZNavigator

fun popBackAfterLogin() {
    ZNavigator.popBack()
}
