/*
 * Shows a full-screen splash in Compose and, until privacy consent is stored, a consent dialog,
 * then hands off to the subclass's jumpToHome at most once per instance. The stored flag seeds a
 * Compose state. While that state is false, the dialog shows and its agree callback stores
 * consent, runs the reporting and SDK setup, and navigates. Once it is true, composition navigates
 * directly. Subclasses supply jumpToHome and showPageAt, which the dialog's tab callback forwards
 * to.
 */
package com.tortetra.navigation

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.drarevik.share.util.UMengUtils
import com.tortetra.common.extension.getAppContext
import com.tortetra.common.projectbase.BaseActivity
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.BuglyReporting
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getString2
import com.tortetra.common.util.SharedPrefUtils
import com.tortetra.network.risk.DeviceReporter
import com.tortetra.ui.theme.AppTheme
import com.tortetra.ui.theme.rememberSystemBarController

abstract class ComposeSplashActivity : BaseActivity() {
    /**
     * Guards goNext because the else branch runs again on every recomposition; without it
     * jumpToHome could fire repeatedly. It is a plain field, so a new activity instance starts
     * with it false.
     */
    private var hasNavigated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            // Seeded once from the stored flag and handed to CusPrivacyDialog; reading .value
            // below makes the branch recompose when it changes.
            var isPrivacyChecked = remember {
                mutableStateOf<Boolean>(
                    SharedPrefUtils.getBoolean("is_privacy_checked", false)
                )
            }
            val systemBarController = rememberSystemBarController()
            // 屏幕比例宽于 375:812 时按屏幕高度缩放
            val computeScale = {
                val window = DensityUtil.getScreenWidth().toFloat() / DensityUtil.getScreenHeight()
                if (window > 0.46182266f) DensityUtil.getScreenHeightDp() / 812f
                else 1f
            }
            AppTheme {
                systemBarController.applyManagerTheme()
                Box(
                    modifier = Modifier.fillMaxSize().background(Color.White),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(R.mipmap.o),
                        contentDescription = "bg",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                    // computeScale is re-evaluated for each dimension. For example, on a screen
                    // wider than the ratio whose getScreenHeightDp is 667, the scale is 667/812 ≈
                    // 0.821, giving about 308 by 202 dp; narrower screens keep 375 by 246 dp.
                    Image(
                        painter = painterResource(R.mipmap.p),
                        contentDescription = "logo",
                        modifier = Modifier.width(375.dp * computeScale())
                            .height(246.dp * computeScale())
                    )
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.BottomCenter
                    ) {
                        // The inner full-size box pins this to the bottom. Its size passes through
                        // dp2px then px2dp, so it follows what those helpers return rather than
                        // the literal 185 by 103.
                        Image(
                            painter = painterResource(R.mipmap.q),
                            contentDescription = "slogan",
                            modifier = Modifier.width(DensityUtil.px2dp(DensityUtil.dp2px(185f)).dp)
                                .height(DensityUtil.px2dp(DensityUtil.dp2px(103f)).dp)
                        )
                    }
                    if (!isPrivacyChecked.value) {
                        val firstTitle = getString2(R.string.be)
                        val secondTitle = getString2(R.string.de)
                        // The reject callback only rewrites false and leaves isPrivacyChecked
                        // untouched here.
                        CusPrivacyDialog(
                            isPrivacyChecked,
                            firstTitle,
                            secondTitle,
                            // 隐私政策tab切换
                            { index: Int -> showPageAt(index) },
                            // 不同意隐私协议
                            { SharedPrefUtils.commitBoolean("is_privacy_checked", false) }
                        ) {
                            // 同意隐私政策
                            Logger.error(
                                "MainActivity",
                                "-----------onPravicyChecked----time:::: " + System.currentTimeMillis() + " "
                            )
                            // Stored before the reporting and SDK setup, so consent is kept even
                            // if a later step throws.
                            SharedPrefUtils.commitBoolean("is_privacy_checked", true)
                            DeviceReporter.scheduleReport()
                            // 延迟初始化
                            UMengUtils.initUmengDirect {
                                // The alias is added only when a user is already logged in.
                                if (Interfaces.getUserProvider().getUserInfo() != null) {
                                    val userInfo = Interfaces.getUserProvider().getUserInfo()
                                    UMengUtils.addAlias2(userInfo?.userId ?: "")
                                }
                            }
                            BuglyReporting.init(getAppContext())
                            // Navigates without delay right after agreement; the already-accepted
                            // path passes true. If the state later turns true, the guard ignores
                            // that second call.
                            goNext(false)
                        }
                    } else {
                        goNext(true)
                    }
                }
            }
        }
    }


    /**
     * 跳转页面，只执行一次
     */
    fun goNext(needDelay: Boolean) {
        if (hasNavigated) return
        hasNavigated = true
        jumpToHome(needDelay)
    }

    /**
     * 隐私政策确认后调用
     */
    abstract fun jumpToHome(needDelay: Boolean = false)

    /**
     * 显示指定页
     */
    abstract fun showPageAt(index: Int)
}
