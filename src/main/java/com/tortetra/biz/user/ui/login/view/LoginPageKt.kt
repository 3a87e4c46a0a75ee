/*
 * Builds the phone-number sign-in flow in Jetpack Compose: a login form, a bind-phone variant, a
 * code entry page, a screen for merging children records, and a helper that opens the system date
 * settings. LoginPage picks the login or bind layout from the view model's bind mode. It stacks
 * the code page, merge screen, error tip and loading dialog above that layout, each driven by
 * state on the same LoginViewModel. The page composables all receive that one view model and read
 * or write its state objects directly, so input, captcha result, countdown and merge selection
 * live there rather than in local state. Back presses are resolved top-down: an open dialog closes
 * first, then navigation pops, and a login page with nowhere to go exits only on a second press.
 */
package com.tortetra.biz.user.ui.login.view

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSavedStateRegistryOwner
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.error
import com.tortetra.base.firstAgreementUrl
import com.tortetra.base.pageHorizontalPadding
import com.tortetra.base.secondAgreementUrl
import com.tortetra.base.model.LocalWebPageParams
import com.tortetra.base.model.LocalWebTopBarStyle
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CommonVerifyDialog
import com.tortetra.base.views.common.CustomButton
import com.tortetra.base.views.common.LoadingDialog
import com.tortetra.biz.user.R
import com.tortetra.biz.user.ui.login.vm.LoginVMFactory
import com.tortetra.biz.user.ui.login.vm.LoginViewModel
import com.tortetra.common.extension.showShortAppRes
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.Logger
import com.tortetra.common.util.currentTimeMillis
import com.tortetra.common.util.getStatusBarHeight
import com.tortetra.common.util.getString
import com.tortetra.navigation.ZNavigator
import com.tortetra.navigation.compose.globaldialog.GlobalDialogContent
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.MainTextColor
import com.tortetra.ui.theme.PageBackground
import com.tortetra.ui.theme.TitleTextColor
import com.tortetra.ui.theme.appColors
import com.tortetra.ui.theme.appFontFamily
import com.tortetra.ui.theme.appTextStyle
import com.tortetra.ui.widget.safeNavigationBarsPadding
import com.tortetra.ui.widget.safeStatusBarsPadding
import kotlinx.coroutines.delay

/**
 * Tag shared by the enter, dispose and back-press log lines below, so one page session can be
 * followed through the log.
 */
const val logTag = "LoginPageTrace"
/**
 * isBind and fromUserInfoCheck reach the view model only through its factory; the composable
 * itself reads bind mode from the view model afterwards.
 */
