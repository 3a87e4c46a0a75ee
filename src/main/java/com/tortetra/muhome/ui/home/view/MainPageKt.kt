/*
 * Hosts the main screen: a four-page pager over a bottom tab bar, backed by MainPageViewModel and
 * HomeViewModel. Several LaunchedEffects order the startup prompts (plan guide, VIP tip,
 * notification permission request or guide). Each waits in awaitMainPageDialogTurn with a
 * condition that needs this screen's entry to be current and resumed, the home to be ready, and no
 * update or global dialog showing. The page changes through tab clicks or through
 * ZNavigator.tabIndexFlow via PageIndexCollector. The page index is copied into
 * model.currentPageIndex so the parent tab (page 3) gets enter and leave callbacks.
 */
package com.tortetra.muhome.ui.home.view

import android.Manifest
import android.app.Activity
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevik.shm.parent.plan.home.SpecialHomeScreen
import com.drarevik.shm.parent.ui.home.ParentHomeView
import com.tortetra.base.views.dialog.AppUpdateDialogNew
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.GuideType
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getString2
import com.tortetra.common.util.markPermissionRequested
import com.tortetra.common.util.nowMillis
import com.tortetra.common.util.openNotificationSettings
import com.tortetra.common.util.setHomePromptTime
import com.tortetra.common.util.shouldPromptForHome
import com.tortetra.common.util.shouldRequestNotificationPermission
import com.tortetra.muhome.R
import com.tortetra.muhome.ui.home.vm.HomeVMFactory
import com.tortetra.muhome.ui.home.vm.HomeViewModel
import com.tortetra.muhome.ui.home.vm.MainPageVMFactory
import com.tortetra.muhome.ui.home.vm.MainPageViewModel
import com.tortetra.navigation.ZNavigator
import com.tortetra.navigation.compose.globaldialog.GlobalDialogContent
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.FontType
import com.tortetra.ui.theme.textStyle
import com.tortetra.ui.widget.safeNavigationBarsPadding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun MainPage() {
    val context = LocalContext.current
    // A new factory is built on every recomposition, but viewModel() only uses it when no
    // ViewModel exists yet under the key "MainPage". Later recompositions get the same instance
    // back.
    val factory = MainPageVMFactory(context)
    val model: MainPageViewModel = viewModel(
        key = "MainPage",
        factory = factory
    )

    val homeFactory = HomeVMFactory(context)
    val homeModel: HomeViewModel = viewModel(
        key = "HomeViewModel",
        factory = homeFactory
    )

    // The count comes from getTabCount (4). Page 0 is home, 1 is wrongs, 2 is tools and 3 is
    // parent, matching PagerPageContent and the four tab columns.
    val pageState = rememberPagerState(pageCount = { getTabCount() })

    // 返回
    val backPressTime = remember { mutableLongStateOf(0L) }

    // 弹窗
    val canShowPageDialogs = remember { mutableStateOf(false) }

    // The scope is tied to this composition and is used by the tab click handlers to launch
    // scrollToPage.
    val scope = rememberCoroutineScope()
    // This requires the composition to be hosted directly by an Activity; any other Context type
    // throws ClassCastException here.
    val activity = context as Activity
    val lifecycleOwner = LocalLifecycleOwner.current
    // This lifecycle keys the effects below. It is compared by identity with
    // ZNavigator.currentEntry's lifecycle to decide whether this screen is in front.
    val lifecycle = lifecycleOwner.lifecycle
    // The result goes to onNotificationPermissionResult. On denial it may set notificationPrompt,
    // which restarts the notification effect below.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        onNotificationPermissionResult(
            activity = activity,
            model = model,
            granted = granted,
        )
    }

    // 页面切换时同步 currentPageIndex
    LaunchedEffect(pageState.currentPage) {
        // The check uses the previous page, because currentPageIndex is only updated at the end.
        // For example, going from 3 to 1 calls onLeavePlanTab, and going from 0 to 3 calls
        // onEnterPlanTab.
        if (model.currentPageIndex == 3 && pageState.currentPage != 3) {
            Logger.error("MainPage", "------------currentPageIndex: ${model.currentPageIndex}")
            model.onLeavePlanTab()
        } else if (pageState.currentPage == 3) {
            model.onEnterPlanTab()
        }
        // This is assigned last so the next run of this effect compares against the page being
        // left.
        model.currentPageIndex = pageState.currentPage
    }

    // 等待弹窗时机
    LaunchedEffect(pageState.currentPage, canShowPageDialogs.value, lifecycle) {
        // This runs only on page 1 and only after the startup effect has set canShowPageDialogs.
        // Coming back to page 1 later runs it again, but planGuideChecked stops the guide from
        // showing twice.
        if (pageState.currentPage == 1 && canShowPageDialogs.value) {
            awaitPageDialogs(model, homeModel, lifecycle)
            showPlanGuideIfNeeded(model)
        }
    }

    // vip弹窗
    LaunchedEffect(homeModel.hasPendingVipTip.value, lifecycle) {
        // This condition leaves out vipTipDone and !hasPendingVipTip, which canShowPageDialogs
        // requires. Otherwise the pending tip would block itself forever.
        if (homeModel.hasPendingVipTip.value) {
            awaitMainPageDialogTurn {
                isHomeActive(lifecycle) && model.isHomeReady.value && !model.isUpdateDialogShown.value &&
                        !GlobalDialogController.isShowing
            }
            homeModel.showPendingVipTip()
        }
    }

    // 通知弹窗
    LaunchedEffect(model.notificationPrompt.value, lifecycle) {
        if (model.notificationPrompt.value) {
            // This waits for the full dialog turn, then asks shouldPromptForHome again, since time
            // may have passed while waiting.
            awaitPageDialogs(model, homeModel, lifecycle)
            if (shouldPromptForHome(activity)) {
                setHomePromptTime()
                showNotificationPermissionDialog(activity)
            }
            // Clearing the flag lets a later permission denial set it to true again, which
            // restarts this effect.
            model.notificationPrompt.value = false
        }
    }

    LaunchedEffect(Unit) {
        // Keyed on Unit, so the collection starts once and lasts as long as this composition.
        ZNavigator.tabIndexFlow.collect(PageIndexCollector(pageState))
    }

    // 延迟一秒后等待弹窗时机，再依次处理计划引导和通知引导
    LaunchedEffect(lifecycle) {
        // The startup prompts wait one second before checking whether they may show.
        delay(1000)

        // 等待其他弹窗
        awaitPageDialogs(model, homeModel, lifecycle)

        // The plan guide is shown through GlobalDialogController. Waiting again afterwards keeps
        // the notification step from starting until that guide is no longer showing.
        if (pageState.currentPage == 1) {
            showPlanGuideIfNeeded(model)
            awaitPageDialogs(model, homeModel, lifecycle)
        }

        // This is set only after the startup sequence, so the page-1 effect cannot show the plan
        // guide at the same moment as this one.
        canShowPageDialogs.value = true

        // 检查是否需要弹出通知引导
        if (!model.notificationPrompt.value && shouldPromptForHome(activity)) {
            // Android 13 及以上需要时先申请系统通知权限，否则直接弹引导弹窗
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && shouldRequestNotificationPermission(activity)
            ) {
                // The prompt time is recorded on both branches, so a permission request counts as
                // a prompt just like the guide dialog does.
                setHomePromptTime()
                markPermissionRequested()
                // The user's answer comes back through the permissionLauncher callback, not here.
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                setHomePromptTime()
                showNotificationPermissionDialog(activity)
            }
        }
    }

    BackHandler {
        // Each back press goes through the two-press exit check instead of the default back
        // behaviour.
        handleBackPress(backPressTime, activity)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // With user scrolling off, pages change only through tab clicks or tabIndexFlow.
                HorizontalPager(state = pageState, userScrollEnabled = false) { page ->
                    PagerPageContent(homeModel, model, this, page)
                }
            }
            // Each of the four columns has weight 1f, so the tabs share the row width equally.
            // Both the icon and the label of a tab switch pages.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .background(Color(color = 0xFFFBFBFB))
                    .safeNavigationBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 12.dp)
            ) {
                Column(
                    modifier = Modifier.height(45.dp).weight(1f).align(Alignment.CenterVertically)
                ) {
                    // The selected icon and the dark label colour appear only when currentPage
                    // matches this tab's index.
                    Image(
                        painter = painterResource(
                            if (pageState.currentPage == 0) R.mipmap.ic_tab_home_selected else R.mipmap.ic_tab_home
                        ),
                        contentDescription = "tabHome",
                        modifier = Modifier.width(24.dp).height(24.dp)
                            .align(Alignment.CenterHorizontally)
                            .clickableNoRipple { scrollToHomeTab(pageState, scope) })
                    Text(
                        text = getString2(Res.R.string.tab_home),
                        style = textStyle(
                            color = if (pageState.currentPage == 0) Color(color = 0xFF171717) else Color(
                                color = 0xFF7D7D7D
                            ),
                            fontSize = 10.sp,
                            lineHeight = 12.sp,
                            fontType = FontType.DEFAULT,
                        ),
                        modifier = Modifier.padding(top = 4.dp)
                            .align(Alignment.CenterHorizontally)
                            .clickableNoRipple { scrollToHomeTabAlt(pageState, scope) },
                    )
                }
                Column(
                    modifier = Modifier.height(45.dp).weight(1f).align(Alignment.CenterVertically)
                ) {
                    Image(
                        painter = painterResource(
                            if (pageState.currentPage == 1) R.mipmap.ic_tab_wrongs_selected else R.mipmap.ic_tab_wrongs
                        ),
                        contentDescription = "tab wrongs",
                        modifier = Modifier.width(24.dp).height(24.dp)
                            .align(Alignment.CenterHorizontally)
                            .clickableNoRipple { scrollToWrongsTab(pageState, scope) })
                    Text(
                        text = getString2(Res.R.string.tab_wrongs),
                        style = textStyle(
                            color = if (pageState.currentPage == 1) Color(color = 0xFF171717) else Color(
                                color = 0xFF7D7D7D
                            ),
                            fontSize = 10.sp,
                            lineHeight = 12.sp,
                            fontType = FontType.DEFAULT,
                        ),
                        modifier = Modifier.padding(top = 4.dp)
                            .align(Alignment.CenterHorizontally)
                            .clickableNoRipple { scrollToWrongsTabAlt(pageState, scope) },
                    )
                }
                Column(
                    modifier = Modifier.height(45.dp).weight(1f).align(Alignment.CenterVertically)
                ) {
                    Image(
                        painter = painterResource(
                            if (pageState.currentPage == 2) R.mipmap.ic_tab_tools_selected else R.mipmap.ic_tab_tools
                        ),
                        contentDescription = "tab tools",
                        modifier = Modifier.width(24.dp).height(24.dp)
                            .align(Alignment.CenterHorizontally)
                            .clickableNoRipple { scrollToToolsTab(pageState, scope) })
                    Text(
                        text = getString2(Res.R.string.tab_tools),
                        style = textStyle(
                            color = if (pageState.currentPage == 2) Color(color = 0xFF171717) else Color(
                                color = 0xFF7D7D7D
                            ),
                            fontSize = 10.sp,
                            lineHeight = 12.sp,
                            fontType = FontType.DEFAULT,
                        ),
                        modifier = Modifier.padding(top = 4.dp)
                            .align(Alignment.CenterHorizontally)
                            .clickableNoRipple { scrollToToolsTabAlt(pageState, scope) },
                    )
                }
                Column(
                    modifier = Modifier.height(45.dp).weight(1f).align(Alignment.CenterVertically)
                ) {
                    Image(
                        painter = painterResource(
                            if (pageState.currentPage == 3) R.mipmap.ic_tab_parent_selected else R.mipmap.ic_tab_parent
                        ),
                        contentDescription = "tab parent",
                        modifier = Modifier.width(24.dp).height(24.dp)
                            .align(Alignment.CenterHorizontally)
                            .clickableNoRipple { scrollToThirdTab(pageState, scope) })
                    Text(
                        text = getString2(Res.R.string.tab_parent),
                        style = textStyle(
                            color = if (pageState.currentPage == 3) Color(color = 0xFF171717) else Color(
                                color = 0xFF7D7D7D
                            ),
                            fontSize = 10.sp,
                            lineHeight = 12.sp,
                            fontType = FontType.DEFAULT,
                        ),
                        modifier = Modifier.padding(top = 4.dp)
                            .align(Alignment.CenterHorizontally)
                            .clickableNoRipple { scrollToThirdTabAlt(pageState, scope) },
                    )
                }
            }
        }

        // The dialog is composed only while isUpdateDialogShown is true. The state itself is
        // passed in so the dialog can clear it.
        if (model.isUpdateDialogShown.value) {
            AppUpdateDialogNew(
                isShow = model.isUpdateDialogShown,
                finishOnDismiss = model.updateForced,
                version = model.updateVersion,
                url = model.updateUrl
            )
        }
    }
}

