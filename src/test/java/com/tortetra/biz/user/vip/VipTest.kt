/*
 * Drives the VIP purchase and account-cancel flows through the composed UI against the test server
 * that AppTest exposes as server. buy opens a kid's pay page, taps a price card, Alipay and Buy,
 * then waits until PendingPaymentRecovery holds an order and the pay status has moved past IDLE
 * and PAYING, and returns that order id. VIP is granted only after the test marks the order paid
 * in the server store and runs PendingPaymentRecovery.onForegroundOrCallback, so each grant is
 * awaited after that step. The cancel test reads the server's last code for the mobile before and
 * after the flow to show that a new code was issued.
 */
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
    /**
     * A getter rather than a stored value, so every access asks Interfaces for the provider again
     * instead of keeping one from an earlier test.
     */
    private val users get() = Interfaces.getUserProvider()
    /**
     * Blocks in await until at least one merged node contains text; matching by substring lets a
     * price or label inside a longer text count.
     */
    private fun shows(text: String) = await { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Taps the card showing [price] on the kid's pay page and buys it by Alipay: the order stays unpaid. */
    private fun buy(kid: String, price: String): String {
        open("pay_page", mapOf("kidId" to kid))
        // Both texts must be on screen before the clicks, because onNodeWithText fails at once if
        // its node is absent while the page is still loading.
        shows(price)
        shows("Alipay")
        compose.onNodeWithText(price).performClick()
        compose.onNodeWithText("Alipay").performClick()
        compose.onNodeWithText("Buy").performClick()
        // Needs both a remembered pending order and a status past IDLE and PAYING, so the Alipay
        // attempt has returned with some result before the order id is read.
        await { PendingPaymentRecovery.findPendingOrder() != null && users.getPayStatusState().value.let { it != PayStatus.IDLE && it != PayStatus.PAYING } }
        // The await condition above guarantees a non-null order here, so it is read again rather
        // than captured inside the wait.
        return PendingPaymentRecovery.findPendingOrder()!!
    }

    @Test fun purchaseStaysUnpaidUntilTheOrderIsPaidThenRecoveryGrantsVipAndTheOrderIsListed() {
        signInWithKid(nickname = "豆豆")
        signInWithKid(nickname = "果果")
        launchPastGuide()
        // Resolves both nicknames to kid ids in one pass; first throws if either signed-in kid is
        // missing from the provider's list.
        val (kid, other) = listOf("豆豆", "果果").map { name -> users.getKidList()!!.first { it.nickname == name }.kidId }
        // a single-kid plan (the first list) is for the page's kid alone
        val single = buy(kid, "¥198.00")
        // The server's record holds the page's kid alone as kidId, the annual plan as the goods
        // name and payType 2 for the Alipay choice.
        assertEquals(listOf(kid, "年度会员", 2), server.store.orders[single]!!.let { listOf(it.kidId, it.goods.get("name").asString, it.payType) })
        // The purchase by itself grants nothing while the order is still unpaid.
        assertFalse(users.isVip(kid))

        // Marks the order paid and then runs the recovery that queries the server, so VIP is
        // awaited rather than asserted at once.
        server.store.markOrderPaid(single)
        PendingPaymentRecovery.onForegroundOrCallback()
        await { users.isVip(kid) }
        // The single-kid plan must not reach the account's other kid.
        assertFalse(users.isVip(other))
        // a family plan (the second list) is for every kid of the account
        val order = buy(kid, "¥60.00")
        // For the family plan the server stores kidId as both ids joined by a comma, with kid
        // first and other second.
        assertEquals(listOf("$kid,$other", "月度会员"), server.store.orders[order]!!.let { listOf(it.kidId, it.goods.get("name").asString) })
        server.store.markOrderPaid(order)
        PendingPaymentRecovery.onForegroundOrCallback()
        await { users.isVip(other) }
        open("pro_detail_page", mapOf("kidId" to kid))
        // The kid's detail page still names the annual plan that was bought first.
        shows("年度会员")
        open("pro_orders_page")
        shows("订单编号：$order")
        saveScreen("vip-orders")
        // The paid amount listed for the order is 30.00, not the 60.00 shown on the card.
        shows("已支付：¥30.00")
        // The refund tab is found by OrderTab.REFUND.title, so it follows that enum; with no
        // refunds the page shows its empty-list text.
        compose.onNodeWithText(OrderTab.REFUND.title).performClick()
        shows("暂无退款列表")
    }

    @Test fun accountCancelTakesTheIssuedCodeAndRemovesTheAccount() {
        signInWithKid()
        launchPastGuide()
        open("user_account_cancel_page")
        val mobile = users.getUserInfo()!!.mobileText!!
        // Taken before the flow so the later code can be shown to be new; it is null when no code
        // has been sent to this mobile yet.
        val before = server.lastCodeFor(mobile)
        // agree, go on, and the confirm dialog's confirm asks for the code that opens the code view
        compose.onNodeWithText(getString2(Res.R.string.Pb)).performClick()
        compose.onNodeWithText(getString2(Res.R.string.bc)).performClick()
        shows(getString2(Res.R.string.Rb))
        // The confirm button is matched in the unmerged tree because the dialog merges its texts
        // into one node.
        compose.onNodeWithText(getString2(Res.R.string.Qb), useUnmergedTree = true).performClick()
        shows(getString2(Res.R.string.K2))
        // The confirm dialog's text must be gone, so the code view has replaced the dialog rather
        // than opening on top of it.
        assertTrue(compose.onAllNodesWithText(getString2(Res.R.string.Rb), substring = true).fetchSemanticsNodes().isEmpty())
        val code = server.lastCodeFor(mobile)!!
        assertTrue(code != before)
        // Types the code into the only node with a set-text action; onNode fails if more than one
        // node matches.
        compose.onNode(hasSetTextAction()).performTextInput(code)
        shows(getString2(Res.R.string.dc))
        // Once the done text shows, no user with this mobile is left in the server store.
        assertTrue(server.store.users.values.none { it.mobile == mobile })
        // the done dialog's sign-out lands on login, alone on the stack
        compose.onNodeWithText(getString2(Res.R.string.Z1), useUnmergedTree = true).performClick()
        // The sign-out must leave login_page as the only back-stack entry, so Back cannot return
        // into the cancelled account.
        await { route() == "login_page" && ZNavigator.backStackEntries.size == 1 }
        // Routes are compared without their query part, the same way route() cuts them.
        assertEquals(listOf("login_page"), ZNavigator.backStackEntries.map { it.destination.route?.substringBefore('?') })
    }
}