@Composable
fun LoginPage(
    isBind:Boolean,
    fromUserInfoCheck:Boolean = false
) {
    // The factory runs only when no view model with key "login" exists in the current store owner;
    // otherwise the existing instance is returned with the arguments and state it was created
    // with, and new isBind or fromUserInfoCheck values are not applied to it.
    val viewModel : LoginViewModel = viewModel(
        key = "login",
        factory = LoginVMFactory(LocalSavedStateRegistryOwner.current, isBind, fromUserInfoCheck)
    )
    // Label built from the view model's identity hash, so log lines from separate view model
    // instances can be told apart; remembered per instance, it is rebuilt only when viewModel
    // changes.
    val vmTrace = remember(viewModel) { "loginPage@" + System.identityHashCode(viewModel) }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keyed on the flag, the effect restarts whenever the merge screen opens or closes, but hides
    // the soft keyboard only on the opening edge. This way a field focused underneath doesn't keep
    // the keyboard over the new layer.
    LaunchedEffect(viewModel.mergeDialogShown.value) {
        if (viewModel.mergeDialogShown.value) {
            keyboardController?.hide()
        }
    }
    // Same rule for the error tip: the keyboard is hidden when dialogShown turns true and left
    // alone when it turns false.
    LaunchedEffect(viewModel.dialogShown.value) {
        if (viewModel.dialogShown.value){
            keyboardController?.hide()
        }
    }
    val scope = rememberCoroutineScope()
    // The cast requires the page to be hosted with an Activity as its context; the activity is
    // kept so the second back press can finish it.
    val currentActivity = LocalContext.current as Activity
    // Time of the last back press that showed the exit hint. It starts at zero and survives
    // recompositions but not leaving composition.
    val backPressTime = remember { mutableLongStateOf(0L) }
    // Keyed on Unit, the effect runs once when the page enters composition, and its onDispose runs
    // once when the page leaves. The enter values are copied into locals first, while onDispose
    // reads the view model again, so the dispose line records the state at disposal time rather
    // than at entry.
    DisposableEffect(Unit) {
        val bindMode = viewModel.bindModeState.value
        val codeVisible = viewModel.codeVisible.value
        val mergeVisible = viewModel.mergeDialogShown.value
        Logger.info(
            logTag,
            "$vmTrace enter isBind=$bindMode fromUserInfo=$fromUserInfoCheck showCode=$codeVisible showMerge=$mergeVisible"
        )
        onDispose {
            Logger.info(
                logTag,
                "$vmTrace dispose isBind=${viewModel.bindModeState.value} fromUserInfo=$fromUserInfoCheck showCode=${viewModel.codeVisible.value} showMerge=${viewModel.mergeDialogShown.value}"
            )
        }
    }
    // Handles system back for the whole page. CodePage registers its own handler later in
    // composition, and that handler takes priority while the code page is composed.
    BackHandler {
        val bindMode = viewModel.bindModeState.value
        val codeVisible = viewModel.codeVisible.value
        val mergeVisible = viewModel.mergeDialogShown.value
        Logger.info(
            logTag,
            "$vmTrace backPressed isBind=$bindMode fromUserInfo=$fromUserInfoCheck showCode=$codeVisible showMerge=$mergeVisible"
        )
        // 优先关闭弹窗
        if (viewModel.dialogShown.value) {
            // Returning here ensures that closing the dialog never also navigates or counts toward
            // the exit double press.
            viewModel.hideDialog()
            return@BackHandler
        }
        // 判断是否可以从登录页面直接返回（无上一页面）
        if (ZNavigator.getRouteName().isNotBlank()) {
            // 可以返回上一页面
            ZNavigator.popBackStack()
        } else {
            // 无法返回，根据模式处理
            if (!viewModel.bindModeState.value) {
                // 不是绑定模式，判断双击退出
                val currentTime = currentTimeMillis()
                // Double-press exit with a 2000 ms window. With a first press at 10000, the hint
                // shows and 10000 is stored. A second press at 11500 (gap 1500) finishes the
                // activity. A press at 12500 instead (gap 2500) shows the hint again and restarts
                // the window.
                if (currentTime - backPressTime.longValue > 2000) {
                    showShortAppRes(getString(Res.R.string.press_again_to_exit))
                    backPressTime.longValue = currentTime
                } else {
                    // 第二次按下，退出应用
                    currentActivity.finish()
                }
            } else {
                // In bind mode with no route to return to, back still pops instead of offering the
                // exit hint.
                ZNavigator.popBackStack()
            }
        }
    }
    // Full-screen white container. Its children are composed in order, so each later child draws
    // above the earlier ones: base layout, code page, merge screen, error tip, then loading.
    Box(
        modifier = Modifier.fillMaxSize().background(
            Color.White
        ),
        contentAlignment = Alignment.TopStart,
    ){
        // Only one base layout is composed at a time, so switching bind mode replaces the login
        // form rather than stacking the bind layout on it. Each layout keeps its own remembered
        // focus state only while composed.
        if (viewModel.bindModeState.value){
            BindPage(viewModel)
        }else{
            LoginPageView(viewModel)
        }
        // The offset lambda returns the full width, so the code page slides in from the right edge
        // and leaves the same way over 300 ms. The base layout stays composed beneath it the whole
        // time.
        AnimatedVisibility(
            visible = viewModel.codeVisible.value,
            enter = slideInHorizontally(animationSpec = tween(300)){ it },
            exit = slideOutHorizontally(animationSpec = tween(300)) { it }
        ){
            CodePage(viewModel)
        }
        // Declared after the code page, so the merge screen draws above it if both flags are true
        // at once.
        AnimatedVisibility(
            visible = viewModel.mergeDialogShown.value,
            enter = slideInHorizontally(animationSpec = tween(300)){ it },
            exit = slideOutHorizontally(animationSpec = tween(300)) { it }
        ) {
            MergeKidView(viewModel)
        }
        // The error tip fades over every earlier layer in 200 ms. Its three callbacks map to
        // hiding the dialog, leaving bind mode and entering bind mode on the view model.
        AnimatedVisibility(
            visible = viewModel.dialogShown.value,
            enter = fadeIn(animationSpec = tween(200)),
            exit = fadeOut(animationSpec = tween(200))
        ) {
            BindErrTipView(
                modifier = Modifier.fillMaxSize(),
                onClose = {
                    viewModel.hideDialog()
                },
                onConfirmLogin = {
                    viewModel.exitBindMode()
                },
                onChangePhone = {
                    viewModel.enterBindMode()
                }
            )
        }
        // Composed last so the loading indicator sits above every other layer.
        LoadingDialog(viewModel.loading) {

        }
    }
}

/**
 * Code entry layer. It reads the phone number and code from the same view model state the form
 * below edits, and both its back routes call clearVerification instead of navigating.
 */
