package com.tortetra.biz.user

import com.tortetra.navigation.IZRouter

/***
 * 我的页面路由
 */
class UserRouter : IZRouter() {
    /**
     * Route keys must match the strings callers navigate with; each lambda passes its argument on
     * to the page.
     */
    override fun registerRoutes() {
        registerRoute("login_page") { ComposableSingletonsUserRouter.login(it) }
        registerRoute("child_info_check_page") { ComposableSingletonsUserRouter.userInfoCheck(it) }
        registerRoute("medal_page") { ComposableSingletonsUserRouter.medal(it) }
        registerRoute("child_practice_info_edit_page") { ComposableSingletonsUserRouter.editProgress(it) }
        registerRoute("pay_page") { ComposableSingletonsUserRouter.pay(it) }
        // This preview key opens ProBuyTip, not Pay.
        registerRoute("pay_preview_page") { ComposableSingletonsUserRouter.proBuyTip(it) }
        registerRoute("pro_detail_page") { ComposableSingletonsUserRouter.proDetail(it) }
        registerRoute("pro_orders_page") { ComposableSingletonsUserRouter.proOrders(it) }
        registerRoute("user_account_cancel_page") { ComposableSingletonsUserRouter.accountCancel(it) }
    }
}
