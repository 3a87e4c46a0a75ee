/*
 * Builds a three-layer review-plan creation flow in Compose, driven entirely by the state held in
 * one ReviewPlanCreateViewModel. Step1 is always composed underneath; Step2 slides up over it
 * while hasNotice is true, and Step3 slides up over both while tooFew is true, so the back actions
 * of each layer just clear those flags. Step3 collects start and end dates, a seek-bar point and a
 * checkbox, shows a live summary, and after a confirm dialog calls submitPlan and shows a
 * full-screen progress overlay. That overlay watches createStatus and either finishes, shows a
 * completion card or dismisses with a snackbar.
 */
package com.drarevik.shm.parent.plan.create

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.error
import coil3.request.placeholder
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.drarevik.shm.parent.plan.create.vms.ReviewPlanCreateVMFactory
import com.drarevik.shm.parent.plan.create.vms.ReviewPlanCreateViewModel
import com.drarevik.shm.parent.plan.ket.review.ReviewPlanPreviewRefreshEffect
import com.drarevik.shm.parent.plan.view.PlanDatePickerDialog
import com.tortetra.base.model.CategoryType
import com.tortetra.base.spacingSize
import com.tortetra.base.views.animateIntStepAsState
import com.tortetra.base.views.CustomSeekBar
import com.tortetra.base.views.NetErrorView
import com.tortetra.base.views.common.CommonVerifyDialog
import com.tortetra.base.views.common.CustomButton
import com.tortetra.base.views.common.LoadingDialog
import com.tortetra.common.util.getString
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.ColorTextHint
import com.tortetra.ui.theme.ColorTextPrimary
import com.tortetra.ui.theme.ColorTextSecondary
import com.tortetra.ui.theme.ColorWhite
import com.tortetra.ui.theme.appColors
import com.tortetra.ui.theme.appFontFamily
import com.tortetra.ui.theme.themeTextStyle
import com.tortetra.ui.widget.safeStatusBarsPadding
import com.tortetra.ui.widget.showSnackBar
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter

/**
 * Hosts all three steps in one Box, in the order Step1, Step2, Step3, loading dialog; later
 * children draw on top, so the creation flow only ever adds layers and never replaces the screen
 * below.
 */
@Composable
fun ReviewPlanCreatePage(
    categoryType: CategoryType,
    kidId: String = ""
) {
    // A new factory object is built on every recomposition, but it only matters the first time the
    // keyed ViewModel is created.
    val factory = ReviewPlanCreateVMFactory(categoryType = categoryType, kidId = kidId)
    // The key includes category and kidId, so each category/kid pair gets its own ViewModel. The
    // factory is used only when no ViewModel with this key exists yet.
    val viewModel = viewModel<ReviewPlanCreateViewModel>(
        key = "ReviewPlanCreatePage_${categoryType.value}_$kidId",
        factory = factory
    )

    // Both AnimatedVisibility blocks read MutableState values on the ViewModel, so setting
    // hasNotice or tooFew anywhere in the flow is enough to animate the matching step in or out.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ColorWhite)
    ) {
        // 基础界面（Step1）
        ReviewPlanCreateStep1(viewModel = viewModel)

        // 动画展开：Step2（滑入）
        AnimatedVisibility(
            visible = viewModel.hasNotice.value,
            enter = slideInVertically(
                animationSpec = tween(300),
                initialOffsetY = { fullHeight -> fullHeight }
            ),
            exit = slideOutVertically(
                animationSpec = tween(300),
                targetOffsetY = { fullHeight -> fullHeight }
            )
        ) {
            // The enter and exit offsets are the full layout height, so Step2 starts and ends
            // exactly one screen below its final position and slides over Step1 in 300 ms.
            ReviewPlanCreateStep2(viewModel = viewModel)
        }

        // Visibility is driven only by tooFew, independently of hasNotice, so Step3 can sit above
        // Step2, and clearing tooFew returns the user to Step2 rather than to Step1.
        AnimatedVisibility(
            visible = viewModel.tooFew.value,
            enter = slideInVertically(
                animationSpec = tween(300),
                initialOffsetY = { fullHeight -> fullHeight }
            ),
            exit = slideOutVertically(
                animationSpec = tween(300),
                targetOffsetY = { fullHeight -> fullHeight }
            )
        ) {
            ReviewPlanCreateStep3(viewModel = viewModel)
        }

        // Drawn last in the Box, so the loading dialog covers every step whenever
        // viewModel.loading is set.
        LoadingDialog(viewModel.loading) {

        }
    }
}

/**
 * First step: shows the book name and cover and lets the user pick one of two review modes, 1 or
 * 2, before moving on to Step2.
 */