@Composable
fun CodePage(viewModel: LoginViewModel){
    // Composed after LoginPage's handler, this one receives system back while the code page is in
    // composition, including during its exit animation.
    BackHandler {
        viewModel.clearVerification()
    }
    // The empty no-ripple click handler absorbs taps so they don't fall through to the login form
    // drawn below this layer.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickableNoRipple { },
        contentAlignment = Alignment.Center){
        Image(
            painter = painterResource(Res.R.mipmap.login_page_bg),
            contentDescription = "",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        Column (
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxSize()
                .safeStatusBarsPadding()
        ){
            // The title bar back button clears verification, the same as system back, rather than
            // popping navigation.
            CommonTitleBar(
                backIcon = Res.R.mipmap.ic_back,
                backgroundColor = Color.Transparent,
                onBackClick = {
                    viewModel.clearVerification()
                }
            )
            Text(
                text = getString(Res.R.string.input_code_title),
                modifier = Modifier.padding(
                    start = 25.dp,
                    top = 20.dp,
                ),
                style = appTextStyle(
                    color = MainTextColor,
                    fontSize = 28.sp,
                    lineHeight = 40.sp
                )
            )
            // Formats the phone number currently held in the shared input state into the subtitle,
            // so it shows whatever was last typed on the login or bind form.
            Text(
                text = getString(Res.R.string.code_sent_to_phone, viewModel.phoneInput.value.text),
                modifier = Modifier.padding(
                    start = 25.dp,
                    top = 2.dp
                ),
                style = appTextStyle(
                    color = Color(0xFF797979),
                    fontSize = 14.sp,
                    lineHeight = 28.sp
                )
            )
            // Login is started by CodeView as soon as the code reaches its full length; this page
            // has no submit button.
            CodeView(
                modifier = Modifier.padding(start = 20.dp,top = 37.dp, end = 20.dp),
                codeField = viewModel.codeInput) {
                viewModel.login()
            }
            Box(
                modifier = Modifier
                    .padding(
                        horizontal = 25.dp,
                        vertical = 20.dp
                    )
                    .fillMaxWidth(),
                contentAlignment = Alignment.BottomCenter
            ){
                // While the countdown runs, the label shows the seconds from countdownSeconds;
                // otherwise it offers a resend.
                val countDownText = if (viewModel.countdownActive.value) {
                    getString(Res.R.string.resend_countdown, viewModel.countdownSeconds.intValue)
                } else {
                    getString(Res.R.string.resend_code)
                }
                Text(
                    text = countDownText,
                    modifier = Modifier.clickableNoRipple {
                        // Taps during an active countdown are ignored, so startCountdown isn't
                        // called again until the current cycle ends.
                        if (!viewModel.countdownActive.value) {
                            viewModel.startCountdown()
                        }
                    },
                    style = appTextStyle(
                        color = appColors.primary,
                        fontSize = 14.sp
                    )
                )
            }
        }
    }
}

/**
 * Code field made of boxes. A BasicTextField holds the value while the decoration box draws one
 * cell per position. The field writes filtered text into codeField, and onCodeInputDone fires when
 * the digit count reaches codeLength.
 */
@Composable
fun CodeView(modifier: Modifier = Modifier,codeField: MutableState<TextFieldValue>,codeLength:Int = 6,onCodeInputDone: () -> Unit){
    // Focus handle attached to the text field, so the auto-focus effect can focus it and bring up
    // the keyboard.
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Blink phase for a drawn cursor. The decoration box never invokes its inner text field, so
    // the field's own text and cursor are not drawn and this flag stands in for the cursor.
    var isCursorVisible by remember { mutableStateOf(false) }

    // 光标闪烁逻辑
    LaunchedEffect(Unit) {
        // Loops for as long as CodeView stays composed, flipping the flag every 500 ms; leaving
        // composition cancels the coroutine.
        while (true) {
            delay(500)
            isCursorVisible = !isCursorVisible
        }
    }

    // 自动提交逻辑
    LaunchedEffect(codeField.value.text.length) {
        // Keyed on length, the effect reruns on each length change and on first composition, so a
        // field that already holds codeLength digits submits at once. Typing the sixth digit of
        // the default six-digit code triggers one call.
        if (codeField.value.text.length == codeLength) {
            onCodeInputDone()
        }
    }

    // 自动聚焦
    LaunchedEffect(Unit) {
        delay(100)
        // Focus is requested 100 ms after the view enters composition.
        focusRequester.requestFocus()
    }

    BasicTextField(
        value = codeField.value,
        onValueChange = { newTextFieldValue ->
            // 只保留数字字符并限制长度
            val filteredText = buildString {
                // Non-digits are dropped from the whole new text, pasted text included: pasting
                // "12a3456" gives "123456".
                newTextFieldValue.text.forEach { char ->
                    if (char.isDigit()) {
                        append(char)
                    }
                }
            }

            if (filteredText.length <= codeLength) {
                // Only results of at most codeLength digits are stored. A longer result such as
                // "1234567" is ignored and the field keeps its previous value. The selection is
                // reset to the end because dropping characters could leave the incoming cursor
                // index past the shorter text.
                codeField.value = newTextFieldValue.copy(text = filteredText, selection = TextRange(filteredText.length))
            }
        },
        modifier = modifier
            .focusRequester(focusRequester),// 关键：绑定焦点请求器
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(
            onDone = {
                keyboardController?.hide()
            }
        ),
        decorationBox = {
            // 逐位显示验证码，输入框本身不显示
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Each cell shows its digit if the text reaches that position. The first empty
                // cell, where index equals the text length, shows the blinking bar. With "123"
                // entered, cells 0 to 2 show digits and cell 3 blinks. At full length no index
                // equals the length, so no cursor is drawn.
                repeat(codeLength) { index ->
                    val char = codeField.value.text.getOrNull(index)
                    // Each cell takes equal weight in the row, so the cells share the width evenly
                    // for any codeLength.
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 5.dp)
                            .weight(1f)
                            .height(65.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFFEAEBF6)),
                        contentAlignment = Alignment.Center
                    ) {
                        val digitStyle = appTextStyle(
                            color = if (char != null) MainTextColor else appColors.primary,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Bold
                        ).copy(platformStyle = PlatformTextStyle(includeFontPadding = false))

                        if (char != null) {
                            // 显示字符
                            Text(
                                text = char.toString(),
                                style = appTextStyle(
                                    color = MainTextColor,
                                    fontSize = 30.sp,
                                    fontWeight = FontWeight.Bold
                                ).copy(platformStyle = PlatformTextStyle(includeFontPadding = false))
                            )
                        } else if (index == codeField.value.text.length && isCursorVisible) {
                            // 显示闪烁光标
                            Text(
                                text = "|",
                                style = appTextStyle(
                                    color = appColors.primary,
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold
                                ).copy(platformStyle = PlatformTextStyle(includeFontPadding = false))
                            )
                        }

                    }
                }
            }
        }
    )
}

