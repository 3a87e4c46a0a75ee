/*
 * Composes a five-step pager that collects a nickname, a grade, and then Chinese, English and
 * maths books, all held in one UserInfoCheckViewModel. Swiping is off, so the page moves only when
 * the next button or the back controls call animateScrollToPage. A LaunchedEffect then copies the
 * pager's current page into model.step, which drives the bottom-area layout and the button state.
 * The next button routes to one suspend function per page, which checks or loads the next page's
 * data and scrolls only on success. Back handling depends on isAdd: true pops the navigator, false
 * needs a double press to finish the activity.
 */
package com.tortetra.biz.user.ui.userinfo.view

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSavedStateRegistryOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tortetra.base.model.CategoryType
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CustomButton
import com.tortetra.base.views.common.LoadingDialog
import com.tortetra.biz.user.R
import com.tortetra.biz.user.ui.userinfo.vm.UserInfoCheckVMFactory
import com.tortetra.biz.user.ui.userinfo.vm.UserInfoCheckViewModel
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getCurrentTime
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.navigation.compose.globaldialog.GlobalDialogContent
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.PageBackgroundColor
import com.tortetra.ui.theme.TextSecondaryColor
import com.tortetra.ui.theme.appColorScheme
import com.tortetra.ui.theme.appTextStyle
import com.tortetra.ui.widget.showSnackBar
import com.tortetra.ui.widget.applyStatusBarsPadding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tag shared by every trace log in this file, so a page's enter, page-change, next-click and
 * dispose events can be filtered together.
 */
const val traceTag = "UserInfoCheckTrace"

/**
 * Hosts the pager, title bar, bottom buttons and loading dialog. isAdd chooses the back behaviour
 * and whether the back arrow shows on the first page, and it is also passed to the view-model
 * factory.
 */