@Composable
fun ReviewPlanCreateStep1(
    viewModel: ReviewPlanCreateViewModel
) {
    val scrollState = rememberScrollState()
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // The empty clickable absorbs taps on the background so that they are consumed here
        // instead of passing through.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ColorWhite)
                .clickableNoRipple {

                }
                .safeStatusBarsPadding()
        ) {
            // Unlike the later steps, this header leaves the screen through the navigator instead
            // of toggling a ViewModel flag.
            ReviewPlanCreateHeader(title = getString(Res.R.string.y4)) {
                ZNavigator.back()
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(scrollState)
                    .padding(horizontal = spacingSize),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 书名
                Text(
                    text = viewModel.bookName.value,
                    modifier = Modifier
                        .padding(top = 30.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color(0x33A7A3F1))
                        .padding(vertical = 5.dp)
                        .wrapContentSize(Alignment.Center),
                    style = themeTextStyle(
                        color = ColorTextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = 20.sp
                    )
                )

                // 封面图
                Box(
                    modifier = Modifier
                        .padding(top = 30.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .width(179.dp)
                        .height(243.dp)
                        .background(Color(0xFFF5F7F9)),
                    contentAlignment = Alignment.Center
                ) {
                    // The 179x243 dp frame around a 159x223 dp image leaves a 10 dp grey border on
                    // every side; the same mipmap serves as placeholder and error image, so a
                    // failed or empty coverUrl still fills the frame.
                    AsyncImage(
                        model = ImageRequest.Builder(LocalContext.current)
                            .data(viewModel.coverUrl.value)
                            .placeholder(Res.R.mipmap.F0)
                            .error(Res.R.mipmap.F0)
                            .crossfade(true)
                            .build(),
                        contentDescription = null,
                        modifier = Modifier
                            .width(159.dp)
                            .height(223.dp),
                        contentScale = ContentScale.Crop
                    )
                }

                // 两种复习方式选项
                Row(
                    modifier = Modifier
                        .padding(top = 40.dp)
                        .width(206.dp)
                        .height(36.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The two halves form one segmented control: the selected half gets the yellow
                    // background and white text, and the other half gets the grey background and
                    // secondary text.
                    Text(
                        text = getString(Res.R.string.A4),
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp, 0.dp, 0.dp, 8.dp))
                            .width(103.dp)
                            .height(36.dp)
                            .background(
                                if (viewModel.selectionMode.value == 1) Color(0xFFFFCC38) else Color(0xFFEFF1F6)
                            )
                            .wrapContentSize(Alignment.Center)
                            .clickableNoRipple {
                                // After the mode changes, refreshSelectedUnitIds is called at
                                // once, so the unit selection Step2 starts with always matches the
                                // mode shown here.
                                viewModel.selectionMode.value = 1
                                viewModel.refreshSelectedUnitIds()
                            },
                        style = themeTextStyle(
                            color = if (viewModel.selectionMode.value == 1) ColorWhite else ColorTextSecondary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal,
                            lineHeight = 20.sp
                        )
                    )
                    Text(
                        text = getString(Res.R.string.z4),
                        modifier = Modifier
                            .clip(RoundedCornerShape(0.dp, 8.dp, 8.dp, 0.dp))
                            .width(103.dp)
                            .height(36.dp)
                            .background(
                                if (viewModel.selectionMode.value == 2) Color(0xFFFFCC38) else Color(0xFFEFF1F6)
                            )
                            .wrapContentSize(Alignment.Center)
                            .clickableNoRipple {
                                viewModel.selectionMode.value = 2
                                viewModel.refreshSelectedUnitIds()
                            },
                        style = themeTextStyle(
                            color = if (viewModel.selectionMode.value == 2) ColorWhite else ColorTextSecondary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal,
                            lineHeight = 20.sp
                        )
                    )
                }
            }

            // 下一步按钮
            CustomButton(
                modifier = Modifier.padding(start = spacingSize, end = spacingSize, bottom = 60.dp),
                height = 59,
                text = getString(Res.R.string.v3),
                textStyle = themeTextStyle(
                    color = ColorWhite,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 28.sp
                )
            ) {
                // Sets only the flag; the Step2 layer appears through the AnimatedVisibility in
                // ReviewPlanCreatePage and starts its own data loading.
                viewModel.hasNotice.value = true
            }
        }

        // When loading has failed, NetErrorView is laid over the whole step; retry calls
        // loadInitialData on the same ViewModel instead of recreating the page.
        if (viewModel.loadFailed.value) {
            NetErrorView(
                onBack = { ZNavigator.back() },
                onRetry = { viewModel.loadInitialData() }
            )
        }
    }
}

/**
 * Second step: lets the user pick units or chapters and filters through ReviewScopePickView, shows
 * the animated count of selected units and questions, and calls getPlanOptions when Next is
 * pressed.
 */