/**
 * This must stay equal to the number of tab columns and the branches in PagerPageContent.
 */
private fun getTabCount() = 4

/**
 * 处理返回按钮按下事件
 * 实现双击返回键退出应用的功能
 *
 * @param backPressTime 上次按下返回键的时间戳，用于判断是否在2秒内连续按下两次
 * @param activity 当前Activity实例，用于调用finish()退出应用
 *
 * 工作流程：
 * 1. 比较当前时间与上次按下返回键的时间差
 * 2. 如果时间差大于2000毫秒(2秒)，显示提示信息并更新backPressTime
 * 3. 如果在2秒内再次按下返回键，则调用activity.finish()退出应用
 */
private fun handleBackPress(
    backPressTime: MutableLongState,
    activity: Activity
) {
    // For example, after a press at 10,000 ms, another at 11,500 ms (1,500 apart) finishes the
    // activity. A press at 12,500 ms (2,500 apart) shows the hint again and restarts the window.
    if (nowMillis() - backPressTime.longValue > 2000) {
        getString2(Res.R.string.press_again_to_exit).showShortAppText()
        backPressTime.longValue = nowMillis()
    } else {
        activity.finish()
    }
}

/**
 * 根据页码渲染对应页面内容
 *
 * @param homeModel 首页的业务ViewModel，用于管理首页的数据和状态
 * @param model 主页面ViewModel，用于管理页面切换和更新检查状态
 * @param page 当前显示的页面索引（0-3）
 */