@Composable
fun UserInfoCheckPage(isAdd: Boolean) {
    // The factory is rebuilt on every composition, but viewModel uses it only when no model exists
    // yet under the key. An existing model therefore keeps the isAdd it was created with.
    val vmFactory = UserInfoCheckVMFactory(LocalContext.current.resources, isAdd)
    val viewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) {
        "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
    }
    // The fixed key returns the same model from this store owner for the page's lifetime, so the
    // pager position and the entered data survive recomposition.
    val model = viewModel<UserInfoCheckViewModel>(
        viewModelStoreOwner = viewModelStoreOwner,
        key = "userInfoCheck",
        factory = vmFactory
    )
    // The identity hash in the label separates log lines from different model instances, and
    // remember(model) recomputes it only when the model instance changes.
    val pageTrace = remember(model) { "userInfoCheck@${System.identityHashCode(model)}" }
    // The page count is read from the model through a lambda, so the pager picks up changes to
    // totalSteps. PagerPage renders content only for pages 0 to 4.
    val pagerState = rememberPagerState(pageCount = { getPageCount(model) })
    val coroutineScope = rememberCoroutineScope()
    // Height in dp of the bottom button area. The value 165 applies only until the page-change
    // effect first runs and replaces it.
    val bottomLoHeight = remember { mutableIntStateOf(165) }
    // Requires the composition's context to be an Activity, and the cast throws otherwise. The
    // activity is needed for finish in onBackPressed.
    val activity = LocalContext.current as Activity
    // Time of the last back press that showed the exit hint; 0 means there has been none yet.
    val lastBackTime = remember { mutableLongStateOf(0L) }

    // Keyed on Unit, so the enter log runs once when the page enters composition and the dispose
    // log runs once when it leaves.
    DisposableEffect(Unit) {
        enterEffect(pageTrace, isAdd, model, this)
    }
    BackHandler {
        onBackPressed(isAdd, lastBackTime, activity)
    }
    // Restarts each time the pager settles on a new current page. It is the only place in this
    // file that writes model.step, so step follows the pager rather than leading it.
    LaunchedEffect(pagerState.currentPage) {
        val prevPage = model.step.intValue
        Logger.error(
            traceTag,
            "$pageTrace pageChanged pagerPage=${pagerState.currentPage} oldCurrentPage=$prevPage hasBindShown=${model.bindShown.value} showBind=${model.gradeDataReady.value} needBind=${Interfaces.getUserProvider().getUserInfo()?.needBind}"
        )
        model.step.intValue = pagerState.currentPage
        model.refreshButtonState()
        // Page 0 gets the tallest area to fit the tip text and the possible login button. Page 1
        // has only the next button, and pages 2 and above also fit the upload-book row.
        if (model.step.intValue == 0) {
            bottomLoHeight.intValue = 200
        } else if (model.step.intValue == 1) {
            bottomLoHeight.intValue = 129
        } else {
            bottomLoHeight.intValue = 135
        }
        // bindShown makes the bind check run at most once per model: the first arrival at page 2
        // triggers it, and later returns to page 2 do not.
        if (model.step.intValue == 2 && !model.bindShown.value) {
            Interfaces.getUserProvider().checkBindInfo {
                onBindPromptDismiss()
            }
            model.bindShown.value = true
        }
    }
    // Only logs, and restarts whenever gradeDataReady or bindShown changes.
    LaunchedEffect(model.gradeDataReady.value, model.bindShown.value) {
        Logger.error(
            traceTag,
            "$pageTrace bindStateChanged currentPage=${model.step.intValue} showBind=${model.gradeDataReady.value} hasBindShown=${model.bindShown.value}"
        )
    }
    // Recomputes whether the next button is enabled whenever any input it depends on changes. The
    // nullable city and province codes are keys too, so clearing a selection also triggers it.
    LaunchedEffect(
        model.selectedIndex.intValue,
        model.nicknameInput.value.text,
        model.gradeSelection.intValue,
        model.areaSelection.selectedCity?.code,
        model.areaSelection.selectedProvince?.code
    ) {
        model.refreshButtonState()
    }

    Box(
        modifier = Modifier.fillMaxSize().background(PageBackgroundColor).applyStatusBarsPadding()
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // The back arrow shows from page 1 on, and on page 0 only in add mode, where
            // onBackClick pops the navigator.
            val titleVisible = model.step.intValue > 0 || isAdd == true
            CommonTitleBar(
                showBack = titleVisible,
                backIcon = R.mipmap.ic_title_back,
                backgroundColor = Color.White,
                onBackClick = {
                    onBackClick(model, isAdd, coroutineScope, pagerState)
                }
            )
            // With userScrollEnabled false, pages change only through the button handlers.
            // beyondViewportPageCount keeps one neighbouring page composed on each side.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth().weight(1f),
                beyondViewportPageCount = 1,
                userScrollEnabled = false
            ) { page ->
                PagerPage(model, this, page)
            }
            Column(
                modifier = Modifier.fillMaxWidth().height(bottomLoHeight.intValue.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (model.step.intValue == 0) {
                    val titleText = getString2(R.string.user_info_check_name_tip)
                    Text(
                        modifier = Modifier.padding(bottom = 18.dp).height(18.dp),
                        text = titleText,
                        style = appTextStyle(
                            color = Color(0xFF797979),
                            fontSize = 14.sp,
                            lineHeight = 18.sp
                        )
                    )
                }
                // The label and enabled state come from the model, and each tap goes through
                // onNextClick, which re-checks validity itself.
                CustomButton(
                    modifier = Modifier.padding(start = 24.dp, end = 24.dp),
                    height = 59,
                    text = model.titleText.value,
                    isEnable = model.buttonEnabled,
                    shadowColorDisabled = Color(0xFFD0D5E1),
                    backgroundColorDisabled = Color(0xFFE0E4ED),
                    onClick = {
                        onNextClick(pageTrace, model, coroutineScope, pagerState)
                    }
                )
                // Offered only on the name page, and only to users whose VIP is not active.
                if (model.step.intValue == 0 && !Interfaces.getUserProvider().isVipActive()) {
                    CustomButton(
                        modifier = Modifier.padding(start = 24.dp, top = 15.dp, end = 24.dp),
                        height = 59,
                        text = getString2(R.string.user_info_check_login),
                        backgroundColor = Color(0xFFECECFD),
                        borderColor = Color(0xFFD5D5F0),
                        textStyle = appTextStyle(
                            color = appColorScheme.primary,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 29.sp
                        ),
                        onClick = {
                            openLoginPage()
                        }
                    )
                }
                // The upload-book link shows only on the three subject pages.
                if (model.step.intValue == 2 || model.step.intValue == 3 || model.step.intValue == 4) {
                    Row(
                        modifier = Modifier.padding(top = 18.dp).fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = getString2(R.string.user_info_check_no_book_tip),
                            style = appTextStyle(
                                color = TextSecondaryColor,
                                fontSize = 16.sp,
                                lineHeight = 22.sp
                            )
                        )
                        Text(
                            text = getString2(R.string.user_info_check_upload_book),
                            style = appTextStyle(
                                color = appColorScheme.primary,
                                fontSize = 16.sp,
                                lineHeight = 22.sp
                            ),
                            modifier = Modifier.clickableNoRipple {
                                showUploadDialog()
                            }
                        )
                    }
                }
            }
        }
        // Visibility follows model.loadingState, which the step functions set around their suspend
        // calls.
        LoadingDialog(
            showDialog = model.loadingState,
            onUserClick = {
                onLoadingChange(it)
            }
        )
    }
}

