/*
 * Holds user and account route strings as compile-time constants, none with a placeholder to fill.
 */
package com.tortetra.navigation.path

object UserPath {
    const val loginPage = "login_page"
    const val medalPage = "medal_page"
    const val childInfoCheckPage = "child_info_check_page"
    const val childPracticeInfoEditPage = "child_practice_info_edit_page"
    const val userAccountCancelPage = "user_account_cancel_page"
    /**
     * Pay and its preview page share the pay_ value prefix.
     */
    const val payPage = "pay_page"
    const val payPreviewPage = "pay_preview_page"

    const val proDetailPage = "pro_detail_page"
    //专业版订单页
    const val proOrdersPage = "pro_orders_page"
}
