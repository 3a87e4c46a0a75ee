package com.tortetra.biz.user.vip

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.tortetra.biz.user.vip.orders.OrderTab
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
        val mobile = users.getUserInfo()!!.mobileText!!
        val before = server.lastCodeFor(mobile)
        // agree, go on, and the confirm dialog's confirm asks for the code that opens the code view
        compose.onNodeWithText(getString2(Res.R.string.Pb)).performClick()
        compose.onNodeWithText(getString2(Res.R.string.bc)).performClick()
        shows(getString2(Res.R.string.Rb))
        compose.onNodeWithText(getString2(Res.R.string.Qb), useUnmergedTree = true).performClick()
        shows(getString2(Res.R.string.K2))
        assertTrue(compose.onAllNodesWithText(getString2(Res.R.string.Rb), substring = true).fetchSemanticsNodes().isEmpty())
        val code = server.lastCodeFor(mobile)!!
        assertTrue(code != before)
        compose.onNode(hasSetTextAction()).performTextInput(code)
        shows(getString2(Res.R.string.dc))
        assertTrue(server.store.users.values.none { it.mobile == mobile })
        // the done dialog's sign-out lands on login, alone on the stack
        compose.onNodeWithText(getString2(Res.R.string.Z1), useUnmergedTree = true).performClick()
        await { route() == "login_page" && ZNavigator.backStackEntries.size == 1 }
        assertEquals(listOf("login_page"), ZNavigator.backStackEntries.map { it.destination.route?.substringBefore('?') })
    }
}