/**
 * Login form. A scrollable upper area holds the top image, titles, phone field, captcha and
 * send-code button. The agreement row is pinned below it, and the title bar is drawn over
 * everything.
 */
@Composable
fun LoginPageView(viewModel: LoginViewModel){
    val context = LocalContext.current
    // The FocusRequester is wrapped in state because PhoneNumTextEdit takes it as a MutableState.
    val focusRequester = remember { mutableStateOf(FocusRequester()) }
    // Updated by PhoneNumTextEdit's focus listener on every focus change.
    val hasFocus = remember { mutableStateOf(false) }
    // One timestamp is shared by both agreement links, so the 800 ms debounce applies across them
    // rather than per link.
    val lastClickTime = remember { mutableLongStateOf(0L) }
    val scrollState = rememberScrollState()
// 自动聚焦逻辑
    LaunchedEffect(Unit) {
        // Focus is requested only when no phone number has been entered yet, so composing the form
        // again with a filled number doesn't raise the keyboard.
        if (viewModel.phoneInput.value.text.length == 0){
            focusRequester.value.requestFocus()
        }
    }
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The upper box takes all the height left after the agreement row and the final spacer,
        // and it scrolls. When the keyboard opens, the spacer grows, the upper area shrinks and
        // scrolls, and the agreement row stays in view.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeNavigationBarsPadding()
        ) {
            // 顶部图片
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(Color.White)
                    .verticalScroll(scrollState),
            ) {
                // The image is 373 dp tall, while the title below starts 350 dp down from the
                // status bar inset, so the title overlaps the image's lower part.
                Image(
                    painter = painterResource(R.mipmap.login_top_bg),
                    contentDescription = "",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(373.dp),
                    contentScale = ContentScale.Crop
                )
                Column(
                    Modifier
                        .fillMaxSize()
                        .safeStatusBarsPadding()
                ) {
                    Text(
                        text = getString(Res.R.string.login_title),
                        modifier = Modifier.padding(start = 25.dp,top = 350.dp),
                        style = appTextStyle(
                            color = MainTextColor,
                            fontSize = 28.sp,
                            lineHeight = 40.sp
                        )
                    )
                    Text(
                        text = getString(Res.R.string.login_subtitle),
                        modifier = Modifier.padding(
                            start = 25.dp,
                            top = 8.dp
                        ),
                        style = appTextStyle(
                            color = Color(0xFF797979),
                            fontSize = 14.sp
                        )
                    )
                    // The phone input writes through viewModel::onPhoneNumChange, so the view
                    // model decides how the 11-character-limited value is stored.
                    PhoneNumTextEdit(
                        value = viewModel.phoneInput,
                        hasFocus = hasFocus,
                        focusRequester = focusRequester,
                        onChange = viewModel::onPhoneNumChange)
                    // key on captchaKey: whenever the view model changes this number, the captcha
                    // view is discarded and recomposed with fresh state.
                    key(viewModel.captchaKey.intValue) {
                        // The verify parameter, state changes and failures are all passed to the
                        // view model. onRetry opens the system-time dialog instead of retrying in
                        // place.
                        AliyunCaptchaView(
                            modifier = Modifier
                                .padding(start = 24.dp, top = 20.dp, end = 24.dp)
                                .fillMaxWidth(),
                            height = 54.dp,
                            onVerified = { captchaVerifyParam ->
                                viewModel.updateCaptchaVerifyParam(captchaVerifyParam)
                            },
                            onStateChange = viewModel::onCaptchaStateChanged,
                            onFailed = {
                                viewModel.onCaptchaFailed()
                            },
                            onRetry = {
                                showSystemTimeDialog(context)
                            },
                        )
                    }
                    // Sending the code is left entirely to onSendCodeClick; the button adds no
                    // checks of its own, the agreement checkbox included.
                    CustomButton(
                        modifier = Modifier.padding(start = 24.dp, top = 20.dp, end = 24.dp)
                            .fillMaxWidth(),
                        height = 59,
                        text = getString(Res.R.string.get_code),
                        onClick = {
                            viewModel.onSendCodeClick()
                        }
                    )
                }
            }
            // 协议区域
            Row(
                modifier = Modifier.padding(start = 24.dp, top = 10.dp, end = 24.dp, bottom = 40.dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {

                // The checkbox icon mirrors agreementChecked, and tapping the icon flips that view
                // model state directly.
                Image(
                    painter = painterResource(if(viewModel.agreementChecked.value) Res.R.mipmap.ic_checked else Res.R.mipmap.ic_unchecked),
                    contentDescription = "",
                    modifier = Modifier.size(16.dp).clickableNoRipple {
                        viewModel.agreementChecked.value = !viewModel.agreementChecked.value
                    },
                    contentScale = ContentScale.Fit
                )
                // Each entry in bookTitleMatches is coloured from its start for a fixed length: 8
                // characters for the first match and 6 for every later one, whatever the match's
                // own length. A first match starting at 10 is coloured from offset 10 up to, but
                // not including, 18.
                val highlightedText = buildAnnotatedString {
                    // 添加原始文本
                    append(viewModel.agreementText)

                    // 添加样式
                    viewModel.bookTitleMatches.forEachIndexed { index, matchResult ->
                        addStyle(
                            style = SpanStyle(
                                color = appColors.primary,
                            ),
                            start = matchResult.range.first,
                            end = if (index == 0) matchResult.range.first + 8 else matchResult.range.first + 6
                        )
                    }
                }
                // Click offsets are mapped back onto the same matches. An offset from the first
                // match's start through start+8 opens the first agreement, and one from the second
                // match's start through start+6 opens the second. Later matches are coloured but
                // open nothing.
                ClickableText(
                    text = highlightedText,
                    modifier = Modifier.padding(start = 6.dp),
                    style = appTextStyle(
                        color = appColors.secondaryText,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 14.sp
                    ),
                    onClick = { offset ->
                        // 检查点击位置是否在着重部分
                        viewModel.bookTitleMatches.forEachIndexed { index, matchResult ->
                            if (index == 0 && offset >= matchResult.range.first && offset <= matchResult.range.first + 8) {
                                // A tap within 800 ms of the last accepted one returns without
                                // navigating. With the last accepted tap at 5000, a tap at 5600 is
                                // dropped without moving the reference, and one at 5900 opens the
                                // page and becomes the new reference.
                                val currentTimestamp = currentTimeMillis()
                                if (currentTimestamp - lastClickTime.longValue > 800){
                                    lastClickTime.longValue = currentTimestamp
                                }else{
                                    return@ClickableText
                                }

                                val url = firstAgreementUrl
                                val title = getString(Res.R.string.first_agreement_title)
                                // Opens the first agreement in the local web view route, passing
                                // title, link and top bar style in one params object under the key
                                // "params".
                                val params = LocalWebPageParams(title = title, url = url, topBarStyle = LocalWebTopBarStyle.Report)
                                ZNavigator.navigateWithArguments("local_webView_Page", mapOf("params" to params))
                            } else if (index == 1 && offset >= matchResult.range.first && offset <= matchResult.range.first + 6) {
                                val currentTimestamp = currentTimeMillis()
                                if (currentTimestamp - lastClickTime.longValue > 800){
                                    lastClickTime.longValue = currentTimestamp
                                }else{
                                    return@ClickableText
                                }

                                // Same debounce and route as the first link, with the second
                                // agreement's link and title.
                                val url = secondAgreementUrl
                                val title = getString(Res.R.string.second_agreement_title)
                                val params = LocalWebPageParams(title = title, url = url, topBarStyle = LocalWebTopBarStyle.Report)
                                ZNavigator.navigateWithArguments("local_webView_Page", mapOf("params" to params))
                            }
                        }

                    }
                )
            }
            // Grows to the keyboard height while the IME is open, taking height from the weighted
            // area above so that area scrolls rather than being covered.
            Spacer(modifier = Modifier.windowInsetsBottomHeight(WindowInsets.ime))
        }
        // Drawn after the column so it stays above the scrolling content; its top padding converts
        // the status bar height from pixels to dp. The back button shows only when ZNavigator
        // reports a non-blank route name, the same test LoginPage uses before popping.
        CommonTitleBar(
            showBack = (ZNavigator.getRouteName().isNotBlank()),
            backIcon = R.mipmap.ic_login_back,
            backgroundColor = Color.Transparent,
            modifier = Modifier.padding(top = DensityUtil.px2dp(getStatusBarHeight()).dp),
            onBackClick = {
                ZNavigator.popBackStack()
            }
        )

    }

}
/**
 * Bind-phone layout. It has the same phone field, captcha and send-code button as the login form,
 * but with bind titles, no agreement row and no scrolling.
 */