@Composable
fun ReviewPlanCreateStep2(
    viewModel: ReviewPlanCreateViewModel
) {
    // The banner shows these animated values rather than the raw counts, so a change in selection
    // is stepped toward its new value instead of jumping there.
    val animatedQuestionCount by animateIntStepAsState(targetValue = viewModel.questionCount.intValue)
    val animatedCount by animateIntStepAsState(targetValue = viewModel.selectedUnitIds.size)
    val coroutineScope = rememberCoroutineScope()

    // The key is a plain copy of the ids, and List equality compares elements, so adding or
    // removing any id restarts this effect and refreshes both the preview and the question count.
    LaunchedEffect(viewModel.selectedUnitIds.toList()) {
        viewModel.updatePreview()
        viewModel.recalculateQuestionCount()
    }

    // The filter type is part of this key, so changing only the word filter still recalculates the
    // question count without refreshing the preview.
    LaunchedEffect(viewModel.selectedFilterType.intValue, viewModel.selectedUnitIds.toList()) {
        viewModel.recalculateQuestionCount()
    }

    // The English scope tab affects only the preview, so a tab switch reruns updatePreview alone.
    LaunchedEffect(viewModel.selectedTabIndex.intValue) {
        viewModel.updatePreview()
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer is removed and re-added only when the owner
    // changes, and it is removed when Step2 leaves composition.
    DisposableEffect(lifecycleOwner) {
        // A newly added lifecycle observer is brought up to the current state, so ON_RESUME fires
        // once when Step2 appears on a resumed screen, and again each time the screen comes back
        // to the foreground.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                coroutineScope.launch {
                    // Runs in the composition's coroutine scope, so the fetch is cancelled if
                    // Step2 leaves composition before it completes.
                    viewModel.fetchBookInfo(needRefreshDefault = true)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Step2 BackHandler：优先处理返回，禁止直接退出
    BackHandler {
        // Composed after Step1, this handler takes system back while Step2 is shown and only
        // slides the layer away; the same action is bound to the header arrow below.
        viewModel.hasNotice.value = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ColorWhite)
            .clickableNoRipple {

            }
            .safeStatusBarsPadding()
    ) {
        // Step2 Header：返回按钮自定义行为
        ReviewPlanCreateHeader(title = getString(Res.R.string.E4)) {
            viewModel.hasNotice.value = false
        }
        Column(
            modifier = Modifier
                .padding(top = 10.dp)
                .background(Color(0xFFFFE9E4))
                .fillMaxWidth()
                .height(80.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = getString(Res.R.string.B4),
                style = themeTextStyle(
                    color = ColorTextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 14.sp
                )
            )
            // The Chinese category uses its own format string; every other category shares the
            // second one, and both take the animated unit count and question count as text.
            Text(
                text = if (viewModel.category == CategoryType.CHINESE) {
                    getString(Res.R.string.D4, animatedCount.toString(), animatedQuestionCount.toString())
                } else {
                    getString(Res.R.string.C4, animatedCount.toString(), animatedQuestionCount.toString())
                },
                modifier = Modifier.padding(top = 12.dp),
                style = themeTextStyle(
                    color = ColorTextPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 14.sp
                )
            )
        }
        Box(
            modifier = Modifier
                .padding(horizontal = spacingSize)
                .fillMaxWidth()
                .weight(1f)
        ) {
            // Receives the ViewModel's own state holders instead of plain values, so selections
            // made in the picker land directly in selectedTabIndex, selectedFilterType and
            // selectedUnitIds and restart the effects above.
            ReviewScopePickView(
                dataSource = viewModel.chapters,
                showChineseWordSetting = viewModel.category == CategoryType.CHINESE,
                isChapter = viewModel.category == CategoryType.CHINESE,
                engScopeMode = viewModel.selectedTabIndex,
                showEngDailyScope = viewModel.category == CategoryType.ENGLISH,
                selectedWordsType = viewModel.selectedFilterType,
                selectedItems = viewModel.selectedUnitIds,
                specialItemIds = viewModel.excludedOptions
            )
        }

        // Enabled only while canNext is true; in the disabled state the grey colors below take the
        // place of the normal style.
        CustomButton(
            modifier = Modifier.padding(start = spacingSize, end = spacingSize, bottom = 60.dp),
            height = 59,
            text = getString(Res.R.string.v3),
            textStyle = themeTextStyle(
                color = ColorWhite,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 28.sp
            ),
            isEnable = viewModel.canNext,
            backgroundColorDisabled = Color(0xFFD0D5E1),
            shadowColorDisabled = Color(0xFFE0E4ED),
            disabledTextStyle = themeTextStyle(
                color = Color(0xFFA8AEBC),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 28.sp
            )
        ) {
            // Step2 itself does not change any flag here; Step3 appears only when tooFew becomes
            // true.
            viewModel.getPlanOptions()
        }
    }
}

/**
 * Third step: sets the plan's start and end dates and its intensity, shows a live summary, and
 * submits the plan through a confirm dialog and the progress overlay.
 */
@Composable
fun ReviewPlanCreateStep3(
    viewModel: ReviewPlanCreateViewModel
) {
    val scrollState = rememberScrollState()
    // Step3 is composed after Step2, so this handler takes back first and returns the user to
    // Step2 while Step2 stays visible.
    BackHandler {
        viewModel.tooFew.value = false
    }
    // Keyed to this ViewModel, the effect's callback re-requests plan options, so the Step3
    // numbers are reloaded when it fires.
    ReviewPlanPreviewRefreshEffect(screenKey = viewModel) {
        viewModel.getPlanOptions()
    }
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ColorWhite)
                .clickableNoRipple {

                }
                .safeStatusBarsPadding()
        ) {
            ReviewPlanCreateHeader(title = getString(Res.R.string.T4)) {
                viewModel.tooFew.value = false
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(ColorWhite)
                    .verticalScroll(scrollState)
                    .padding(horizontal = spacingSize)
            ) {
                LabelItem(
                    label = getString(Res.R.string.R4)
                )
                // true selects the start-date row; the row below passes false for the end date,
                // and both rows edit the same ViewModel.
                Step3DateItem(viewModel, true)
                Text(
                    text = getString(Res.R.string.S4),
                    modifier = Modifier.padding(top = 10.dp),
                    style = themeTextStyle(
                        color = ColorTextHint,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = 17.sp
                    )
                )
                LabelItem(
                    label = getString(Res.R.string.I4)
                )
                Step3DateItem(viewModel, false)
                LabelItem(
                    label = getString(Res.R.string.J4)
                )
                // The seek bar opens at the stored seekBarValue, and each change is written back
                // before recalculatePlan, so the summary card below is always computed from the
                // new value.
                CustomSeekBar(
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .fillMaxWidth(),
                    data = viewModel.seekBarPoints,
                    defaultValueIndex = viewModel.seekBarValue.intValue,
                    onValueChange = {
                        viewModel.seekBarValue.intValue = it.value
                        viewModel.recalculatePlan()
                    }
                )
                Step3ReviewSummaryView(viewModel = viewModel)

                // The noun placed into the label depends on the category: Chinese, math, and one
                // shared string for every other category.
                LabelItem(
                    label = getString(
                        Res.R.string.F4,
                        if (viewModel.category == CategoryType.CHINESE) {
                            getString(Res.R.string.E)
                        } else if (viewModel.category == CategoryType.MATH) {
                            getString(Res.R.string.V2)
                        } else {
                            getString(Res.R.string.g0)
                        }
                    )
                )

                Row(
                    modifier = Modifier
                        .padding(top = 20.dp)
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon and the caption next to it flip the same hasSelectedUnits flag, so
                    // either one acts as the checkbox, and the icon switches between two mipmaps.
                    Image(
                        painter = painterResource(id = if (viewModel.hasSelectedUnits.value) Res.R.mipmap.k0 else Res.R.mipmap.l0),
                        contentDescription = "",
                        modifier = Modifier
                            .width(16.dp)
                            .height(16.dp)
                            .clickableNoRipple {
                                viewModel.hasSelectedUnits.value = !viewModel.hasSelectedUnits.value
                            }
                    )
                    Text(
                        text = getString(Res.R.string.H4),
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .clickableNoRipple {
                                viewModel.hasSelectedUnits.value = !viewModel.hasSelectedUnits.value
                            },
                        style = themeTextStyle(
                            color = Color(0xE0000000),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal,
                            lineHeight = 20.sp
                        )
                    )
                }
                Text(
                    text = getString(Res.R.string.G4),
                    modifier = Modifier.padding(top = 10.dp, bottom = 30.dp),
                    style = themeTextStyle(
                        color = ColorTextHint,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = 17.sp
                    )
                )
            }
            // Pressing Create only raises canSubmit, which opens the confirm dialog below; nothing
            // is sent until the dialog is confirmed.
            CustomButton(
                modifier = Modifier.padding(start = spacingSize, end = spacingSize, bottom = 30.dp),
                height = 59,
                text = getString(Res.R.string.e5),
                textStyle = themeTextStyle(
                    color = ColorWhite,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 28.sp
                ),
                isEnable = viewModel.canCreate,
                backgroundColorDisabled = Color(0xFFD0D5E1),
                shadowColorDisabled = Color(0xFFE0E4ED),
                disabledTextStyle = themeTextStyle(
                    color = Color(0xFFA8AEBC),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 28.sp
                )
            ) {
                viewModel.canSubmit.value = true
            }

            // Because showDialog is the canSubmit state itself, the dialog's visibility follows
            // that flag; on confirm, submitPlan is called first and the progress overlay is then
            // shown.
            CommonVerifyDialog(
                showDialog = viewModel.canSubmit,
                content = getString(Res.R.string.f5),
                cancelText = getString(Res.R.string.C),
                confirmText = getString(Res.R.string.X),
                dismissOnClickOutside = false,
                onCancel = {

                },
                onConfirm = {
                    viewModel.submitPlan()
                    viewModel.showCreating.value = true
                }
            )
        }

        //底部的提醒弹窗
        CommonVerifyDialog(
            showDialog = viewModel.showTip,
            content = getString(Res.R.string.U4),
            confirmText = getString(Res.R.string.Z1),
            dismissOnClickOutside = false,
            showCancelButton = false,
            onCancel = {

            },
            onConfirm = {

            }
        )

        // Composed after the form and dialogs, the overlay covers the whole step, and it leaves
        // composition as soon as showCreating turns false.
        if (viewModel.showCreating.value) {
            Step3CreatingView(
                isShow = viewModel.showCreating,
                createStatus = viewModel.createStatus
            )
        }
    }
}

