/*
 * Acts as the launch and splash activity. jumpToHome checks the app signature, counts the start,
 * then runs getUserInfo, which opens HomeMainActivity once through openHome with the launch
 * intent's extras, data and a login flag, and then finishes. The needDelay field carries
 * jumpToHome's flag into getUserInfo, and homeJob keeps openHome from launching twice. showPageAt
 * maps indices to the agreement and privacy pages or to closing.
 */
package com.tortetra.shengma

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.os.Debug
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.tortetra.base.agreementUrl
import com.tortetra.base.privacyUrl
import com.tortetra.base.util.SPParamsUtil
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.SharedPrefUtils
import com.tortetra.common.util.isAppSignatureValid
import com.tortetra.navigation.ComposeSplashActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComposeSplashActivity() {

    /**
     * Set by the first openHome call and never cleared, so any later call returns without starting
     * a second home screen.
     */
    private var homeJob: Job? = null

    var needDelay = false

    override fun jumpToHome(needDelay: Boolean) {
        this.needDelay = needDelay
        // A failed signature check finishes the activity without counting a start or opening home.
        if(isAppSignatureValid(this)){
            SPParamsUtil.incrementAppStartCount()
            getUserInfo()
        }else{
            finish()
        }
    }

    override fun showPageAt(index: Int) {
        // Index -1 finishes; 0 and 1 open PrivacyWebActivity with a title and the agreement or
        // privacy URL; any other index does nothing.
        when (index) {
            -1 -> {
                finish()
            }

            0 -> {
                Intent(this, PrivacyWebActivity::class.java).also {
                    it.putExtra("title", "用户协议")
                    it.putExtra("url", agreementUrl)
                    startActivity(it)
                }
            }

            1 -> {
                Intent(this, PrivacyWebActivity::class.java).also {
                    it.putExtra("title", "隐私政策")
                    it.putExtra("url", privacyUrl)
                    startActivity(it)
                }
            }

            else -> {
            }
        }
    }

    private fun getUserInfo() {
        SPParamsUtil.setProBuyTipShown(false)
        val userProvider = Interfaces.getUserProvider()
        // With no cached kid list, home waits in lifecycleScope for the refresh. Otherwise home
        // opens at once and the refresh runs in the application's scope, which keeps running after
        // this activity finishes.
        if (userProvider.getKidList().isNullOrEmpty()) {
            lifecycleScope.launch {
                userProvider.refreshUserInfo(true)
                openHome(intent, needDelay)
            }
        } else {
            openHome(this.intent, needDelay)
            val app = this.application as App
            // Home is already opening; refresh the user info in the background
            app.scope.launch {
                val refresh = userProvider.refreshUserInfo(true)
                // Only a refresh returning true is checked; a logged-in user whose kid list is
                // still empty afterwards has their user data cleared.
                if (refresh == true) {
                    if (userProvider.getKidList().isNullOrEmpty() && Interfaces.getAppProvider()
                            .isLoggedIn()
                    ) {
                        userProvider.clearUserData()
                    }
                }
            }
        }
    }

    private fun openHome(intent: Intent?, needDelay: Boolean) {
        if (homeJob != null) {
            return
        }
        lifecycleScope.launch {
            // The 500 ms wait comes before the finishing check, so if the activity closes during
            // the wait, nothing is launched.
            if (needDelay) {
                delay(500)
            }
            if (isFinishing || isDestroyed) {
                return@launch
            }
            Intent(this@MainActivity, HomeMainActivity::class.java).also {
                if (intent != null) {
                    val extras = intent.extras
                    if (extras != null) {
                        it.putExtras(extras)
                    }
                }
                it.data = intent?.data
                // Reads the login state's current value once; the extra is added only when it is
                // true.
                val loginState = Interfaces.getUserProvider().getLoginState().value
                if(loginState){
                    it.putExtra("login",true)
                }
                startActivity(it)
                finish()
            }
        }.also {
            homeJob = it
        }
    }

    private fun isReleaseBuild(): Boolean {
        return applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0 && !Debug.isDebuggerConnected()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.onCreate, and only on Android 12 (S) and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            installSplashScreen()
        }
        super.onCreate(savedInstanceState)
        SharedPrefUtils.putBoolean("check_update", true)
    }
}
