package com.tortetra.shengma

import android.content.Context
import android.os.Looper
import androidx.compose.ui.text.input.TextFieldValue
import androidx.test.core.app.ApplicationProvider
import com.tortetra.biz.user.ui.login.vm.LoginViewModel
import com.tortetra.biz.user.ui.userinfo.vm.UserInfoCheckViewModel
import com.tortetra.common.projectbase.Interfaces
import org.robolectric.Shadows.shadowOf

/** Waits until [done], running the main looper, where Retrofit's callbacks land (compose.waitUntil leaves them). */
fun AppTest.await(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** Asks for a code on the login page's own view model and signs in with the code the stand-in issued. */
fun AppTest.signIn(phone: String = "13800138000") {
    val vm = LoginViewModel(ApplicationProvider.getApplicationContext<Context>().resources)
    compose.runOnUiThread {
        vm.phoneInput.value = TextFieldValue(phone)
        vm.agreementChecked.value = true
        vm.captchaVerifyParam.value = "test"
        vm.validateInputs()
    }
    await { vm.countdownActive.value }
    compose.runOnUiThread {
        vm.codeInput.value = TextFieldValue(server.lastCodeFor(phone)!!)
        vm.login()
    }
    await { Interfaces.getUserProvider().isLogin() }
}

/** Signs in (unless signed in) and adds a kid through the kid info wizard's view model. */
fun AppTest.signInWithKid(phone: String = "13800138000", nickname: String = "小明", grade: Int = 3) {
    if (!Interfaces.getUserProvider().isLogin()) signIn(phone)
    val before = Interfaces.getUserProvider().getKidList()?.size ?: 0
    val vm = UserInfoCheckViewModel(ApplicationProvider.getApplicationContext<Context>().resources, true)
    compose.runOnUiThread {
        vm.nicknameInput.value = TextFieldValue(nickname)
        vm.selectedIndex.intValue = 0
        vm.gradeSelection.intValue = grade
        vm.addChild()
    }
    await { (Interfaces.getUserProvider().getKidList()?.size ?: 0) > before }
}