/**
 * Full-screen progress overlay that steps through a three-item checklist while watching
 * createStatus, then either shows a completion card with a button or hides itself. Status 2 leads
 * to the completion path, status 3 to a snackbar and dismissal, and status 1 is polled until it
 * changes.
 */
@Composable
fun Step3CreatingView(
    isShow: MutableState<Boolean>,
    createStatus: MutableState<Int>,
    showCompletedView: Boolean = true,
    onDismissed: () -> Unit = {},
    onBackClick: () -> Unit = { ZNavigator.backTo("home") }
) {
    // Progress counter: 1 means only the first item is checked, 2 and 3 check the next items, and
    // 4 or more hides the checklist and shows the completion card when enabled.
    val stepIndex = remember { mutableIntStateOf(1) }
    val composition by rememberLottieComposition(
        LottieCompositionSpec.Asset("lottie/collect/data.json"),
        imageAssetsFolder = "lottie/collect/images"
    )

    // Clearing isShow lets the caller remove this overlay; the frame wait below puts onDismissed
    // after that change instead of in the same frame.
    suspend fun dismissCreatingView() {
        isShow.value = false
        // 等待下一帧再回调
        withFrameNanos { }
        onDismissed()
    }

    // Moves to step 3 and waits 300 ms so the last check mark is seen; then it either goes to step
    // 4 to reveal the completion card or hides the overlay when showCompletedView is false.
    suspend fun finishSuccessFlow() {
        stepIndex.intValue += 1
        delay(300)
        if (showCompletedView) {
            stepIndex.intValue += 1
        } else {
            dismissCreatingView()
        }
    }

    // The empty handler consumes system back, so the overlay cannot be left with the back key
    // while it is showing.
    BackHandler {
    }

    // Runs once per entry into composition; createStatus is read only after the first delay, so a
    // status written during that pause is still seen.
    LaunchedEffect(Unit) {
        stepIndex.intValue = 1
        // nextInt's upper bound is exclusive, so each pause lasts from 1000 to 2999 ms; with
        // status 2 already set, the checklist reaches step 4 in about 2.3 to 6.3 s counting the
        // 300 ms step.
        delay(Random.nextInt(1000, 3000).toLong())
        stepIndex.intValue += 1
        // Any status other than 1, 2 or 3 matches no branch, so stepIndex stays at 2 and the
        // overlay stays on screen.
        if (createStatus.value == 2) {
            delay(Random.nextInt(1000, 3000).toLong())
            finishSuccessFlow()
        } else if (createStatus.value == 3) {
            showSnackBar(getString(Res.R.string.Z4))
            dismissCreatingView()
        } else if (createStatus.value == 1) {
            // 仍在创建中，每秒轮询一次结果
            while (createStatus.value == 1) {
                delay(1000)
            }
            // After polling there is no second random pause, so a status that arrives late
            // finishes right away.
            if (createStatus.value == 2) {
                finishSuccessFlow()
            } else if (createStatus.value == 3) {
                showSnackBar(getString(Res.R.string.Z4))
                dismissCreatingView()
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color = Color(0x99000000))
            .clickableNoRipple {

            },
        contentAlignment = Alignment.Center
    ) {
        // The checklist is visible for steps 1 to 3 and fades out over 300 ms once stepIndex
        // reaches 4, as the completion card fades in over 500 ms.
        AnimatedVisibility(
            visible = stepIndex.intValue < 4,
            enter = fadeIn(tween(durationMillis = 100)),
            exit = fadeOut(tween(durationMillis = 300))
        ) {
            //加载布局
            Column(
                modifier = Modifier
                    .padding(bottom = 40.dp)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // While the asset is still loading the composition is null, so the animation area
                // stays empty; once loaded it loops with no end.
                LottieAnimation(
                    composition = composition,
                    modifier = Modifier
                        .width(165.dp)
                        .height(155.dp),
                    iterations = LottieConstants.IterateForever
                )
                Row(
                    modifier = Modifier.padding(top = 20.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(id = Res.R.mipmap.q0),
                        contentDescription = null,
                        modifier = Modifier
                            .width(20.dp)
                            .height(20.dp)
                    )
                    Text(
                        text = getString(Res.R.string.V4),
                        modifier = Modifier.padding(start = 14.dp),
                        style = themeTextStyle(
                            color = ColorWhite,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 25.sp
                        )
                    )
                }
                Row(
                    modifier = Modifier.padding(top = 24.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each later row switches from a hollow ring with dim text to the check image
                    // with white text once stepIndex passes its position: more than 1 for this row
                    // and more than 2 for the next.
                    if (stepIndex.intValue > 1) {
                        Image(
                            painter = painterResource(id = Res.R.mipmap.q0),
                            contentDescription = null,
                            modifier = Modifier
                                .width(20.dp)
                                .height(20.dp)
                        )
                    } else {
                        Spacer(
                            modifier = Modifier
                                .size(20.dp)
                                .border(
                                    4.dp,
                                    color = Color(0x66FFFFFF),
                                    shape = CircleShape
                                )
                        )
                    }

                    Text(
                        text = getString(Res.R.string.W4),
                        modifier = Modifier.padding(start = 14.dp),
                        style = themeTextStyle(
                            color = if (stepIndex.intValue > 1) ColorWhite else Color(0x66FFFFFF),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 25.sp
                        )
                    )
                }
                Row(
                    modifier = Modifier.padding(top = 24.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (stepIndex.intValue > 2) {
                        Image(
                            painter = painterResource(id = Res.R.mipmap.q0),
                            contentDescription = null,
                            modifier = Modifier
                                .width(20.dp)
                                .height(20.dp)
                        )
                    } else {
                        Spacer(
                            modifier = Modifier
                                .size(20.dp)
                                .border(
                                    4.dp,
                                    color = Color(0x66FFFFFF),
                                    shape = CircleShape
                                )
                        )
                    }
                    Text(
                        text = getString(Res.R.string.X4),
                        modifier = Modifier.padding(start = 14.dp),
                        style = themeTextStyle(
                            color = if (stepIndex.intValue > 2) ColorWhite else Color(0x66FFFFFF),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 25.sp
                        )
                    )
                }
            }
        }

        // Both conditions are needed: with showCompletedView false, finishSuccessFlow never
        // reaches step 4 and this card never appears.
        AnimatedVisibility(
            visible = showCompletedView && stepIndex.intValue > 3,
            enter = fadeIn(tween(durationMillis = 500)),
            exit = fadeOut(tween(durationMillis = 300))
        ) {
            Column(
                modifier = Modifier
                    .padding(bottom = 40.dp)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(id = Res.R.mipmap.q0),
                    contentDescription = null,
                    modifier = Modifier
                        .width(70.dp)
                        .height(70.dp)
                )
                Text(
                    text = getString(Res.R.string.Y4),
                    modifier = Modifier.padding(top = 24.dp),
                    textAlign = TextAlign.Center,
                    style = themeTextStyle(
                        color = ColorWhite,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 25.sp
                    )
                )
                CustomButton(
                    modifier = Modifier
                        .padding(top = 30.dp)
                        .width(188.dp),
                    height = 59,
                    text = getString(Res.R.string.a5)
                ) {
                    // By default this returns the navigator to the home destination; callers can
                    // pass a different action.
                    onBackClick.invoke()
                }
            }
        }
    }
}

/**
 * Section title: a 3x15 dp rounded accent bar followed by bold text, placed 30 dp below the
 * previous content unless topPadding is set.
 */
@Composable
fun LabelItem(
    label: String,
    topPadding: Dp = 30.dp
) {
    Row(
        modifier = Modifier
            .padding(top = topPadding)
            .fillMaxWidth()
            .height(24.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(
            modifier = Modifier
                .clip(RoundedCornerShape(1.5.dp))
                .width(3.dp)
                .height(15.dp)
                .background(color = Color(0xFF9D94F4))
        )
        Text(
            text = label,
            modifier = Modifier.padding(start = 7.dp),
            style = themeTextStyle(
                color = ColorTextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 22.sp
            )
        )
    }
}

/**
 * Shows one date row and opens a date picker limited to the allowed range; isStart selects whether
 * startDate or endDate is shown and edited, and every confirmed pick calls updateDateRange.
 */
@Composable
fun Step3DateItem(
    viewModel: ReviewPlanCreateViewModel,
    isStart: Boolean = true
) {
    // Held per row, so the start and end rows each open their own picker.
    val showDatePicker = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .padding(top = 20.dp)
            .clip(RoundedCornerShape(16.dp))
            .fillMaxWidth()
            .height(54.dp)
            .background(Color(0xFFF5F7F9))
            .padding(start = 20.dp, end = 16.dp)
            .clickableNoRipple {
                showDatePicker.value = true
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = if (isStart) {
                viewModel.startDate.value!!
            } else {
                viewModel.endDate.value!!
            },
            modifier = Modifier.weight(1f),
            style = themeTextStyle(
                color = ColorTextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 22.sp
            )
        )
        Image(
            painter = painterResource(id = com.drarevik.shm.parent.R.mipmap.S),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 10.dp)
                .height(18.23.dp)
                .width(18.86.dp)
        )
    }

    // All picker values are computed only while the dialog is open, so the bounds are re-derived
    // from the current startDate each time it is opened.
    if (showDatePicker.value) {
        val currentDate = if (isStart) {
            // Today is taken in the device zone, so the earliest allowed start day is the local
            // date.
            LocalDate.now()
        } else {
            // The end picker takes its lower bound from the stored start date, which must be in
            // yyyy-MM-dd form; the confirm handler below writes dates as LocalDate.toString(),
            // which uses that same form.
            LocalDate.parse(
                viewModel.startDate.value,
                DateTimeFormatter.ofPattern("yyyy-MM-dd")
            )
        }

        // The Material date picker reports each day as UTC-midnight milliseconds, so the bound is
        // built at UTC midnight too and whole days compare directly.
        val minDateMillis = currentDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        // Adds 59 days: 59*24*60*60 = 5,097,600 fits in an Int, and the trailing 1000L turns the
        // product into Long 5,097,600,000, which would overflow an Int. With start day D, the end
        // can be D through D+59, sixty days.
        val maxDateMillis = minDateMillis + 59 * 24 * 60 * 60 * 1000L
        // The start picker always opens on today instead of the stored start date, while the end
        // picker opens on the stored end date.
        val selectedDateMillis = if (isStart) {
            minDateMillis
        } else {
            LocalDate.parse(viewModel.endDate.value, DateTimeFormatter.ofPattern("yyyy-MM-dd"))
                .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        }

        // The state is remembered inside the if block, so it is discarded when the dialog closes
        // and a fresh initial selection is computed on the next open.
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = selectedDateMillis,
            selectableDates = object : SelectableDates {
                // For the start row any day from the lower bound onward is allowed with no upper
                // limit; for the end row both ends of the range are inclusive.
                override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                    return if (isStart) {
                        // 开始日期只能选择今天或之后
                        utcTimeMillis >= minDateMillis
                    } else {
                        // 结束日期只能选择开始日期到其后59天
                        utcTimeMillis in minDateMillis..maxDateMillis
                    }
                }
            }
        )

        // The dialog title uses the same labels as the section headings above the rows.
        PlanDatePickerDialog(
            state = datePickerState,
            title = getString(if (isStart) Res.R.string.R4 else Res.R.string.I4),
            onDismissRequest = {
                showDatePicker.value = false
            },
            onConfirm = {
                showDatePicker.value = false
                datePickerState.selectedDateMillis?.let { millis ->
                    val selectedDate = Instant.ofEpochMilli(millis)
                        .atZone(ZoneOffset.UTC)
                        .toLocalDate()
                    // The picked millis are turned back into a date in UTC, matching how the
                    // bounds were built; if nothing is selected the dialog just closes and no date
                    // changes.
                    if (isStart) {
                        viewModel.startDate.value = selectedDate.toString()
                        viewModel.updateDateRange()
                    } else {
                        viewModel.endDate.value = selectedDate.toString()
                        viewModel.updateDateRange()
                    }
                }
            }
        )
    }
}

