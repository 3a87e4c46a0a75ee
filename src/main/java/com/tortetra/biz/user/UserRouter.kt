/*
 * Binds route name strings to composable page contents held in ComposableSingletonsUserRouter. The
 * pages cover login, child info check, medals, practice info editing, payment and its preview, pro
 * detail and orders, and account cancellation.
 */
package com.tortetra.biz.user

import com.tortetra.navigation.IZRouter

/***
 * 我的页面路由
 */
class UserRouter : IZRouter() {
    /**
     * Each registerRoute call ties one string name to one page, so changing a string here changes
     * the name that page is registered under.
     */
    override fun registerRoutes() {
        registerRoute("login_page", content = ComposableSingletonsUserRouter.login)
        registerRoute("child_info_check_page", content = ComposableSingletonsUserRouter.userInfoCheck)
        registerRoute("medal_page", content = ComposableSingletonsUserRouter.medal)
        registerRoute("child_practice_info_edit_page", content = ComposableSingletonsUserRouter.editProgress)
        registerRoute("pay_page", content = ComposableSingletonsUserRouter.pay)
        registerRoute("pay_preview_page", content = ComposableSingletonsUserRouter.proBuyTip)
        registerRoute("pro_detail_page", content = ComposableSingletonsUserRouter.proDetail)
        registerRoute("pro_orders_page", content = ComposableSingletonsUserRouter.proOrders)
        registerRoute("user_account_cancel_page", content = ComposableSingletonsUserRouter.accountCancel)
    }
}