@Composable
fun BindPage(viewModel: LoginViewModel){
    val context = LocalContext.current
    val focusRequester = remember { mutableStateOf(FocusRequester()) }
    val hasFocus = remember { mutableStateOf(false) }
// 自动聚焦逻辑
    LaunchedEffect(Unit) {
        // Unlike LoginPageView, this requests focus even when a phone number is already present.
        focusRequester.value.requestFocus()
    }
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // 背景图片
        Image(
            painter = painterResource(Res.R.mipmap.login_page_bg),
            contentDescription = "",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeStatusBarsPadding(),
            horizontalAlignment = Alignment.Start,
        ){
            // The back button shows only when ZNavigator reports a non-blank route name, and
            // pressing it pops navigation.
            CommonTitleBar(
                showBack = ZNavigator.getRouteName().isNotBlank(),
                backIcon = Res.R.mipmap.ic_back,
                backgroundColor = Color.Transparent,
                onBackClick = {
                    ZNavigator.popBackStack()
                }
            )
            Text(
                text = getString(Res.R.string.bind_phone_title),
                modifier = Modifier.padding(start = 25.dp, top = 20.dp, end = 25.dp),
                style = appTextStyle(
                    color = MainTextColor,
                    fontSize = 21.sp,
                    lineHeight = 29.sp
                )
            )
            Text(
                text = getString(Res.R.string.bind_phone_subtitle),
                modifier = Modifier.padding(
                    start = 25.dp,
                    top = 2.dp,
                    end = 25.dp
                ),
                style = appTextStyle(
                    color = Color(0xFF797979),
                    fontSize = 12.sp,
                    lineHeight = 24.sp
                )
            )
            // padTop 40 sets the field further below the subtitle than the default 30 used on the
            // login form.
            PhoneNumTextEdit(
                value = viewModel.phoneInput,
                padTop = 40,
                hasFocus = hasFocus,
                focusRequester = focusRequester,
                onChange = viewModel::onPhoneNumChange)

            // Keyed like the login form's captcha, so a captchaKey change also resets this
            // instance.
            key(viewModel.captchaKey.intValue) {
                AliyunCaptchaView(
                    modifier = Modifier
                        .padding(start = 24.dp, top = 20.dp, end = 24.dp)
                        .fillMaxWidth(),
                    height = 54.dp,
                    onVerified = { captchaVerifyParam ->
                        viewModel.updateCaptchaVerifyParam(captchaVerifyParam)
                    },
                    onStateChange = viewModel::onCaptchaStateChanged,
                    onFailed = {
                        viewModel.onCaptchaFailed()
                    },
                    onRetry = {
                        showSystemTimeDialog(context)
                    },
                )
            }
            CustomButton(
                modifier = Modifier
                    .padding(start = 24.dp, top = 20.dp, end = 24.dp)
                    .fillMaxWidth(),
                height = 59,
                text = getString(Res.R.string.get_code),
                onClick = {
                    viewModel.onSendCodeClick()
                }
            )
        }
    }
}

