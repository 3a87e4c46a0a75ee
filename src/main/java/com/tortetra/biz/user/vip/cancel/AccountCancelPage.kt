/*
 * Renders the account-cancellation screen in two stages, and AccountCancelViewModel holds all of
 * the flow state. While cancelSucceeded is false, the screen shows a scrollable risk notice with
 * an agreement toggle. Once it is true, a verification-code entry view replaces the notice. Each
 * click handler is a small top-level function that forwards to a model method or flips a model
 * flag, so the composables only read state and report taps. Two verify dialogs and a loading
 * dialog are drawn over either stage, and each is shown by its own model flag.
 */
package com.tortetra.biz.user.vip.cancel

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CommonVerifyDialog
import com.tortetra.base.views.common.CustomButton
import com.tortetra.base.views.common.LoadingDialog
import com.tortetra.biz.user.R
import com.tortetra.biz.user.ui.login.view.CodeView
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.accentTextColor
import com.tortetra.ui.theme.appTheme
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.pageBackgroundColor
import com.tortetra.ui.theme.primaryTextColor
import com.tortetra.ui.theme.secondaryTextColor
import com.tortetra.ui.theme.titleBarColor
import com.tortetra.ui.widget.applySafeStatusBar

/**
 * Builds the first stage: warning text, a guide, three question sections, then an agreement row
 * that gates the Next button. The caller passes in its ColumnScope so that this content fills the
 * height left under the title bar.
 */