private fun getPageCount(model: UserInfoCheckViewModel): Int {
    return model.totalSteps
}

/**
 * Logs entry right away and returns the onDispose result that DisposableEffect needs, so the
 * matching dispose log runs when the page leaves composition.
 */
private fun enterEffect(
    pageTrace: String,
    isAdd: Boolean,
    model: UserInfoCheckViewModel,
    disposableScope: DisposableEffectScope
): DisposableEffectResult {
    Logger.error(
        traceTag,
        "$pageTrace enter isAdd=$isAdd currentPage=${model.step.intValue} hasBindShown=${model.bindShown.value} showBind=${model.gradeDataReady.value}"
    )
    return disposableScope.onDispose {
        Logger.error(
            traceTag,
            "$pageTrace dispose currentPage=${model.step.intValue} hasBindShown=${model.bindShown.value} showBind=${model.gradeDataReady.value}"
        )
    }
}

private fun onBackPressed(isAdd: Boolean, lastBackTime: MutableLongState, activity: Activity) {
    // In add mode, back pops the navigator with no confirmation.
    if (isAdd) {
        ZNavigator.popBackStack()
        return
    }
    // A second back press within two seconds closes the activity
    val currentTime = getCurrentTime()
    // Worked example: with lastBackTime at 0, a press at 10000 gives a gap of 10000, which is over
    // 2000, so the hint shows and the time is stored. A second press at 11500 gives a gap of 1500
    // and finishes the activity.
    if (currentTime - lastBackTime.longValue > 2000) {
        showShortAppText(getString2(R.string.press_again_to_exit))
        lastBackTime.longValue = getCurrentTime()
        return
    }
    activity.finish()
}

/**
 * Title-bar back: on the first page in add mode it pops the navigator; otherwise it animates to
 * the page before model.step.
 */
private fun onBackClick(
    model: UserInfoCheckViewModel,
    isAdd: Boolean,
    coroutineScope: CoroutineScope,
    pagerState: PagerState
) {
    if (model.step.intValue == 0 && isAdd == true) {
        ZNavigator.popBackStack()
        return
    }
    coroutineScope.launch {
        pagerState.animateScrollToPage(model.step.intValue - 1)
    }
}

/**
 * Maps the pager index to content: 0 is the name page, 1 the grade page, and 2 to 4 the Chinese,
 * English and maths book pickers. All pages share the one model, and any other index renders
 * nothing.
 */
@Composable
private fun PagerPage(
    model: UserInfoCheckViewModel,
    pagerScope: PagerScope,
    page: Int
) {
    when (page) {
        0 -> UserInfoCheckViewName(
            modifier = Modifier.fillMaxSize(),
            viewModel = model
        )
        1 -> UserInfoCheckViewGrade(
            modifier = Modifier.fillMaxSize(),
            viewModel = model
        )
        2 -> UserinfoCheckViewSubject(
            modifier = Modifier.fillMaxSize(),
            viewModel = model,
            category = CategoryType.CHINESE.value
        )
        3 -> UserinfoCheckViewSubject(
            modifier = Modifier.fillMaxSize(),
            viewModel = model,
            category = CategoryType.ENGLISH.value
        )
        4 -> UserinfoCheckViewSubject(
            modifier = Modifier.fillMaxSize(),
            viewModel = model,
            category = CategoryType.MATH.value
        )
    }
}

/**
 * Refreshes the button state first, so submitEnabled reflects the latest input. On the last page
 * it submits through addChild without that check. On earlier pages a disabled state shows a
 * snackbar; otherwise the step's suspend function runs in the page's coroutine scope.
 */
private fun onNextClick(
    pageTrace: String,
    model: UserInfoCheckViewModel,
    coroutineScope: CoroutineScope,
    pagerState: PagerState
) {
    Logger.error(
        traceTag,
        "$pageTrace nextClick currentPage=${model.step.intValue} showBind=${model.gradeDataReady.value} hasBindShown=${model.bindShown.value} canNext=${model.submitEnabled.value} needBind=${Interfaces.getUserProvider().getUserInfo()?.needBind}"
    )
    model.refreshButtonState()
    if (model.step.intValue == 4) {
        model.addChild()
        return
    }
    if (!model.submitEnabled.value) {
        coroutineScope.launch {
            showSnackBar(getString2(R.string.user_info_check_cannot_next))
        }
        return
    }
    // Each case prepares the next page's data before scrolling: page 0 checks the nickname, and
    // pages 1 to 3 load the next subject's books.
    when (model.step.intValue) {
        0 -> coroutineScope.launch { submitFromName(model, pagerState) }
        1 -> coroutineScope.launch { gradeStep(model, pagerState) }
        2 -> coroutineScope.launch { chineseStep(model, pagerState) }
        3 -> coroutineScope.launch { englishStep(model, pagerState) }
        else -> coroutineScope.launch { scrollToNextPage(pagerState, model) }
    }
}