/**
 * Phone field with a leading icon and a hint. The typed value is capped at 11 characters, then
 * passed to onChange; when onChange is null, it is written straight into value.
 */
@Composable
fun PhoneNumTextEdit(value: MutableState<TextFieldValue>, padTop:Int = 30,hasFocus : MutableState<Boolean>,focusRequester: MutableState<FocusRequester>, onChange:((TextFieldValue) -> Unit)? = null){
    Box(
        modifier = Modifier
            .padding(start = 24.dp, top = padTop.dp, end = 24.dp)
            .clip(RoundedCornerShape(16.dp))
            .fillMaxWidth()
            .height(54.dp)
            .background(Color(0xFFEAEBF6))
            .focusRequester(focusRequester.value)
            .onFocusChanged {
                // Copies the focus state seen by the outer box into the caller's hasFocus holder
                // on every change.
                hasFocus.value = it.isFocused
            }
    ) {
        BasicTextField(
            value = value.value,
            onValueChange = { newValue ->
                // 限制输入长度为11位
                val limitedValue = if (newValue.text.length <= 11) {
                    newValue
                } else {
                    // Longer input, such as a 12-digit paste, is cut to its first 11 characters
                    // and the cursor moved to index 11, since the incoming selection may point
                    // past the cut.
                    newValue.copy(text = newValue.text.substring(0, 11), selection = TextRange(11))
                }
                onChange?.invoke(limitedValue) ?: run {
                    // invoke returns Unit, never null, so this fallback write runs only when
                    // onChange itself is null. With onChange set, the caller must store the value
                    // or the field won't change.
                    value.value = limitedValue
                }
            },
            textStyle = appTextStyle(
                color = MainTextColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), // 设置数字键盘
            singleLine = true,
            cursorBrush = SolidColor(appColors.primary),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(start = 44.dp, top = 16.dp, end = 20.dp, bottom = 16.dp)
                ) {
                    Box(modifier = Modifier.fillMaxWidth()) {
                        // 占位符
                        if (value.value.text.isEmpty()) {
                            Text(
                                text = getString(Res.R.string.phone_hint),
                                modifier = Modifier.align(Alignment.CenterStart),
                                style = appTextStyle(
                                    color = Color(0xFFCACBDD),
                                    fontSize = 16.sp
                                )
                            )
                        }
                    }
                    // The inner field is drawn after the hint box in the same padded area, so the
                    // hint occupies the spot where text appears and is removed once value is
                    // non-empty.
                    innerTextField()
                }

            }
        )
        // The icon starts 20 dp in and is 14 dp wide, so it ends before the 44 dp start padding
        // that the decoration box reserves for the text.
        Icon(
            painter = painterResource(R.mipmap.ic_phone),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 20.dp)
                .width(14.dp)
                .height(16.97.dp)
                .align(Alignment.CenterStart),
            tint = Color.Gray
        )
    }
}

/**
 * Opens the system date and time settings screen from any Context.
 */
fun openDateSettings(context: Context) {
    val intent = Intent(Settings.ACTION_DATE_SETTINGS)
    
    // 判断context是否为Activity，如果不是则添加Flag
    if (context !is Activity) {
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK; an
        // Activity context starts it in its own task without the flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // On devices with no activity for this action, a short toast is shown instead of letting
        // the exception propagate.
        showShortAppRes(getString(Res.R.string.date_settings_not_found))
    }
}