@Composable
private fun PagerPageContent(
    homeModel: HomeViewModel,
    model: MainPageViewModel,
    scope: PagerScope,
    page: Int
) {
    // Any page outside 0..3 renders nothing.
    when (page) {
        0 -> HomePage(homeModel)
        1 -> SpecialHomeScreen()
        2 -> ToolsHomeView()
        3 -> {
            ParentHomeView(model.parentHomeState())
        }
    }
}

private fun scrollToToolsTab(
    pageState: PagerState,
    scope: CoroutineScope
) {
    // The call is skipped when the page is already selected. scrollToPage jumps straight to the
    // page without animation.
    if (pageState.currentPage != 2) {
        scope.launch {
            pageState.scrollToPage(2)
        }
    }
}

/**
 * This is bound to the tools label, while scrollToToolsTab is bound to the tools icon; both move
 * to page 2.
 */
private fun scrollToToolsTabAlt(
    pageState: PagerState,
    scope: CoroutineScope
) {
    if (pageState.currentPage != 2) {
        scope.launch {
            pageState.scrollToPage(2)
        }
    }
}

/**
 * This is bound to the parent icon and moves to page 3, which triggers onEnterPlanTab through the
 * page effect.
 */
private fun scrollToThirdTab(
    pageState: PagerState,
    scope: CoroutineScope
) {
    if (pageState.currentPage != 3) {
        scope.launch {
            pageState.scrollToPage(3)
        }
    }
}

