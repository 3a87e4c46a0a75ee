/*
 * Chooses the first screen of the Compose navigation graph when the activity is created. The
 * choice comes from the guide-shown preference, the intent's login flag and kid-list error code,
 * and the user provider's login-required flow. The activity then hosts the app graph, a global
 * dialog layer and an effect that collects the login-required flow. When a login is required and
 * the guide has been shown, that effect waits for navigation to be ready, moves to the login page
 * and clears the flag. The start destination is remembered, so later login changes are handled by
 * the effect instead of a new start.
 */
package com.tortetra.navigation

import android.content.Context
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.tortetra.common.config.getInstance
import com.tortetra.common.projectbase.BaseActivity
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.SharedPrefUtils
import com.tortetra.navigation.compose.composeApp
import com.tortetra.navigation.compose.globaldialog.GlobalDialog
import com.tortetra.ui.theme.AppTheme
import com.tortetra.ui.widget.SystemUiControllerProvider
import kotlinx.coroutines.delay

open class ComposeActivity : BaseActivity() {
  var loginState : MutableState<Boolean> = mutableStateOf(false)
  var currentRoute : String = ""
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // 检查引导页是否显示过
    val isGuide = SharedPrefUtils.getBoolean(
      "isGuideShown",
      false
    )
    // A non-null saved state means the activity is being recreated, and composeApp receives this
    // as isResume.
    val isResume = savedInstanceState != null
    val transitLogin = intent.getBooleanExtra(
      "login",
      false
    )
    val kidListErrCode : String? = intent.getStringExtra(startupKidListErrCode)
    val vm = Interfaces.userProvider.loginRequiredFlow().value
    // Login comes first when the intent asks for it, a login is pending, or the kid list failed
    // with one of three codes; for example, errCode "105" with both flags false still yields true.
    val shouldLoginFirst = (transitLogin || vm) ||
        (kidListErrCode == "103") ||
        (kidListErrCode == "105") ||
        (kidListErrCode == "1001")
    // After the guide, the pending flag is consumed here because shouldLoginFirst already holds
    // it; on a first start, before the guide, the flag stays set.
    if (vm && isGuide) {
      Interfaces.userProvider.clearLoginRequired()
    }
    Logger.error(
      "loginTrace",
      "${"---------errCode:::"}$kidListErrCode${"------isResume::::"}$isResume${"----isLogin:::"}$transitLogin${"----shouldLoginFirst:::"}$shouldLoginFirst"
    )
    enableEdgeToEdge()
    setContent(
      content = {
        AppTheme(content = {
          SystemUiControllerProvider(true) {
            Box(
              modifier = Modifier.fillMaxSize()
            ) {
              // The guide page beats login, and login beats home. With no current kid, the child
              // info check page opens. Worked out once: a sign-out that clears the kid must not
              // rebuild the graph from another start.
              composeApp(
                startDestination = remember {
                  if (!isGuide) {
                    "guide_page"
                  } else if (shouldLoginFirst) {
                    "login_page"
                  } else if (Interfaces.userProvider.currentKid() != null) {
                    "home"
                  } else {
                    "child_info_check_page"
                  }
                },
                isResume = isResume
              )
              // 接收登录态变更，做页面跳转
              val startupLoginRequired: Boolean
                by Interfaces.userProvider
                  .loginRequiredFlow()
                  .collectAsState()
              LaunchedEffect(
                startupLoginRequired,
                isGuide
              ) {
                // The effect reruns whenever either key changes. It only acts when login is
                // required and the guide has been shown, read afresh (a first start shows it later).
                if (!startupLoginRequired || !SharedPrefUtils.getBoolean("isGuideShown", false)) {
                  return@LaunchedEffect
                }
                // 每 16ms 检查一次，直到可以导航
                while (!Interfaces.appProvider.isNavigationReady()) {
                  // Polls about once per frame without blocking the main thread, since delay
                  // suspends; the loop only ends when navigation is ready or the effect is
                  // cancelled.
                  delay(
                    16L
                  )
                }
                // The guard keeps a login page already in the back stack from being pushed twice;
                // otherwise the stack is popped with true before login_page is pushed.
                if (!ZNavigator.hasRoute("login_page")) {
                  ZNavigator.popBackStack(true)
                  ZNavigator.navigate("login_page")
                }
                // Clearing the flag turns startupLoginRequired false, which reruns the effect and
                // makes it return at the first check.
                Interfaces.userProvider.clearLoginRequired()
              }
              // Dialog显示在页面最上方
              GlobalDialog()
            }
          }
        })
      }
    )
    val flow = getInstance()
      .languageFlow()
      .value
    intent.action
    intent.data
  }

  /**
   * Shows a modal AlertDialog on the given context with a single OK button that only dismisses it,
   * and returns nothing to the caller.
   */
  fun showAlertDialog(
    context: Context,
    title: String,
    message: String
  ) {
    val builder = AlertDialog.Builder(context)
    builder.setTitle(title)
    builder.setMessage(message)
    // 关闭对话框
    builder.setPositiveButton(
      "OK"
    ) { dialog, _ ->
      dialog.dismiss()
    }
    builder.show()
  }
}