/**
 * Summary card for the current plan: an intensity label, a one-sentence description and three
 * figures (days, words per day, minutes per day), all switched to red styling while isWarning is
 * true.
 */
@Composable
fun Step3ReviewSummaryView(
    viewModel: ReviewPlanCreateViewModel
) {
    // isWarning controls the border, background and text colors together, so the whole card moves
    // between purple and red as one.
    Column(
        modifier = Modifier
            .padding(top = 14.dp)
            .clip(RoundedCornerShape(8.dp))
            .fillMaxWidth()
            .border(
                width = 1.dp,
                color = if (viewModel.isWarning.value) Color(0xFFFF9D87) else Color(0xFF9487FF),
                shape = RoundedCornerShape(8.dp)
            )
            .background(if (viewModel.isWarning.value) Color(0xFFFFF5F2) else Color(0xFFF3F2FF))
            .padding(horizontal = 20.dp, vertical = 14.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(30.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            // The label is picked from the estimated minutes: 0 to 5 gives one string, 6 to 10 a
            // second, and anything else, including values below 0, the third; 7 minutes gives the
            // middle one.
            Text(
                text = getString(
                    Res.R.string.h5,
                    when (viewModel.estimatedMinutes.intValue) {
                        in 0..5 -> getString(Res.R.string.L4)
                        in 6..10 -> getString(Res.R.string.Q4)
                        else -> getString(Res.R.string.O4)
                    }
                ),
                style = themeTextStyle(
                    color = if (viewModel.isWarning.value) Color(0xFFE93131) else appColors.primaryColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 22.sp
                )
            )

            // The small red badge appears only in the warning state, lifted 10 dp from the bottom
            // of the row.
            if (viewModel.isWarning.value) {
                Text(
                    text = getString(Res.R.string.g5),
                    modifier = Modifier
                        .padding(start = 8.dp, bottom = 10.dp)
                        .clip(RoundedCornerShape(8.dp, 8.dp, 8.dp, 0.dp))
                        .background(Color(0xFFE93131))
                        .width(58.dp)
                        .height(16.dp)
                        .wrapContentSize(Alignment.Center),
                    style = themeTextStyle(
                        color = ColorWhite,
                        fontSize = 11.sp
                    )
                )
            }
        }

        // The sentence is built in pieces so that the round count, total word count, daily word
        // count and minutes are each bold and in the primary color, while the connecting text
        // keeps the secondary style.
        val summaryText = buildAnnotatedString {
            // Seek-bar value 0 picks the wording for past wrong questions only; any other value
            // picks the wording for all questions.
            if (viewModel.seekBarValue.intValue == 0) {
                append("仅针对历史错题进行")
            } else {
                append("针对所有题目进行")
            }
            withStyle(style = SpanStyle(color = ColorTextPrimary, fontWeight = FontWeight.Bold, fontFamily = appFontFamily)) {
                append("${viewModel.rounds.intValue}次")
            }
            append("复习。总复习范围为")
            withStyle(style = SpanStyle(color = ColorTextPrimary, fontWeight = FontWeight.Bold, fontFamily = appFontFamily)) {
                append("${viewModel.reviewWordCount.intValue}个")
            }
            append("词，每天平均复习")
            withStyle(style = SpanStyle(color = ColorTextPrimary, fontWeight = FontWeight.Bold, fontFamily = appFontFamily)) {
                append("${viewModel.dailyWordCount.intValue}个词")
            }
            append("，预计每日用时")
            withStyle(style = SpanStyle(color = ColorTextPrimary, fontWeight = FontWeight.Bold, fontFamily = appFontFamily)) {
                append("${viewModel.estimatedMinutes.intValue}分钟")
            }
            append("。")
        }
        Text(
            text = summaryText,
            modifier = Modifier.padding(top = 10.dp),
            style = themeTextStyle(
                color = ColorTextSecondary,
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
        )

        Row(
            modifier = Modifier
                .padding(top = 10.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                horizontalAlignment = Alignment.Start
            ) {
                // The day count is formatted into the resource string first, so the styling below
                // works on the final text.
                val daysText = getString(Res.R.string.Y6, viewModel.reviewDays.longValue)
                Text(
                    text = buildAnnotatedString {
                        append(daysText)
                        // The end index is exclusive, so the large bold style covers every
                        // character except the last; with a 4-character text it covers indices 0
                        // to 2 and leaves the final unit character small.
                        addStyle(
                            SpanStyle(
                                color = if (viewModel.isWarning.value) Color(0xFFE93131) else appColors.primaryColor,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = appFontFamily
                            ),
                            0,
                            daysText.length - 1
                        )
                    },
                    style = themeTextStyle(
                        color = ColorTextSecondary,
                        fontSize = 12.sp,
                        lineHeight = 12.sp
                    )
                )
                Text(
                    text = getString(Res.R.string.d5),
                    style = themeTextStyle(
                        color = ColorTextSecondary,
                        fontSize = 12.sp,
                        lineHeight = 20.sp
                    )
                )
            }

            Spacer(
                modifier = Modifier
                    .padding(start = 18.dp)
                    .width(1.dp)
                    .height(13.dp)
                    .background(Color(0x19000000))
            )

            Column(
                modifier = Modifier.padding(start = 40.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = getString(Res.R.string.s4, viewModel.dailyWordCount.intValue),
                    style = themeTextStyle(
                        color = if (viewModel.isWarning.value) Color(0xFFE93131) else appColors.primaryColor,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
                Text(
                    text = getString(Res.R.string.b5),
                    style = themeTextStyle(
                        color = ColorTextSecondary,
                        fontSize = 12.sp,
                        lineHeight = 20.sp
                    )
                )
            }

            Spacer(
                modifier = Modifier
                    .padding(start = 18.dp)
                    .width(1.dp)
                    .height(13.dp)
                    .background(Color(0x19000000))
            )

            Column(
                modifier = Modifier.padding(start = 40.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The same split is used for minutes, but the last two characters keep the base
                // style; a 5-character text is styled from index 0 up to 3, exclusive.
                val minutesText = getString(Res.R.string.q7, viewModel.estimatedMinutes.intValue)
                Text(
                    text = buildAnnotatedString {
                        append(minutesText)
                        addStyle(
                            SpanStyle(
                                color = if (viewModel.isWarning.value) Color(0xFFE93131) else appColors.primaryColor,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = appFontFamily
                            ),
                            0,
                            minutesText.length - 2
                        )
                    },
                    style = themeTextStyle(
                        color = if (viewModel.isWarning.value) Color(0xFFE93131) else ColorTextSecondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
                Text(
                    text = getString(Res.R.string.c5),
                    style = themeTextStyle(
                        color = ColorTextSecondary,
                        fontSize = 12.sp,
                        lineHeight = 20.sp
                    )
                )
            }
        }
    }
}

/**
 * Header row for every step: a back icon and a large title, where the caller's onBackClick decides
 * whether back closes a layer or leaves the page.
 */
@Composable
fun ReviewPlanCreateHeader(
    title: String,
    onBackClick: () -> Unit
) {
    // In the icon's modifier chain, the horizontal padding comes after clickable, so the tap area
    // is 4 dp wider than the icon on each side.
    Row(
        modifier = Modifier
            .padding(horizontal = spacingSize)
            .fillMaxWidth()
            .height(44.dp)
            .background(ColorWhite),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 使用 R.mipmap.m
        Image(
            painter = painterResource(id = Res.R.mipmap.m),
            contentDescription = null,
            modifier = Modifier
                .padding(top = 2.dp)
                .height(22.dp)
                .clickableNoRipple { onBackClick() }
                .padding(horizontal = 4.dp),
            contentScale = ContentScale.FillHeight
        )
        Text(
            text = title,
            modifier = Modifier.padding(start = 10.dp),
            style = themeTextStyle(
                color = ColorTextPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 32.sp
            )
        )
    }
}