/**
 * This is bound to the parent label and does the same as scrollToThirdTab.
 */
private fun scrollToThirdTabAlt(
    pageState: PagerState,
    scope: CoroutineScope
) {
    if (pageState.currentPage != 3) {
        scope.launch {
            pageState.scrollToPage(3)
        }
    }
}

/**
 * This is bound to the home icon and moves to page 0.
 */
private fun scrollToHomeTab(
    pageState: PagerState,
    scope: CoroutineScope
) {
    if (pageState.currentPage != 0) {
        scope.launch {
            pageState.scrollToPage(0)
        }
    }
}

/**
 * This is bound to the home label and does the same as scrollToHomeTab.
 */
private fun scrollToHomeTabAlt(
    pageState: PagerState,
    scope: CoroutineScope
) {
    if (pageState.currentPage != 0) {
        scope.launch {
            pageState.scrollToPage(0)
        }
    }
}

/**
 * This is bound to the wrongs icon. Reaching page 1 can restart the effect that shows the plan
 * guide.
 */
private fun scrollToWrongsTab(
    pageState: PagerState,
    scope: CoroutineScope
) {
    if (pageState.currentPage != 1) {
        scope.launch {
            pageState.scrollToPage(1)
        }
    }
}

/**
 * This is bound to the wrongs label and does the same as scrollToWrongsTab.
 */
private fun scrollToWrongsTabAlt(
    pageState: PagerState,
    scope: CoroutineScope
) {
    if (pageState.currentPage != 1) {
        scope.launch {
            pageState.scrollToPage(1)
        }
    }
}

/**
 * 处理通知权限请求结果
 * 根据用户是否授予权限以及是否应该提示用户，决定是否显示通知引导弹窗
 *
 * @param activity 当前Activity实例，用于检查是否应该提示用户
 * @param model 主页面ViewModel，用于控制通知提示状态
 * @param granted 布尔值，表示系统通知权限是否已授予：true表示已授予，false表示被拒绝
 */
