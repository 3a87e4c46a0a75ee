package com.tortetra.base.util

import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.VIPStatus
import com.tortetra.navigation.ZNavigator

//Pro 相关的所有方法
/**
 * 同步查询指定 kidId 的 VIP 状态
 */
fun queryVipStatus(kidId:String): VIPStatus {
    // Reads the status on every call, so callers always act on the current value rather than a
    // cached one.
    val vipInfo = Interfaces.userProvider.getVipInfo(kidId = kidId)
    return vipInfo.status
}

/**
 * Pro 保护的跳转：如果 VIP 则跳转，否则拉起购买页面
 *
 * @param kidId 学生/用户 ID
 * @param path 目标页面路由
 * @param params 目标页面参数
 */
fun navigateWithVipCheck(kidId: String, path: String, params: Map<String, String> = emptyMap()) {
    runIfVip(kidId) {
        ZNavigator.navigateWithArguments(path, params)
    }
}

/**
 * Pro 保护的动作：如果 VIP 则执行回调，否则拉起购买页面
 *
 * @param kidId 学生/用户 ID
 * @param onVipAction VIP 用户可执行的动作
 */
fun runIfVip(kidId: String, onVipAction: () -> Unit) {
    // Non-VIP users go to the pay page with needPop false, so the page that asked for the check
    // stays on the back stack.
    val status = queryVipStatus(kidId = kidId)

    when (status) {
        VIPStatus.VIP -> {
            onVipAction()
        }
        VIPStatus.NONE -> {
            navigateToPayPage(kidId = kidId, needPop = false)
        }
    }
}

/**
 * 跳转到支付页面
 * @param needPop 是否需要 pop 当前页面
 */
fun navigateToPayPage(kidId: String, needPop: Boolean) {
    val userInfo = Interfaces.userProvider.getUserInfo()
    // Accounts that still need binding go to the login page first, and needPop is ignored on this
    // path.
    if (userInfo != null && userInfo.needBind) {
        ZNavigator.navigateWithArguments("login_page", mapOf("isBind" to true))
        return
    }
    // Pops before pushing so the pay page takes the place of the current page.
    if (needPop) {
        ZNavigator.popBackStack()
    }
    ZNavigator.navigateWithArguments("pay_page",
        argument = mapOf("kidId" to kidId))
}
