package com.tortetra.biz.user.vip

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.input.TextFieldValue
import com.tortetra.biz.user.vip.cancel.AccountCancelViewModel
import com.tortetra.biz.user.vip.orders.OrderTab
import com.tortetra.biz.user.vip.cancel.AccountCancelVMFactory
import androidx.lifecycle.ViewModelProvider
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.biz.user.vip.pay.PayViewModel
import com.tortetra.biz.user.vip.pay.PendingPaymentRecovery
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.PayStatus
import com.tortetra.shengma.AppTest
import com.tortetra.shengma.await
import com.tortetra.shengma.launchPastGuide
import com.tortetra.shengma.signInWithKid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VipTest : AppTest() {
    private val users get() = Interfaces.getUserProvider()
    private fun shows(text: String) = await { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun purchaseStaysUnpaidUntilTheOrderIsPaidThenRecoveryGrantsVipAndTheOrderIsListed() {
        signInWithKid()
        launchPastGuide()
        val kid = users.getCurrentChild()!!.kidId
        open("pay_page", mapOf("kidId" to kid))
        shows("月度会员")
        shows("Alipay")
        compose.onNodeWithText("Alipay").performClick()
        compose.onNodeWithText("Buy").performClick()
        await { PendingPaymentRecovery.findPendingOrder() != null && users.getPayStatusState().value.let { it != PayStatus.IDLE && it != PayStatus.PAYING } }
        val order = PendingPaymentRecovery.findPendingOrder()!!
        assertEquals(listOf(kid, "月度会员", 2), server.store.orders[order]!!.let { listOf(it.kidId, it.goods.get("name").asString, it.payType) })
        assertFalse(users.isVip(kid))

        server.store.markOrderPaid(order)
        PendingPaymentRecovery.onForegroundOrCallback()
        await { users.isVip(kid) }
        open("pro_detail_page", mapOf("kidId" to kid))
        shows("月度会员")
        open("pro_orders_page")
        shows("订单编号：$order")
        saveScreen("vip-orders")
        shows("已支付：¥30.00")
        compose.onNodeWithText(OrderTab.REFUND.title).performClick()
        shows("暂无退款列表")
    }

    @Test fun accountCancelTakesTheIssuedCodeAndRemovesTheAccount() {
        signInWithKid()
        launchPastGuide()
        open("user_account_cancel_page")
        // the page's own view model, whose done dialog the page shows
        val vm = compose.runOnUiThread { ViewModelProvider(ZNavigator.currentEntry!!, AccountCancelVMFactory())["AccountCancelViewModel", AccountCancelViewModel::class.java] }
        val mobile = users.getUserInfo()!!.mobileText!!
        val before = server.lastCodeFor(mobile)
        compose.runOnUiThread { vm.requestCancelCode() }
        await { vm.cancelSucceeded.value }
        assertTrue(server.lastCodeFor(mobile) != before)
        compose.runOnUiThread { vm.codeInput.value = TextFieldValue(server.lastCodeFor(mobile)!!); vm.onCodeChanged() }
        await { vm.codeVerified.value }
        assertTrue(server.store.users.values.none { it.mobile == mobile })
        // the done dialog's sign-out lands on login, alone on the stack
        compose.onNodeWithText(getString2(Res.R.string.Z1), useUnmergedTree = true).performClick()
        await { route() == "login_page" && ZNavigator.backStackEntries.size == 1 }
        assertEquals(listOf("login_page"), ZNavigator.backStackEntries.map { it.destination.route?.substringBefore('?') })
    }
}