private fun onNotificationPermissionResult(
    activity: Activity,
    model: MainPageViewModel,
    granted: Boolean,
) {
    // A grant does nothing. A denial sets the flag only if shouldPromptForHome still allows it,
    // and the notification effect then waits its turn before showing the guide dialog.
    val promptNeeded = !granted && shouldPromptForHome(activity)
    if (promptNeeded) {
        model.notificationPrompt.value = true
    }
}

private fun isHomeActive(lifecycle: Lifecycle): Boolean {
    // With a null currentEntry the comparison is false. Both conditions must hold, so a resumed
    // screen that is not the current entry fails.
    return ZNavigator.currentEntry?.lifecycle === lifecycle &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
}

private suspend fun awaitPageDialogs(
    model: MainPageViewModel,
    homeModel: HomeViewModel,
    lifecycle: Lifecycle
) {
    // The combined check in canShowPageDialogs is passed as the condition for
    // awaitMainPageDialogTurn.
    awaitMainPageDialogTurn {
        canShowPageDialogs(lifecycle, model, homeModel)
    }
}

/**
 * 检查是否可以显示页面弹窗
 * 综合判断当前页面状态和各种业务条件，决定是否允许展示弹窗
 *
 * @return 布尔值，true表示可以显示弹窗，false表示不可以
 * @param lifecycle 当前页面的生命周期对象
 * @param model 主页面ViewModel，包含页面状态信息
 * @param homeModel 首页ViewModel，包含首页业务状态
 *
 * 判断条件：
 * 1. 判断首页是否处于活跃状态
 *    - 当前页面入口必须等于目标生命周期
 *    - 生命周期状态必须至少是RESUMED（恢复状态）
 * 2. 首页UI是否已准备就绪（isHomeReady）
 * 3. 更新对话框是否未显示（!isUpdateDialogShown）
 * 4. VIP提示是否已完成（vipTipDone）
 * 5. 是否没有待显示的VIP提示（!hasPendingVipTip）
 * 6. 是否没有正在显示的对话框（!GlobalDialogController.isShowing）
 *
 * 只有所有条件都满足时，才允许显示页面弹窗
 */
private fun canShowPageDialogs(
    lifecycle: Lifecycle,
    model: MainPageViewModel,
    homeModel: HomeViewModel
): Boolean {
    // 判断首页是否处于活跃状态
    val homeResumed = ZNavigator.currentEntry?.lifecycle === lifecycle &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    // 综合判断所有条件是否满足
    return homeResumed &&
            model.isHomeReady.value &&
            !model.isUpdateDialogShown.value &&
            homeModel.vipTipDone.value &&
            !homeModel.hasPendingVipTip.value &&
            !GlobalDialogController.isShowing
}

/**
 * 显示通知权限引导弹窗
 *
 * @param activity 当前Activity实例，用于打开系统通知设置页面
 */
private fun showNotificationPermissionDialog(activity: Activity) {
    // Only confirm acts, by opening the system notification settings. The close and cancel
    // callbacks are empty.
    GlobalDialogController.show(
        GlobalDialogContent.CommonVerifyDialogContent(
            desc = getString2(Res.R.string.notification_dialog_desc),
            title = getString2(Res.R.string.notification_dialog_title),
            confirmBtnTxt = getString2(Res.R.string.notification_dialog_confirm),
            cancelBtnTxt = getString2(Res.R.string.cancel),
            onClose = {

            },
            onConfirm = {
                openNotificationSettings(activity)
            },
            onCancel = {

            }
        )
    )
}

/**
 * 未检查过且需要展示时，弹出计划引导并标记为已展示
 */
private fun showPlanGuideIfNeeded(
    model: MainPageViewModel
) {
    // planGuideChecked is set before the dialog is shown, so later runs of the page-1 effect skip
    // the guide for this ViewModel's lifetime.
    if (!model.planGuideChecked && Interfaces.getUserProvider().shouldShowGuide(GuideType.Plan)) {
        model.planGuideChecked = true
        GlobalDialogController.show(
            GlobalDialogContent.AppGuideDialogContent(
                guideType = GuideType.Plan,
                onConfirm = { guideType ->

                },
            )
        )
        // The guide is marked as shown as soon as show is called, not when the user confirms it.
        Interfaces.getUserProvider().markGuideShown(GuideType.Plan)
    }
}
