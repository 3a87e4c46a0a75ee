package com.tortetra.base

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.tortetra.base.model.CategoryType
import com.tortetra.base.util.PracticeQuestionManager
import com.tortetra.base.util.runIfVip
import com.tortetra.base.webprotection.H5AssetLoader
import android.content.Context
import androidx.compose.ui.text.input.TextFieldValue
import com.tortetra.biz.user.ui.userinfo.vm.UserInfoCheckViewModel
import com.google.gson.JsonParser
import com.tortetra.biz.user.ui.login.vm.LoginViewModel
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.common.projectbase.model.QuestionShowType
import com.tortetra.shengma.AppTest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.server.Kid

/** Part "base": the local web host, question fetching, the VIP gate and the dialogs, against the stubs/ server. */
class BaseTest : AppTest() {
    /** Runs a suspending app call off the main thread while the main looper serves its callbacks. */
    private fun <T> await(block: suspend () -> T): T? {
        var result: Result<T>? = null
        @Suppress("OPT_IN_USAGE") GlobalScope.launch(Dispatchers.IO) { result = runCatching { block() } }
        compose.waitUntil(15_000) { result != null }
        return result!!.getOrThrow()
    }

    /** A grade-1 kid with the seed's textbooks, added the way the kid info wizard adds one. */
    private fun kid(): Kid {
        val before = server.store.kids.keys.toSet()
        val wizard = compose.runOnUiThread {
            UserInfoCheckViewModel(ApplicationProvider.getApplicationContext<Context>().resources, false).apply {
                nicknameInput.value = TextFieldValue("小明"); selectedIndex.intValue = 0; gradeSelection.intValue = 1
                chineseCheckValue.value = "cn-1-1"; mathCheckValue.value = "ma-1-1"; englishCheckValue.value = "en-1-1"
                addChild()
            }
        }
        compose.waitUntil(30_000) { server.store.kids.values.any { it.id !in before && it.textbook.size == 3 } && !wizard.submitting.value }
        compose.waitForIdle()
        return server.store.kids.values.first { it.id !in before }
    }

    @Test fun localWebHostRefusesTheHiddenPages() {
        val loader = H5AssetLoader(ApplicationProvider.getApplicationContext())
        fun status(url: String) = loader.shouldInterceptRequest(Uri.parse(url))?.statusCode
        assertNull(status("https://example.com/index.html"))
        assertEquals(403, status("http://localhost:8080/assets/html/contract/index.html"))
        assertEquals(403, status("http://localhost/assets/sm_h5/resources.h5b"))
        assertEquals(404, status("http://localhost/other/page.html"))
        // the pages come from the encrypted bundle behind the signature check: refused here
        assertEquals(503, status("http://localhost/assets/html/contract/index.html"))
    }

    @Test fun dailyQuestionsComeFromTheKidsTextbook() {
        val kid = kid()
        val feedback = await { PracticeQuestionManager.getDailyQuestionList(CategoryType.CHINESE.value, kid.id, "") }
        assertTrue(feedback.toString(), feedback != null)
        val questions = feedback!!.questions.orEmpty()
        assertTrue(feedback.toString(), feedback.isSuccess && questions.isNotEmpty())
        assertTrue(questions.all { it.pid!!.startsWith("cn-1-1-") && it.questionShowType == QuestionShowType.CHINESE_LISTEN_WRITE.value })
    }

    /** Binds this device's account to a new phone through the login page's model (the captcha stand-in passed). */
    private fun bindPhone() {
        val phone = "139" + (10_000_000 + server.store.users.size * 7919 + System.nanoTime() % 1000).toString().takeLast(8)
        val login = compose.runOnUiThread {
            LoginViewModel(ApplicationProvider.getApplicationContext<Context>().resources, isBind = true).apply {
                phoneInput.value = TextFieldValue(phone); updateCaptchaVerifyParam("stand-in"); onCaptchaResult("success")
                validateInputs()
            }
        }
        compose.waitUntil(10_000) { server.lastCodeFor(phone) != null }
        compose.runOnUiThread { login.codeInput.value = TextFieldValue(server.lastCodeFor(phone)!!); login.login() }
        compose.waitUntil(10_000) { Interfaces.userProvider.isLogin() }
        compose.waitForIdle()
    }

    @Test fun vipGate() {
        launch()
        val kid = kid()
        var ran = false
        compose.runOnUiThread { runIfVip(kid.id) { ran = true } }
        compose.waitForIdle()
        assertEquals("login_page", route())           // an account with no phone binds one first
        bindPhone()
        compose.runOnUiThread { runIfVip(kid.id) { ran = true } }
        compose.waitForIdle()
        assertFalse(ran)
        assertEquals("pay_page", route())
        saveScreen("base-vip-gate-pay_page")

        val order = await {
            RetrofitUtil.getApiService().post("api/app/v1/pay/create", mapOf("goodsId" to "1", "payType" to 2, "kidId" to kid.id)).execute()
        }!!.body()!!.string().let { JsonParser.parseString(it).asJsonObject["data"].asJsonObject["orderId"].asString }
        await { Interfaces.userProvider.checkLogin() }
        compose.runOnUiThread { runIfVip(kid.id) { ran = true } }
        assertFalse(ran)                               // an order alone makes no kid VIP
        server.store.markOrderPaid(order)
        await { Interfaces.userProvider.checkLogin() }
        compose.runOnUiThread { runIfVip(kid.id) { ran = true } }
        assertTrue(ran)
    }
}
