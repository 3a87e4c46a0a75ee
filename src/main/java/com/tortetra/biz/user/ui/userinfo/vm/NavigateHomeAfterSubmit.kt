package com.tortetra.biz.user.ui.userinfo.vm

import com.tortetra.navigation.ZNavigator

class NavigateHomeAfterSubmit(private val model: UserInfoCheckViewModel) {
    // Closes the current page and opens home unless isAddKid() holds
    operator fun invoke(){
        // Pop runs first in both branches, so the add-kid path only leaves this page.
        ZNavigator.popBackStack()
        if (!model.isAddKid){
            ZNavigator.navigate("home")
        }
    }
}
