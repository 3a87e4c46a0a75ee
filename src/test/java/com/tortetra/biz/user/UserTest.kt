package com.tortetra.biz.user

import android.content.Context
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.input.TextFieldValue
import androidx.test.core.app.ApplicationProvider
import com.tortetra.biz.user.ui.login.vm.LoginViewModel
import com.tortetra.biz.user.ui.userinfo.vm.UserInfoCheckViewModel
import androidx.compose.ui.test.onAllNodesWithText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.SharedPrefUtils
import com.tortetra.common.util.getString2
import com.tortetra.shengma.AppTest
import com.tortetra.shengma.await
import com.tortetra.shengma.launchPastGuide
import com.tortetra.shengma.nextPhone
import com.tortetra.shengma.signIn
import com.tortetra.shengma.signInWithKid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UserTest : AppTest() {
    private val users get() = Interfaces.getUserProvider()
    private val resources get() = ApplicationProvider.getApplicationContext<Context>().resources

    /** Runs one of the user service's suspending calls on the main thread, where its replies land. */
    private fun <T> call(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.Main).async { block() }
        await { job.isCompleted }
        @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class) return job.getCompleted()
    }

    @Test fun startRouteFollowsGuideLoginAndKid() {
        launchPastGuide()
        assertEquals("child_info_check_page", route())
        close()
        signInWithKid()
        launch()
        assertEquals("home", route())
    }

    @Test fun guideEndsOnTheKidInfoPage() {
        launch()
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(2)
        compose.waitForIdle()
        saveScreen("guide2")
        compose.onNodeWithText(com.tortetra.muhome.R.string.A1.getString2()).performClick()
        compose.waitForIdle()
        assertEquals("child_info_check_page", route())
        assertTrue(SharedPrefUtils.getBoolean("isGuideShown", false))
    }

    @Test fun loginTakesOnlyTheIssuedCode() {
        launchPastGuide()
        open("login_page")
        val phone = nextPhone()
        val vm = LoginViewModel(resources)
        compose.runOnUiThread {
            vm.phoneInput.value = TextFieldValue(phone); vm.agreementChecked.value = true
            vm.captchaVerifyParam.value = "test"; vm.validateInputs()
        }
        await { vm.countdownActive.value }
        val code = server.lastCodeFor(phone)!!
        compose.runOnUiThread { vm.codeInput.value = TextFieldValue(if (code == "100000") "100001" else "100000"); vm.login() }
        await { !vm.loading.value }
        assertFalse(users.isLogin())
        compose.runOnUiThread { vm.codeInput.value = TextFieldValue(code); vm.login() }
        await { users.isLogin() }
        assertEquals(phone, users.getUserInfo()?.mobileText)
        assertEquals("child_info_check_page", route())
    }

    @Test fun userServiceEditsAndRemovesKids() {
        launchPastGuide()
        signInWithKid(nickname = "小明")
        signInWithKid(nickname = "小红")
        val kid = users.getKidList()!!.first { it.nickname == "小明" }
        assertTrue(call { users.editChildInfo(mapOf("kidId" to kid.kidId, "nickname" to "大明")) })
        assertEquals("大明", server.store.kids[kid.kidId]!!.nickname)
        assertTrue(call { users.deleteChild(kid) })
        assertTrue(call { users.checkLogin() })
        assertEquals(listOf("小红"), users.getKidList()!!.map { it.nickname })
    }

    @Test fun kidWizardAddsTheKidAndItsSurvey() {
        signIn()
        launchPastGuide()
        assertEquals("child_info_check_page", route())
        val vm = UserInfoCheckViewModel(resources, false)
        compose.runOnUiThread {
            vm.nicknameInput.value = TextFieldValue("小刚"); vm.selectedIndex.intValue = 1; vm.gradeSelection.intValue = 2
            vm.addChild()
        }
        await { !vm.submitting.value }
        val kid = server.store.kids.values.single { it.userId == users.getUserInfo()!!.userId }
        assertEquals(listOf("小刚", 2, 2), listOf(kid.nickname, kid.sex, kid.grade))
        assertTrue(kid.survey != null)
        assertEquals(kid.id, users.getCurrentChild()!!.kidId)
    }

    @Test fun medalPageShowsTheKidsBadges() {
        signInWithKid()
        launchPastGuide()
        open("medal_page", mapOf("kidId" to users.getCurrentChild()!!.kidId))
        await { compose.onAllNodesWithText("初次练习").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun editProgressOpensOnTheKidsTextbook() {
        signInWithKid()
        launchPastGuide()
        open("child_practice_info_edit_page", mapOf("kidId" to users.getCurrentChild()!!.kidId, "grade" to 3))
        assertEquals("child_practice_info_edit_page", route())
        saveScreen("edit-progress")
    }
}