/**
 * The submitting flag blocks a second run while the nickname check is in flight. The finally block
 * clears both flags on every return path, including cancellation.
 */
private suspend fun submitFromName(model: UserInfoCheckViewModel, pagerState: PagerState) {
    if (model.submitting.value) {
        return
    }
    model.submitting.value = true
    model.loadingState.value = true
    try {
        val nickname = model.nicknameInput.value.text
        val nicknameCheck = model.checkNickname(nickname)
        // Ignore the result if the input changed while the check was running
        if (nickname != model.nicknameInput.value.text || !model.isStepValid()) {
            return
        }
        if (nicknameCheck.sensitive) {
            showShortAppText(getString2(R.string.user_info_check_nickname_invalid))
            return
        }
        if (nicknameCheck.errorMessage != null) {
            showShortAppText(nicknameCheck.errorMessage)
            return
        }
        // Grade options must exist before page 1 can show. If none are cached, getRemoteOptions is
        // tried once, and it counts only when it returns true and leaves a non-empty grade list.
        val hasGrades = model.checkOptions?.grade?.isNotEmpty() == true
        if (!hasGrades && !(model.getRemoteOptions() && model.checkOptions?.grade?.isNotEmpty() == true)) {
            showShortAppText(getString2(R.string.user_info_check_grade_load_failed))
            return
        }
        // Re-checked because the input can change during the suspending calls above.
        if (model.isStepValid()) {
            pagerState.animateScrollToPage(1)
        }
    } finally {
        model.loadingState.value = false
        model.submitting.value = false
    }
}

/**
 * Loads the Chinese books for the chosen grade, with semester 0, only when that list is empty, so
 * moving back and forward reuses earlier results. On failure the pager stays on page 1.
 */
private suspend fun gradeStep(model: UserInfoCheckViewModel, pagerState: PagerState) {
    if (model.chineseBooks.isEmpty()) {
        model.loadingState.value = true
        val result = model.getBooks(
            grade = model.gradeSelection.intValue,
            subject = CategoryType.CHINESE.value,
            semester = 0
        )
        model.loadingState.value = false
        if (!result) {
            showShortAppText(getString2(R.string.user_info_check_book_load_failed))
            return
        }
    }
    pagerState.animateScrollToPage(2)
}

/**
 * This loads the English books shown on page 3, but only when the English list is empty. On
 * failure the pager stays on page 2.
 */
private suspend fun chineseStep(model: UserInfoCheckViewModel, pagerState: PagerState) {
    if (model.englishBooks.isEmpty()) {
        model.loadingState.value = true
        val result = model.getBooks(
            grade = model.gradeSelection.intValue,
            subject = CategoryType.ENGLISH.value,
            semester = 0
        )
        model.loadingState.value = false
        if (!result) {
            showShortAppText(getString2(R.string.user_info_check_book_load_failed))
            return
        }
    }
    pagerState.animateScrollToPage(3)
}

/**
 * This loads the maths books shown on page 4, but only when the maths list is empty. On failure
 * the pager stays on page 3.
 */
private suspend fun englishStep(model: UserInfoCheckViewModel, pagerState: PagerState) {
    if (model.mathBooks.isEmpty()) {
        model.loadingState.value = true
        val result = model.getBooks(
            grade = model.gradeSelection.intValue,
            subject = CategoryType.MATH.value,
            semester = 0
        )
        model.loadingState.value = false
        if (!result) {
            showShortAppText(getString2(R.string.user_info_check_book_load_failed))
            return
        }
    }
    pagerState.animateScrollToPage(4)
}

/**
 * Fallback for steps the when in onNextClick does not name; it moves one page on without loading
 * anything.
 */
private suspend fun scrollToNextPage(pagerState: PagerState, model: UserInfoCheckViewModel) {
    pagerState.animateScrollToPage(model.step.intValue + 1)
}

/**
 * Navigates by route name to the login screen.
 */
private fun openLoginPage() {
    ZNavigator.navigate("login_page")
}

/**
 * Shows the upload-book dialog through the global dialog controller, and its dismiss callback goes
 * to onUploadDialogDismiss.
 */
private fun showUploadDialog() {
    GlobalDialogController.show(GlobalDialogContent.UploadBookDialogContent {
        onUploadDialogDismiss()
    })
}

private fun onLoadingChange(visible: Boolean) {
}

private fun onUploadDialogDismiss() {
}

private fun onBindPromptDismiss() {
}
