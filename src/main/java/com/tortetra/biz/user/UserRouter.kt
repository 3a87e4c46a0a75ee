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
        registerRoute("login_page") { Login(it) }
        registerRoute("child_info_check_page") { UserInfoCheck(it) }
        registerRoute("medal_page") { Medal(it) }
        registerRoute("child_practice_info_edit_page") { EditProgress(it) }
        registerRoute("pay_page") { Pay(it) }
        // This preview key opens ProBuyTip, not Pay.
        registerRoute("pay_preview_page") { ProBuyTip(it) }
        registerRoute("pro_detail_page") { ProDetail(it) }
        registerRoute("pro_orders_page") { ProOrders(it) }
        registerRoute("user_account_cancel_page") { AccountCancel(it) }
    }
}
