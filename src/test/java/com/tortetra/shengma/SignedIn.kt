package com.tortetra.shengma

import android.content.Context
import android.os.Looper
import androidx.compose.ui.text.input.TextFieldValue
import androidx.test.core.app.ApplicationProvider
import com.tortetra.biz.user.ui.login.vm.LoginViewModel
import com.tortetra.biz.user.ui.userinfo.vm.UserInfoCheckViewModel
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.SharedPrefUtils
import com.tortetra.navigation.compose.globaldialog.GlobalDialogContent
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController
import org.robolectric.Shadows.shadowOf

/**
 * Waits until [done], running the main looper, where Retrofit's callbacks land (compose.waitUntil leaves them).
 * [done] runs under the stand-in's lock, which its threads hold while they change the store.
 */
fun AppTest.await(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
        if (synchronized(server.store) { done() }) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

private var phones = 0
/** A phone number not used before in this JVM (the stand-in server lives across tests). */
fun nextPhone() = "1380000" + (1000 + phones++)

/** Asks for a code on the login page's own view model and signs in with the code the stand-in issued. */
fun AppTest.signIn(phone: String = nextPhone()) {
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
fun AppTest.signInWithKid(phone: String = nextPhone(), nickname: String = "小明", grade: Int = 3) {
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
    await { !vm.submitting.value } // the survey's reply closes the wizard's page: a page opened before it would be the one closed
}

/** Opens the app as on a later start: the first-run guide already seen. */
fun AppTest.launchPastGuide() {
    SharedPrefUtils.commitBoolean("isGuideShown", true)
    launch()
}

/** A kid's first practice earns a badge: closes its pop-up, as the kid would, once it shows. */
fun AppTest.closeFirstBadge() {
    await { GlobalDialogController.contentFlow.value is GlobalDialogContent.BadgeDialogContent }
    compose.runOnUiThread { GlobalDialogController.dismiss() }
}