@Composable
private fun CancelRiskView(
  scope: ColumnScope,
  model: AccountCancelViewModel,
  scrollState: ScrollState,
) {
  // run makes the passed ColumnScope the receiver, which is what lets weight(1f) resolve here even
  // though the function is not itself a ColumnScope extension.
  scope.run {
    // The weighted column scrolls inside the leftover space; scrollState is created by the page,
    // so the same state object is passed in on each recomposition.
    Column(
      modifier =
        Modifier
          .fillMaxWidth()
          .weight(1f)
          .padding(horizontal = 20.dp)
          .verticalScroll(scrollState),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Image(
        painterResource(R.mipmap.k),
        "",
        Modifier
          .padding(top = 16.dp)
          .size(55.dp),
      )
      // The phone number falls back to an empty string when there is no user info or no
      // mobileText, so the message is still formatted instead of failing.
      Text(
        getString2(
          Res.R.string.ac,
          Interfaces.userProvider.getUserInfo()?.mobileText.orEmpty(),
        ),
        modifier = Modifier.padding(top = 20.dp),
        style =
          customTextStyle(
            primaryTextColor(),
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 24.sp,
          ),
      )

      // The outer top padding comes before clip and background, which makes it a margin; the inner
      // 14dp padding comes after them, so the text sits inset inside the tinted rounded box.
      Text(
        getString2(Res.R.string.ec),
        Modifier
          .padding(top = 30.dp)
          .clip(RoundedCornerShape(10.dp))
          .background(Color(0xB3FFECEC))
          .padding(14.dp),
        style =
          customTextStyle(
            Color(0xFFFF5151),
            fontSize = 14.sp,
            lineHeight = 26.sp,
          ),
      )
      Text(
        getString2(Res.R.string.Zb),
        modifier = Modifier.padding(top = 20.dp),
        style =
          customTextStyle(
            secondaryTextColor(),
            fontSize = 14.sp,
            lineHeight = 28.sp,
          ),
      )
      // The question titles and answers appear as three fixed pairs in this order: Ub with Tb, Wb
      // with Vb, Yb with Xb.
      AccountCancelProblemTitle(getString2(Res.R.string.Ub))
      Text(
        getString2(Res.R.string.Tb),
        style =
          customTextStyle(
            secondaryTextColor(),
            fontSize = 14.sp,
            lineHeight = 28.sp,
          ),
      )
      AccountCancelProblemTitle(getString2(Res.R.string.Wb))
      Text(
        getString2(Res.R.string.Vb),
        style =
          customTextStyle(
            secondaryTextColor(),
            fontSize = 14.sp,
            lineHeight = 28.sp,
          ),
      )
      AccountCancelProblemTitle(getString2(Res.R.string.Yb))
      Text(
        getString2(Res.R.string.Xb),
        style =
          customTextStyle(
            secondaryTextColor(),
            fontSize = 14.sp,
            lineHeight = 28.sp,
          ),
      )

      // The whole row, icon and label together, is the tap target, with no ripple; the icon is
      // chosen from model.agreed, so it switches as soon as the toggle updates that state.
      Row(
        modifier = Modifier.padding(top = 20.dp).clickableNoRipple { onCancelRiskAgreeClick(model) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Image(
          painterResource(if (model.agreed.value) Res.R.mipmap.k0 else Res.R.mipmap.l0),
          "",
          Modifier.size(11.dp),
        )
        Text(
          getString2(Res.R.string.Pb),
          modifier = Modifier.padding(start = 8.dp),
          style =
            customTextStyle(
              accentTextColor(),
              fontSize = 10.sp,
              lineHeight = 14.sp,
            ),
        )
      }
      Spacer(Modifier.height(20.dp))

      // The button is enabled only while model.agreed holds true, so Next cannot fire until the
      // user has ticked the agreement row above it.
      CustomButton(
        Modifier
          .padding(bottom = 20.dp)
          .fillMaxWidth(),
        59,
        5,
        16,
        text = getString2(Res.R.string.bc),
        isEnable = model.agreed,
        backgroundColor = Color(0xFFF27474),
        backgroundColorDisabled = Color(0xFFFD8888),
        shadowColor = Color(0xFFD0D5E1),
        shadowColorDisabled = Color(0xFFE0E4ED),
        onClick = { onCancelRiskNextClick(model) },
      )
      Text(
        getString2(Res.R.string.Sb),
        modifier =
          Modifier
            .padding(bottom = 24.dp)
            .fillMaxWidth(),
        style =
          customTextStyle(
            accentTextColor(),
            fontSize = 12.sp,
            lineHeight = 20.sp,
          ),
      )
    }
  }
}

/**
 * Flips the agreement flag in the model; the checkbox icon and the enabled state of the Next
 * button both follow it.
 */
private fun onCancelRiskAgreeClick(model: AccountCancelViewModel) {
  model.toggleAgreed()
}

/**
 * Next defers entirely to the model's onConfirmClick; the second verify dialog's confirm button
 * calls the same method.
 */
private fun onCancelRiskNextClick(model: AccountCancelViewModel) {
  model.onConfirmClick()
}

/**
 * Declared as a ColumnScope extension so that weight(1f) can claim the space under the title bar,
 * just as the risk view does.
 */
@Composable
private fun ColumnScope.CancelCodeView(model: AccountCancelViewModel) {
  Column(
    modifier =
      Modifier
        .fillMaxWidth()
        .weight(1f)
        .padding(horizontal = 20.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Text(
      getString2(Res.R.string.K2),
      modifier =
        Modifier
          .padding(top = 40.dp),
      style =
        customTextStyle(
          primaryTextColor(),
          fontSize = 28.sp,
          lineHeight = 40.sp,
        ),
    )
    // User info is read during composition, so the number shown reflects the provider at the last
    // recomposition; null falls back to empty text below.
    val userInfo = Interfaces.userProvider.getUserInfo()
    Text(
      getString2(Res.R.string.N2, userInfo?.mobileText.orEmpty()),
      modifier =
        Modifier
          .padding(top = 2.dp),
      style =
        customTextStyle(
          Color(0xFF797979),
          fontSize = 14.sp,
          lineHeight = 28.sp,
        ),
    )
    // CodeView is bound to model.codeInput and reports finished input through onCodeChanged, so
    // code handling lives in the model, not in this view.
    CodeView(
      Modifier.padding(top = 37.dp),
      codeField = model.codeInput,
      onCodeInputDone = model::onCodeChanged,
    )
    Box(
      modifier =
        Modifier
          .padding(horizontal = 5.dp, vertical = 20.dp)
          .fillMaxWidth(),
      contentAlignment = Alignment.Center,
    ) {
      // While loading is true, the label formats countdown.intValue into O2, for example a
      // remaining count of 42; otherwise it shows the static L2 resend text.
      Text(
        if (model.loading.value) {
          getString2(Res.R.string.O2, model.countdown.intValue)
        } else {
          getString2(Res.R.string.L2)
        },
        Modifier.clickableNoRipple { onCancelCodeClick(model) },
        style =
          customTextStyle(
            appTheme.primaryColor,
            fontSize = 14.sp,
          ),
      )
    }
  }
}

private fun onCancelCodeClick(model: AccountCancelViewModel) {
  // Taps during the countdown are ignored, so a second resend cannot be started while one is still
  // counting down.
  if (model.loading.value) return
  model.onResendClick()
}

// ---------- 页面入口 ----------

@Composable
fun AccountCancelPage() {
  // A fixed key means that, within the same ViewModelStoreOwner, the same model instance is
  // returned on each call; the factory runs only when that instance is first created.
  val model: AccountCancelViewModel =
    viewModel(
      key = "AccountCancelViewModel",
      factory = AccountCancelVMFactory(),
    )
  val scrollState = rememberScrollState()

  // 系统返回拦截：根据流程阶段决定回退行为
  BackHandler {
    // Uses the same stage-based branching as the title-bar back button.
    onPageBackClick(model)
  }

  Column(
    modifier =
      Modifier
        .fillMaxSize()
        .background(pageBackgroundColor())
        .applySafeStatusBar(),
  ) {
    // 标题栏
    CommonTitleBar(
      title = getString2(Res.R.string.fc),
      backIcon = Res.R.mipmap.l,
      onBackClick = { onTitleBarBackClick(model) },
      titleStyle =
        customTextStyle(
          titleBarColor(),
          fontSize = 18.sp,
          fontWeight = FontWeight.Normal,
          lineHeight = 25.sp,
        ),
    )

    // 页面主体区域
    if (!model.cancelSucceeded.value) {
      // Passes this Column's scope to the risk view so that it can use weight.
      CancelRiskView(this, model, scrollState)
    } else {
      CancelCodeView(model)
    }
    // 弹窗：重复确认
    CommonVerifyDialog(
      showDialog = model.showConfirm,
      content = getString2(Res.R.string.Rb),
      cancelText = getString2(Res.R.string.C),
      confirmText = getString2(Res.R.string.Qb),
      cancelColor = Color(0xFFFD8888),
      confirmColor = Color(0xFFF27474),
      onCancel = { dismissVerifyDialog(model) },
      onConfirm = { onVerifyDialogConfirm(model) },
    )
    // 弹窗：注销验证码校验
    CommonVerifyDialog(
      showDialog = model.codeVerified,
      content = getString2(Res.R.string.dc),
      cancelText = getString2(Res.R.string.Z1),
      confirmText = getString2(Res.R.string.cc),
      cancelColor = Color(0xFFA7A3F1),
      confirmColor = appTheme.primaryColor,
      onCancel = { onSecondDialogCancel(model) },
      onConfirm = { onSecondDialogConfirm(model) },
      onExtra = { dismissSecondDialog(model) },
    )
    // 全局 Loading 弹窗
    LoadingDialog(
      showDialog = model.codeSending,
      onUserClick = ::onLoadingChanged,
    )
  }
}

// ---------- 事件处理 ----------

private fun onPageBackClick(model: AccountCancelViewModel) {
  // In the code stage, back calls model.reset() and does not leave the page; in the risk stage it
  // gives ZNavigator a params map with account set to true.
  if (model.cancelSucceeded.value) {
    model.reset()
  } else {
    ZNavigator
      .setParams(mapOf("account" to true))
  }
}

/**
 * This is identical to onPageBackClick, so system back and title-bar back behave the same way;
 * change both together.
 */
private fun onTitleBarBackClick(model: AccountCancelViewModel) {
  if (model.cancelSucceeded.value) {
    model.reset()
  } else {
    ZNavigator
      .setParams(mapOf("account" to true))
  }
}

/**
 * Cancelling the first dialog only clears showConfirm, so the user stays on the risk view.
 */
private fun dismissVerifyDialog(model: AccountCancelViewModel) {
  model.showConfirm.value = false
}

/**
 * Confirming the first dialog asks the model for a cancellation code; this handler does not clear
 * showConfirm itself.
 */
private fun onVerifyDialogConfirm(model: AccountCancelViewModel) {
  model.requestCancelCode()
}

/**
 * Used as the second dialog's extra action; it only clears codeVerified, whereas its cancel button
 * calls onLoginClick.
 */
private fun dismissSecondDialog(model: AccountCancelViewModel) {
  model.codeVerified.value = false
}

/**
 * Confirm on the code dialog reuses onConfirmClick, the same entry point as the Next button on the
 * risk view.
 */
private fun onSecondDialogConfirm(model: AccountCancelViewModel) {
  model.onConfirmClick()
}

private fun onSecondDialogCancel(model: AccountCancelViewModel) {
  model.onLoginClick()
}

/**
 * Left empty, so user taps reported by the loading dialog change nothing here; its visibility
 * depends only on codeSending.
 */
private fun onLoadingChanged(it: Boolean) {}

/**
 * 注销指引中的问题标题（圆点 + 文字）。
 */
@Composable
fun AccountCancelProblemTitle(title: String) {
  Row(
    modifier =
      Modifier
        .padding(
          top = 10.dp,
          bottom = 5.dp,
        )
        .fillMaxWidth(),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Clipping comes before size and background, so the background fills a 10dp circle, drawn in
    // the same red as the Next button.
    Spacer(
      Modifier
        .clip(CircleShape)
        .size(10.dp)
        .background(Color(0xFFF27474)),
    )
    Text(
      title,
      modifier = Modifier.padding(start = 8.dp),
      style =
        customTextStyle(
          primaryTextColor(),
          fontSize = 14.sp,
          fontWeight = FontWeight.Normal,
          lineHeight = 28.sp,
        ),
    )
  }
}
