/*
 * Finishes a payment flow after a user check. It only proceeds while PendingPaymentRecovery still
 * reports the owner this action was built with. A true checkLogin result saves the order and shows
 * a ProBuy dialog; any other result marks the subscription done.
 */
package com.tortetra.biz.user.vip.pay

import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.getString
import com.tortetra.navigation.ZNavigator
import com.tortetra.navigation.compose.globaldialog.GlobalDialogContent
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController

/**
 * 【文件说明】检查用户状态：检查结果为真时记录待领取订单并弹出 ProBuy 对话框，否则标记订阅成功。
 */
internal class CheckUserInfoAction(
    /**
     * 待领取权益归属用户，与当前记录的归属用户一致时才继续处理。
     */
    private val owner: String,
    /**
     * 订单编号，非空时写入待领取权益记录。
     */
    private val order: String,
    /**
     * 支付页 ViewModel，用于更新支付中与订阅成功状态。
     */
    private val model: PayViewModel,
) {
    /**
     * 【职责】检查用户状态并更新支付页状态。
     * @return 无返回值，结果通过 ViewModel 状态和全局弹窗输出。
     */
    suspend fun execute() {
        // checkLogin runs before the owner comparison, so it is called even when the action then
        // returns early.
        val loggedIn = Interfaces.userProvider.checkLogin()
        if (PendingPaymentRecovery.owner() != owner) return
        if (loggedIn) {
            // A blank order leaves the existing recovery record as it is, but the dialog is still
            // shown.
            if (order.isNotBlank()) {
                PendingPaymentRecovery.remember(owner, order)
            }
            model.paying.value = false
            // Confirm and cancel both navigate back, so the dialog has one exit whichever button
            // is pressed.
            GlobalDialogController.show(
                GlobalDialogContent.ProBuyDialogContent(
                    title = getString(Res.R.string.pro_buy_dialog_title),
                    desc = getString(Res.R.string.pro_buy_dialog_content),
                    btnText = getString(Res.R.string.pro_buy_dialog_button),
                    iconId = Res.R.mipmap.pro_buy_dialog_image,
                    iconWidth = 206,
                    iconHeight = 156,
                    topSpace = 50,
                    onConfirm = {
                        ZNavigator.navigateBack()
                    },
                    onCancel = {
                        ZNavigator.navigateBack()
                    }
                )
            )
        } else {
            // The paying flag is cleared on both branches, so the page never stays in its paying
            // state once the owner matches.
            model.paying.value = false
            model.subscribed.value = true
        }
    }
}