/**
 * Shown when a captcha view calls onRetry. Only the confirm callback does anything: it opens the
 * date settings with the captured context. The cancel and close callbacks are empty.
 */
fun showSystemTimeDialog(context: Context){
    GlobalDialogController.show(
        GlobalDialogContent.CommonVerifyDialogContent(
            title = getString(Res.R.string.system_time_dialog_title),
            desc = getString(Res.R.string.system_time_dialog_desc),
            confirmBtnTxt = getString(Res.R.string.go_to_settings),
            cancelBtnTxt = getString(Res.R.string.cancel),
            onCancel = {

            },
            onConfirm = {
                openDateSettings(context)
            },
            onClose = {

            }
        )
    )
}

/**
 * Merge screen shown over the login flow. It renders the view model's mergeKidItems by itemType,
 * lets the user pick an action row and, while action 3 is selected, delete kid rows, then submits
 * through mergeKids.
 */
@Composable
fun MergeKidView(viewModel: LoginViewModel){
    val scrollState = rememberScrollState()
    // The empty no-ripple click absorbs taps so they don't reach the layers below.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBackground)
            .clickableNoRipple {


            },
        contentAlignment = Alignment.TopStart,
    ){
        // A 110 dp strip at the top that fades from a translucent tint into the page background,
        // drawn beneath the title bar.
        Box(
            modifier = Modifier.fillMaxWidth().height(110.dp).background(
                Brush.verticalGradient(listOf(Color(0xFFAEA8F9).copy(alpha = 0.3f), PageBackground))
            )
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeStatusBarsPadding()
        ){
            // Back here pops navigation rather than clearing mergeDialogShown.
            CommonTitleBar(
                title = getString(Res.R.string.merge_kids_title),
                backIcon = Res.R.mipmap.ic_back_dark,
                backgroundColor = Color.Transparent,
                titleStyle = appTextStyle(
                    color = TitleTextColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 25.sp
                ),
                onBackClick = {
                    ZNavigator.popBackStack()
                }
            )
            // Takes the height left above the confirm button, so a long list scrolls while the
            // button stays visible.
            LazyColumn(
                modifier = Modifier.padding(horizontal = 24.dp).fillMaxWidth().weight(1f)
            ) {
                // The key joins id and itemType, so an action row and a kid row that share an id
                // still get distinct keys.
                items(
                    count = viewModel.mergeKidItems.size,
                    key = {
                        "${viewModel.mergeKidItems[it].id}_${viewModel.mergeKidItems[it].itemType}"
                    }
                ){ index ->
                    val item = viewModel.mergeKidItems[index]
                    // Rows are chosen by itemType, and any value other than 1 to 4 renders nothing
                    // for that key.
                    when(item.itemType){
                        // Type 1 is explanatory text with two highlighted parts.
                        1 ->{
                            val text = item.content ?: ""
                            val annotatedString = buildAnnotatedString {
                                append(text)
                                // The first highlight runs from the full-width opening parenthesis
                                // through the full-width closing one, the +1 including it. The
                                // content must contain both, opening first.
                                addStyle(
                                    style = SpanStyle(
                                        color = appColors.primary,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = appFontFamily
                                    ),
                                    start = text.indexOf("\uff08"),
                                    end = text.indexOf("\uff09") + 1
                                )
                                // The second highlight covers the two characters 9 and 8 places
                                // from the end; for a 20-character text, those are offsets 11 and
                                // 12. The content must be at least 9 characters long.
                                addStyle(
                                    style = SpanStyle(
                                        color = appColors.primary,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = appFontFamily
                                    ),
                                    start = text.length - 9,
                                    end = text.length - 7
                                )
                            }
                            Text(
                                text = annotatedString,
                                modifier = Modifier.padding(top = 19.dp, bottom = 10.dp).fillMaxWidth(),
                                style = appTextStyle(
                                    color = Color(0xFF6C6C6D),
                                    fontSize = 14.sp
                                )
                            )
                        }
                        // Type 2 is one kid row with avatar, nickname and grade; animateItem
                        // animates the row as it appears, moves or is removed.
                        2 ->{
                            Row(
                                modifier = Modifier.padding(top = 10.dp).clip(RoundedCornerShape(10.dp))
                                    .fillMaxWidth().height(42.dp)
                                    .background(Color(0xFFE7E7FF).copy(alpha = 0.5f))
                                    .padding(horizontal = 11.dp)
                                    .animateItem(),
                                verticalAlignment = Alignment.CenterVertically,
                            ){
                                // Loads the kid's avatar with a crossfade. On failure, a default
                                // avatar is chosen by sex: male for 1 and female for any other
                                // value, a missing kid included.
                                AsyncImage(
                                    model = ImageRequest.Builder(LocalContext.current)
                                        .data(item.kid?.avatarUrl)
                                        .crossfade(true)
                                        .error(if (item.kid?.sex == 1) Res.R.mipmap.default_avatar_male else Res.R.mipmap.default_avatar_female)
                                        .build(),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .clip(CircleShape)
                                        .size(30.dp)
                                        .background(PageBackground)
                                        .border(3.dp, Color(0xFFE8E7FD), CircleShape),
                                )
                                val text = item.kid?.nickname ?: ""
                                Text(
                                    text = text,
                                    modifier = Modifier.padding(start = 20.dp),
                                    style = appTextStyle(
                                        color = MainTextColor,
                                        fontSize = 14.sp,
                                        lineHeight = 20.sp
                                    ),
                                )
                                // The grade text takes the remaining width, which pushes the
                                // delete icon to the row's end.
                                val text1 = item.kid?.gradeText ?: ""
                                Text(
                                    text = text1,
                                    modifier = Modifier.padding(start = 20.dp).weight(1f),
                                    style = appTextStyle(
                                        color = MainTextColor,
                                        fontSize = 12.sp,
                                        lineHeight = 17.sp
                                    ),
                                )
                                // The delete icon appears only while action 3 is selected and more
                                // than two kid rows remain, so deleting through this icon never
                                // takes the list below two kid rows.
                                if (viewModel.mergeActionState.intValue == 3) {
                                    if (viewModel.mergeKidItems.filter { it.itemType == 2 }.size > 2) {
                                        Image(
                                            painter = painterResource(Res.R.mipmap.ic_delete),
                                            contentDescription = null,
                                            modifier = Modifier.width(14.dp).height(13.13.dp).clickableNoRipple {
                                                // Only the kid id is stored; the confirm handler
                                                // finds the row again by that id.
                                                viewModel.deletedKidIds = viewModel.mergeKidItems[index].kid?.kidId ?: ""
                                                // Setting the state object that CommonVerifyDialog
                                                // receives as showDialog opens the confirmation.
                                                viewModel.deleteDialogShown.value = true
                                            }
                                        )
                                    }
                                }

                            }
                        }
                        3 ->{
                            // Type 3 is a selectable action row. The row with id 1 gets a larger
                            // top gap, and the row whose id equals mergeActionState is filled and
                            // loses its border.
                            Box(
                                modifier = Modifier.padding(top = if (item.id == 1) 30.dp else 10.dp).clip(RoundedCornerShape(10.dp)).border(1.dp,
                                    if(viewModel.mergeActionState.intValue == item.id) Color.Transparent else Color(0xFFA7A3F1).copy(alpha = 0.5f),
                                    RoundedCornerShape(10.dp)
                                ).fillMaxWidth().height(40.dp).background(
                                    if(viewModel.mergeActionState.intValue == item.id) Color(0xFFFFCC38).copy(alpha = 0.5f) else PageBackground
                                ).clickableNoRipple {
                                    // Reads the id from mergeKidItems at this index when clicked,
                                    // rather than from the item captured at composition.
                                    viewModel.selectMergeAction(viewModel.mergeKidItems[index].id)
                                }.animateItem(),
                                contentAlignment = Alignment.Center,
                            ){
                                val text = item.content ?: ""
                                Text(
                                    text = text,
                                    style = appTextStyle(
                                        color = MainTextColor,
                                        fontSize = 12.sp,
                                        lineHeight = 17.sp
                                    ),
                                )
                            }
                        }
                        // Type 4 is a note line in the primary colour.
                        4 ->{
                            val text = item.content ?: ""
                            Text(
                                text = text,
                                modifier = Modifier.padding(top = 10.dp).fillMaxWidth().animateItem(),
                                style = appTextStyle(
                                    color = appColors.primary,
                                    fontSize = 12.sp,
                                    lineHeight = 20.sp
                                ),
                            )
                        }
                    }
                }
            }
            // The enabled state comes from mergeButtonEnabled, which the delete dialog recomputes
            // after each confirmation.
            CustomButton(
                modifier = Modifier.padding(start = pageHorizontalPadding, end = pageHorizontalPadding, bottom = 20.dp).fillMaxWidth(),
                height = 54,
                text = getString(Res.R.string.merge_confirm),
                isEnable = viewModel.mergeButtonEnabled,
                backgroundColorDisabled = Color(0xFFD0D5E1),
                disabledTextStyle = TextStyle(color = Color(0xFFE0E4ED)),
                onClick = {
                    viewModel.mergeKids()
                }
            )
        }
        // Confirmation for deleting the kid whose id the row's delete icon stored.
        CommonVerifyDialog(
            showDialog = viewModel.deleteDialogShown,
            content = getString(Res.R.string.delete_kid_title),
            cancelText = getString(Res.R.string.cancel),
            confirmText = getString(Res.R.string.delete_confirm),
            onCancel = {
            },
            onConfirm = {
                viewModel.mergeKidIndex = viewModel.mergeKidItems.indexOfFirst {
                    // Finds the first row with a matching kid id. The result is -1 if there is
                    // none, and then nothing is copied or removed.
                    it.kid?.kidId == viewModel.deletedKidIds
                }
                if (viewModel.mergeKidIndex!! >= 0) {
                    // A copy of the found row is kept in mergeKidItem before it is removed.
                    viewModel.mergeKidItem = viewModel.mergeKidItems[viewModel.mergeKidIndex!!].copy()
                    // Removes every row with that kid id, not only the one found. Afterwards the
                    // button is recomputed, whether or not a row matched: it is enabled when fewer
                    // than three kid rows remain, so deleting one of three rows enables it.
                    viewModel.mergeKidItems.removeIf { it.kid?.kidId == viewModel.deletedKidIds }
                }
                viewModel.mergeButtonEnabled.value = viewModel.mergeKidItems.count { it.itemType == 2 } < 3
            }
        )
    }
}
