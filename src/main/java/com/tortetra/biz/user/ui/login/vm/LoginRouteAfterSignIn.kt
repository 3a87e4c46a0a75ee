/*
 * Saves the signed-in user, pops the current screen, then routes by the provider's kid list.
 */
package com.tortetra.biz.user.ui.login.vm

import com.tortetra.biz.user.UserInfoImpl
import com.tortetra.biz.user.model.UserBean
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.navigation.ZNavigator

fun routeAfterSignIn(signedInUser: UserBean) {
    (Interfaces.getUserProvider() as UserInfoImpl).storeUser(signedInUser, isUpdate = false)
    popBackAfterLogin()
    // 没有孩子信息时先进入孩子信息检查页
    if (Interfaces.getUserProvider().getKidList() == null) {
        ZNavigator.navigate("child_info_check_page")
    } else {
        ZNavigator.navigate("home")
    }
}
