package com.drarevik.shm.parent

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.drarevik.shm.parent.ui.pwdreset.PwdResetViewModel
import com.tortetra.base.model.CategoryType
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.shengma.AppTest
import com.tortetra.shengma.await
import com.tortetra.shengma.signInWithKid
import com.tortetra.zalretia.plancreate.ShareUiPlanCreatePlanType
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The parent part's jobs (issue 7), each opened through its route on a device user with one kid. */
class ParentTest : AppTest() {
    /** Opens the app signed in with a kid (the shared helper, once per JVM); returns the kid's id. */
    private fun withKid(): String {
        launch()
        val user = Interfaces.userProvider
        if (!user.isLogin() || user.getKidList().isNullOrEmpty()) {
            signInWithKid()
            Thread.sleep(500); await { true }   // lets the sign-in's own navigation finish first
        }
        return user.getKidList()!!.first().kidId
    }

    private fun post(path: String, body: Map<String, Any>) = RetrofitUtil.apiService().post(path, body).execute().body()!!.string()

    /** Orders a month for [kid]; the test, not the stand-in, marks it paid. */
    private fun pay(kid: String) {
        val order = post("api/app/v1/pay/create", mapOf("goodsId" to "1-1", "kidId" to kid, "payType" to 1))
        server.store.markOrderPaid(Regex("\"orderId\":\"(\\w+)\"").find(order)!!.groupValues[1])
        val refresh = MainScope().launch { Interfaces.userProvider.refreshUserInfo() }
        await { refresh.isCompleted }
    }

    private fun opens(route: String, args: Map<String, Any?>? = null) {
        open(route, args)
        Thread.sleep(300); await { true }   // the page's first replies land on the main looper
        assertEquals(route, route())
        saveScreen(route)
    }

    @Test fun settingsPages() {
        val kid = withKid()
        opens("parent_setting_page")
        opens("parent_setting_account_manage_page")
        opens("parent_setting_kid_edit_page", mapOf("kidId" to kid))
        opens("parent_setting_avatar_page", mapOf("kidId" to kid))
        opens("parent_setting_about_page")
        opens("parent_setting_thx_page")
        opens("parent_setting_feedback_page")
        opens("parent_setting_report_page")
        opens("parent_setting_vip_code_page")
        opens("parent_pwd_reset_page", mapOf("title" to "x"))
    }

    @Test fun vipCodeIsRefused() {
        withKid()
        open("parent_setting_vip_code_page")
        compose.onNode(hasSetTextAction()).performTextInput("ABCD1234")
        compose.onNodeWithText("vip code submit").performClick()
        await { compose.onAllNodesWithText("兑换码无效").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("parent_setting_vip_code_page", route())
        compose.runOnUiThread { GlobalDialogController.dismiss() }   // the dialog is global: don't leave it to the next test
    }

    @Test fun feedbackAndReportAreStored() {
        withKid()
        for ((route, button, kind) in listOf(Triple("parent_setting_feedback_page", "ee", "feedback"), Triple("parent_setting_report_page", "kd", "accusation"))) {
            open(route)
            val fields = compose.onAllNodes(hasSetTextAction())
            fields[0].performTextInput("The $kind text")
            fields[1].performTextInput("13800138000")
            compose.onNodeWithText(button).performClick()
            await { server.store.messages.any { it.get("kind").asString == kind && it.get("content").asString == "The $kind text" } }
        }
    }

    @Test fun passcodeResetTakesTheSmsCodeThenTwoEqualEntries() {
        val kid = withKid()
        val phone = server.store.users.values.first { kid in it.kids }.mobile!!
        val vm = PwdResetViewModel()
        val before = server.lastCodeFor(phone)
        compose.runOnUiThread { vm.fetchCode() }
        await { server.lastCodeFor(phone) != before }
        compose.runOnUiThread { vm.code.value = server.lastCodeFor(phone)!!; vm.verifyCode() }
        await { vm.codeVerified.value }
        compose.runOnUiThread { vm.password.value = "2580"; vm.confirmPassword.value = "2581"; vm.checkPwd() }
        assertTrue(vm.passwordMismatch.value)
        compose.runOnUiThread { vm.confirmPassword.value = "2580"; vm.checkPwd() }
        await { server.store.users.values.any { it.mobile == phone && it.passcode == "2580" } }
    }

    @Test fun planCreationAsksUnpaidKidsToPayAndLetsPaidKidsOn() {
        val kid = withKid()
        open("parent_plan_create_choose_page", mapOf("kidId" to kid))
        await { compose.onAllNodesWithText("plan create choose create").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("plan create choose create")[0].performClick()
                await { route() == "pay_page" }
        pay(kid)
        open("parent_plan_create_choose_page", mapOf("kidId" to kid))
        await { compose.onAllNodesWithText("plan create choose create").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("plan create choose create")[0].performClick()
        // past the VIP gate: this kid has no textbook set yet, so the page asks for it first
        await { compose.onAllNodesWithText("plan create choose child info tip").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("parent_plan_create_choose_page", route())
    }

    @Test fun planPages() {
        val kid = withKid()
        opens("parent_plan_create_choose_page", mapOf("kidId" to kid))
        opens("parent_plan_create_page", mapOf("kidId" to kid, "categoryType" to CategoryType.CHINESE))
        opens("parent_err_book_plan_create_page", mapOf("kidId" to kid, "categoryType" to CategoryType.CHINESE, "planType" to ShareUiPlanCreatePlanType.Weak))
        opens("parent_plan_daily_page", mapOf("categoryType" to CategoryType.CHINESE))
        opens("parent_english_question_type_setting_page", mapOf<String, Any?>())
        opens("parent_plan_daily_words_manage_page", mapOf<String, Any?>())
        opens("parent_plan_history_page")
        opens("parent_ket_learn_plan_create_page", mapOf("kidId" to kid, "planType" to 4))
        opens("parent_ket_review_plan_create_page", mapOf("kidId" to kid, "planType" to 5))
        // detail pages of a plan the server doesn't hold: the error path keeps the page
        opens("parent_err_book_plan_detail_page", mapOf("kidId" to kid, "planId" to "p-none"))
        opens("parent_plan_review_page", mapOf("kidId" to kid, "planId" to "p-none"))
        opens("parent_ket_learn_plan_detail_page", mapOf("kidId" to kid, "planId" to "p-none"))
        opens("parent_ket_review_plan_detail_page", mapOf("kidId" to kid, "planId" to "p-none"))
    }
}
