/*
 * Builds the daily practice plan screen for one category, as a read-only summary with a sliding
 * edit overlay on top. DailyPlanViewPage gets a DailyPlanViewViewModel from DailyPlanViewVMFactory
 * and refreshes it on resume. It then stacks DailyPlanViewContent, the DailyPlanEditPage overlay,
 * an error view, a loading view and the confirm dialogs in one Box. All state lives in the view
 * model's state holders: the overlay writes to them directly, and its buttons only raise flags
 * that open the dialogs drawn by the page. The Chinese category gets practice toggle cards and a
 * dictation card that can be scrolled to and blinked once. English gets question types, flashcard
 * mode and scope cards.
 */
package com.drarevik.shm.parent.plan.daily

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevik.shm.parent.R
import com.drarevik.shm.parent.plan.create.LabelItem
import com.drarevik.shm.parent.plan.daily.vms.DailyPlanViewVMFactory
import com.drarevik.shm.parent.plan.daily.vms.DailyPlanViewViewModel
import com.drarevik.shm.parent.plan.view.PlanMultiChoiceItem
import com.drarevik.shm.parent.plan.view.PlanPracticeDay
import com.drarevik.shm.parent.plan.view.PlanSummaryCard
import com.drarevik.shm.parent.plan.view.PlanSummaryProgress
import com.drarevik.shm.parent.plan.view.PlanSummaryStat
import com.drarevik.shm.parent.plan.view.PlanSummaryStatus
import com.drarevik.shm.parent.plan.view.PracticeDayCard
import com.drarevik.shm.parent.plan.view.DailyQuestionCountView
import com.drarevik.shm.parent.plan.view.EngDailyScopeView
import com.drarevik.shm.parent.plan.view.EngScopeSpecialItemView
import com.drarevik.shm.parent.plan.view.EngFlashcardModeView
import com.drarevik.shm.parent.plan.view.PlanMultiChoiceCard
import com.drarevik.shm.parent.plan.view.PracticeDaySelectView
import com.tortetra.base.model.CategoryType
import com.tortetra.base.smallIconSize
import com.tortetra.base.spacingSize
import com.tortetra.base.views.NetErrorView
import com.tortetra.base.views.chineseword.ChineseDictationSettingCard
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CommonVerifyDialog
import com.tortetra.base.views.common.CustomButton
import com.tortetra.base.views.common.LoadingDialog
import com.tortetra.base.views.common.PageLoadingView
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.getStatusBarHeight
import com.tortetra.common.util.getString
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.noRippleClickable
import com.tortetra.ui.modifier.rippleClickable
import com.tortetra.ui.theme.BodyTextColor
import com.tortetra.ui.theme.CardBackgroundColor
import com.tortetra.ui.theme.ItemDescriptionTextColor
import com.tortetra.ui.theme.ItemTitleTextColor
import com.tortetra.ui.theme.PageBackgroundColor
import com.tortetra.ui.theme.TitleBarTextColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.widget.safeNavigationBarsPadding
import com.tortetra.ui.widget.safeStatusBarsPadding
import com.tortetra.ui.widget.safeSystemBarsPadding
import kotlinx.coroutines.flow.first
import kotlin.math.min

/**
 * 每日练习规划页 / Daily Plan View Page
 *
 * onlyEdit 时编辑层无进入动画直接展示。
 * When onlyEdit is set the edit overlay is shown at once without the enter animation.
 */
@Composable
fun DailyPlanViewPage(
    categoryType: CategoryType,
    onlyEdit: Boolean = false,
    highlightDictationSetting: Boolean = false,
) {
    // viewModel() needs a store owner, so a missing LocalViewModelStoreOwner fails fast here with
    // an exception rather than later inside the ViewModel lookup.
    val owner = LocalViewModelStoreOwner.current
        ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")

    // ViewModelProvider keeps one instance per owner and class, so the factory, with categoryType
    // and onlyEdit, only takes effect the first time. Later calls with other arguments get the
    // existing instance. Creation extras come from the owner's defaults when it offers them,
    // otherwise CreationExtras.Empty is used.
    val viewModel: DailyPlanViewViewModel = viewModel(
        viewModelStoreOwner = owner,
        factory = DailyPlanViewVMFactory(categoryType, onlyEdit),
        extras = if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras
        else CreationExtras.Empty,
    )

    // The block runs on every ON_RESUME. consumePendingSave() sits on the left of || and so is
    // called on each resume. The refresh also happens whenever the view model is not yet
    // initialized. showLoading is true only for the first load, so later refreshes, such as after
    // returning from the practice info edit page, run without the loading flag.
    LifecycleResumeEffect(Unit) {
        if (viewModel.consumePendingSave() || !viewModel.initialized.value) {
            viewModel.refresh(showLoading = !viewModel.initialized.value)
        }
        // LifecycleResumeEffect requires an onPauseOrDispose block; nothing needs undoing on
        // pause, so it is empty.
        onPauseOrDispose { }
    }

    // Children of this Box are drawn in order, so later layers cover earlier ones: content, then
    // edit overlay, error view, loading view and finally the dialogs.
    Box(modifier = Modifier.fillMaxSize().background(PageBackgroundColor)) {
        // 内容展示层 / Content layer
        if (viewModel.initialized.value) {
            // The content and overlay are composed only once initialized is true; before that only
            // the error, loading and dialog layers can show.
            DailyPlanViewContent(viewModel)
            // With onlyEdit the overlay stays visible even when flowActive is false. This is why
            // the overlay's back actions navigate up in that mode instead of clearing flowActive.
            val visible = viewModel.flowActive.value || onlyEdit
            // The lambda { it } offsets by the full height, so the overlay slides up from the
            // bottom edge and leaves downward. Entry takes 0 ms in onlyEdit mode and 300 ms
            // otherwise; exit always takes 300 ms.
            AnimatedVisibility(
                visible = visible,
                enter = slideInVertically(animationSpec = tween(durationMillis = if (onlyEdit) 0 else 300)) { it },
                exit = slideOutVertically(animationSpec = tween(durationMillis = 300)) { it },
            ) {
                DailyPlanEditPage(viewModel, highlightDictationSetting)
            }
        }

        // While refreshing is true the error view covers content and overlay. Its back action
        // first closes an open overlay and only navigates up when no overlay is active.
        if (viewModel.refreshing.value) {
            NetErrorView(
                onBack = {
                    if (viewModel.flowActive.value) {
                        viewModel.flowActive.value = false
                    } else {
                        ZNavigator.navigateUp()
                    }
                },
                onRetry = { viewModel.refresh() }
            )
        }

        // 加载层 / Loading layer
        if (viewModel.pageLoading.value && !viewModel.refreshing.value) {
            // The loading view is suppressed while the error view is showing, so the two never
            // stack.
            PageLoadingView(modifier = Modifier.fillMaxSize())
        }

        // Shown by the edit page's pause button, which sets hasUnsavedChanges to true; confirming
        // calls pausePlan(). Cancel does nothing here, and clicks outside do not dismiss it.
        CommonVerifyDialog(
            showDialog = viewModel.hasUnsavedChanges,
            content = getString(Res.R.string.daily_plan_pause_dialog_title),
            cancelText = getString(Res.R.string.dialog_left_button),
            confirmText = getString(Res.R.string.dialog_right_button),
            dismissOnClickOutside = false,
            onCancel = {},
            onConfirm = { viewModel.pausePlan() }
        )

        // Shown by the edit page's resume button through errorVisible; confirming calls
        // resumePlan().
        CommonVerifyDialog(
            showDialog = viewModel.errorVisible,
            content = getString(Res.R.string.daily_plan_resume_dialog_title),
            cancelText = getString(Res.R.string.dialog_left_button),
            confirmText = getString(Res.R.string.dialog_right_button),
            dismissOnClickOutside = false,
            onCancel = {},
            onConfirm = { viewModel.resumePlan() }
        )

        // Shown by the edit page's save button through dialogVisible; confirming calls
        // onSaveClick().
        CommonVerifyDialog(
            showDialog = viewModel.dialogVisible,
            content = getString(Res.R.string.daily_plan_save_dialog_title),
            cancelText = getString(Res.R.string.dialog_left_button),
            confirmText = getString(Res.R.string.dialog_right_button),
            dismissOnClickOutside = false,
            onCancel = {},
            onConfirm = { viewModel.onSaveClick() }
        )

        // A blocking loading dialog is shown while submitting is true; taps on it are ignored.
        LoadingDialog(
            showDialog = viewModel.submitting,
            onUserClick = {},
        )
    }

}

/**
 * A card that shows the learning progress text and an edit link. When titleText is blank, the
 * practice_info_empty placeholder is put into the learning_progress_format string instead.
 */
@Composable
fun LearningProgressView(viewModel: DailyPlanViewViewModel) {
    Column(
        modifier = Modifier
            .padding(top = 15.dp)
            .clip(RoundedCornerShape(16.dp))
            .fillMaxWidth()
            .background(CardBackgroundColor)
            .padding(horizontal = 20.dp)
    ) {
        LabelItem(label = getString(Res.R.string.learning_progress_title))
        Row(
            modifier = Modifier
                .padding(top = 15.dp, bottom = 20.dp)
                .clip(RoundedCornerShape(8.dp))
                .fillMaxWidth()
                .background(color = Color(0xFFF5F7FB))
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = getString(
                    Res.R.string.learning_progress_format,
                    if (viewModel.titleText.value
                            .isNullOrBlankText()
                    ) getString(Res.R.string.practice_info_empty) else viewModel.titleText.value
                ),
                modifier = Modifier.weight(1f),
                style = customTextStyle(
                    color = BodyTextColor,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                ),
            )
            // The edit link records a pending save and then opens the practice info edit page for
            // the current kid. When no current child exists, grade falls back to 0. On coming
            // back, the page's resume effect asks consumePendingSave() whether to refresh.
            Text(
                text = getString(Res.R.string.learning_progress_edit),
                modifier = Modifier
                    .padding(start = 10.dp)
                    .noRippleClickable {
                        // Called before navigating so the flag is already set when the page
                        // resumes.
                        viewModel.markPendingSave()
                        ZNavigator.navigateWithArguments(
                            "child_practice_info_edit_page",
                            mapOf(
                                "kidId" to Interfaces.childService.currentKidId.value,
                                "grade" to (Interfaces.childService.currentChild?.grade ?: 0),
                                "category" to viewModel.category
                            )
                        )
                    },
                style = customTextStyle(
                    color = Color(0xFF9991F2),
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                ),
            )
        }
    }
}

/**
 * Builds the pinyin, radical and stroke toggle rows from view model flags. Each callback flips its
 * flag. Reading .value here ties this composable to the flags, so the list, and with it each row's
 * isEnabled, is rebuilt after a toggle.
 */
@Composable
fun ChineseBasicPracticeSettingView(viewModel: DailyPlanViewViewModel) {
    val list = listOf(
        ChineseSettingItemUi(
            title = getString(Res.R.string.chinese_pinyin_setting_title),
            description = getString(Res.R.string.chinese_pinyin_setting_desc),
            isEnabled = viewModel.enablePinyinStudy.value,
            toggleCallback = { viewModel.enablePinyinStudy.value = !viewModel.enablePinyinStudy.value })
        , ChineseSettingItemUi(
            title = getString(Res.R.string.chinese_radical_setting_title),
            description = getString(Res.R.string.chinese_radical_setting_desc),
            isEnabled = viewModel.enableRadical.value,
            toggleCallback = { viewModel.enableRadical.value = !viewModel.enableRadical.value }),
        ChineseSettingItemUi(
            title = getString(Res.R.string.chinese_stroke_setting_title),
            description = getString(Res.R.string.chinese_stroke_setting_desc),
            isEnabled = viewModel.enableStroke.value,
            toggleCallback = { viewModel.enableStroke.value = !viewModel.enableStroke.value })
    )
    ChineseSettingCardView(
        title = getString(Res.R.string.chinese_basic_practice_title),
        list = list
    )
}

/**
 * Same pattern as the basic settings, with a single row bound to enableSchoolPoetry.
 */
@Composable
fun ChinesePoetryPracticeSettingView(viewModel: DailyPlanViewViewModel) {
    val list = listOf(
        ChineseSettingItemUi(
            title = getString(Res.R.string.chinese_school_poetry_setting_title),
            description = getString(Res.R.string.chinese_school_poetry_setting_desc),
            isEnabled = viewModel.enableSchoolPoetry.value,
            toggleCallback = {
                viewModel.enableSchoolPoetry.value = !viewModel.enableSchoolPoetry.value
            })
    )
    ChineseSettingCardView(
        title = getString(Res.R.string.chinese_poetry_practice_title),
        list = list
    )
}

/**
 * A rounded card with a label and the given rows spaced 10 dp apart; it draws the rows in list
 * order and has no state of its own.
 */
@Composable
private fun ChineseSettingCardView(
    title: String,
    list: List<ChineseSettingItemUi>
) {
    Column(
        modifier = Modifier
            .padding(top = 15.dp)
            .clip(RoundedCornerShape(16.dp))
            .fillMaxWidth()
            .background(CardBackgroundColor)
            .padding(horizontal = 20.dp)
    ) {
        LabelItem(label = title)
        Column(
            modifier = Modifier.padding(top = 15.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            list.forEach {
                ChineseSettingToggleItem(it)
            }
        }
    }
}

/**
 * The whole row is clickable with a ripple and calls toggleCallback. The switch is only an image
 * chosen from isEnabled, so it changes only when the caller rebuilds the item with the new flag.
 */
@Composable
private fun ChineseSettingToggleItem(
    item: ChineseSettingItemUi
) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .fillMaxWidth()
            .background(Color(0xFFF5F7FB))
            .rippleClickable { item.toggleCallback.invoke() }
            .padding(horizontal = 20.dp, vertical = 15.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = item.title,
                modifier = Modifier.weight(1f),
                style = customTextStyle(
                    color = ItemTitleTextColor,
                    fontSize = 16.sp,
                    lineHeight = 22.sp,
                )
            )
            Image(
                painter = painterResource(
                    if (item.isEnabled) Res.R.mipmap.ic_switch_on else Res.R.mipmap.ic_switch_off
                ),
                contentDescription = null,
                modifier = Modifier
                    .width(40.dp)
                    .height(20.dp),
                contentScale = ContentScale.Fit
            )
        }
        Text(
            text = item.description,
            modifier = Modifier.padding(top = 4.dp),
            style = customTextStyle(
                color = ItemDescriptionTextColor,
                fontSize = 12.sp,
                lineHeight = 17.sp
            )
        )
    }
}

/**
 * 每日练习规划编辑页 / Daily Plan Edit Page
 *
 * 引用/Referenced by: [DailyPlanViewPage]
 */
@Composable
fun DailyPlanEditPage(viewModel: DailyPlanViewViewModel, highlightDictationSetting: Boolean = false) {
    // Drives both the scrollable form and the header mask fade below.
    val scrollState = rememberScrollState()
    // Header height in dp is the status bar height converted from px plus 44. It is computed once
    // per composition lifetime; for example, a 24 dp status bar gives 68.
    val headerHeight = remember { mutableStateOf(DensityUtil.px2dp(getStatusBarHeight()) + 44) }
    // Opacity of the mask over the gradient, from 0 to 1, updated from the scroll offset.
    val maskAlpha = remember { mutableFloatStateOf(0f) }
    val dictationSettingsRequester = remember { BringIntoViewRequester() }
    // Becomes true after the dictation card is first laid out, which lets the highlight effect
    // know the requester is attached.
    val dictationSettingsReady = remember { mutableStateOf(false) }
    // Saved across recreation so the scroll-and-blink happens at most once for this screen entry,
    // even after a configuration change.
    val hasHighlightedDictation = rememberSaveable {
        mutableStateOf(false)
    }
    // Alpha of the dictation card highlight, animated between 0 and 1 by the effect below.
    val dictationHighlightAlpha = remember {
        Animatable(0f)
    }
    val lifecycleOwner = LocalLifecycleOwner.current

    // 滚动到听写设置并闪烁提示一次 / Scroll to the dictation settings and blink them once
    LaunchedEffect(
        highlightDictationSetting,
        dictationSettingsReady.value
    ) {
        // Each guard returns early. The effect is keyed on dictationSettingsReady, so it runs
        // again once the card has been laid out and then passes this check.
        if (!highlightDictationSetting) return@LaunchedEffect
        if (viewModel.category != CategoryType.CHINESE) return@LaunchedEffect
        if (!dictationSettingsReady.value) return@LaunchedEffect
        if (hasHighlightedDictation.value) return@LaunchedEffect
        // Suspends until the lifecycle is at least RESUMED, so the scroll and blink do not start
        // while the screen is not in front.
        lifecycleOwner.lifecycle.currentStateFlow.first { it.isAtLeast(Lifecycle.State.RESUMED) }
        // Scrolls the enclosing verticalScroll column until the dictation card is in view.
        dictationSettingsRequester.bringIntoView()
        // Set before the animation, so if the effect is cancelled mid-blink it is not replayed
        // from the start.
        hasHighlightedDictation.value = true
        // Five fade-in and fade-out cycles of 600 ms each way, about 6 seconds in total.
        repeat(5) {
            dictationHighlightAlpha.animateTo(1f, animationSpec = tween(durationMillis = 600))
            dictationHighlightAlpha.animateTo(0f, animationSpec = tween(durationMillis = 600))
        }
    }

    // Restarts on every scroll offset change. The alpha ramps linearly over the first 300 px of
    // scroll: 150 px gives 0.5, and 300 px or more stays at 1.
    LaunchedEffect(scrollState.value) {
        maskAlpha.floatValue = min(1f, scrollState.value.toFloat() / 300)
    }
    // This handler is active only while the overlay is composed. In onlyEdit mode it leaves the
    // screen; otherwise it hides the overlay and returns to the summary.
    BackHandler {
        if (viewModel.onlyEdit) {
            ZNavigator.navigateUp()
        } else {
            viewModel.flowActive.value = false
        }
    }
    // The empty noRippleClickable consumes taps so they do not fall through to the summary content
    // underneath.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .noRippleClickable {}
            .background(PageBackgroundColor)
    ) {
        // A 408 dp purple-to-card-colour gradient sits behind the title bar and the top of the
        // form.
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(408.dp)
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0xFFAEA8F9),
                            CardBackgroundColor,
                        ),
                    )
                )
        )
        // Masks the gradient below the header with page colour at maskAlpha, so scrolling fades
        // the gradient out while the header area keeps it. Its height is 408 minus the header
        // height, for example 340 dp for a 68 dp header, so it ends where the gradient ends.
        Spacer(
            modifier = Modifier
                .padding(top = headerHeight.value.dp)
                .fillMaxWidth()
                .height((408 - headerHeight.value).dp)
                .background(color = PageBackgroundColor.copy(maskAlpha.floatValue))
        )

        // Unlike the gradient spacers, the content column is inset by the system bars, which keeps
        // the title bar below the status bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeSystemBarsPadding()
        ) {
            // The title text and back action both depend on onlyEdit, matching the BackHandler
            // above.
            CommonTitleBar(
                title = getString(
                    if (viewModel.onlyEdit) Res.R.string.daily_plan_only_edit_title else Res.R.string.daily_plan_edit
                ),
                backIcon = Res.R.mipmap.ic_title_back,
                titleStyle = customTextStyle(
                    color = TitleBarTextColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 25.sp
                ),
                onBackClick = {
                    if (viewModel.onlyEdit) ZNavigator.navigateUp() else viewModel.flowActive.value = false
                }
            )
            // Takes the height left between the title bar and the bottom buttons, so the buttons
            // stay fixed while the form scrolls.
            Column(
                modifier = Modifier
                    .padding(horizontal = spacingSize)
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(scrollState),
            ) {
                // Chinese shows progress, question count, days, dictation and practice toggles in
                // that order. Other categories show progress, days and question count, with extra
                // cards only for English.
                if (viewModel.category == CategoryType.CHINESE) {
                    LearningProgressView(viewModel)
                    // Picking a point stores its index in selectedCount and its value in both
                    // difficultyIndex and dailyProblemCount. For example, choosing index 2 of a
                    // point whose value is 15 sets 2, 15 and 15.
                    DailyQuestionCountView(
                        questionCountPoints = viewModel.seekBarPoints,
                        selectedIndex = viewModel.selectedCount.intValue,
                        onQuestionCountSelected = { index, point ->
                            viewModel.selectedCount.intValue = index
                            viewModel.difficultyIndex.intValue = point.value
                            viewModel.dailyProblemCount.intValue = point.value
                        },
                        modifier = Modifier.padding(top = 15.dp),
                        title = getString(Res.R.string.daily_question_count_label),
                        hint = getString(Res.R.string.daily_question_level_prefix),
                        selectedValue = viewModel.difficultyIndex.intValue,
                    )
                    // Week items are mapped to PlanPracticeDay by id and name. Selection is read
                    // from practiceDays and changed through toggleDay with the tapped day's id.
                    PracticeDaySelectView(
                        days = viewModel.weekItems.map { weekItem ->
                            PlanPracticeDay(
                                id = weekItem.id,
                                name = weekItem.name
                            )
                        },
                        selectedDayIds = viewModel.practiceDays,
                        onDaySelected = { viewModel.toggleDay(it.id) },
                        modifier = Modifier.padding(top = 15.dp),
                        title = getString(Res.R.string.practice_days_label)
                    )
                    // The selected mode is written straight to settingType. The custom words entry
                    // opens the word management page with showGradeEdit set to false.
                    ChineseDictationSettingCard(
                        selectedMode = viewModel.settingType.intValue,
                        onModeSelected = { viewModel.settingType.intValue = it },
                        onCustomWordsClick = {
                            ZNavigator.navigateWithArguments(
                                "parent_plan_daily_words_manage_page",
                                mapOf("showGradeEdit" to false)
                            )
                        },
                        modifier = Modifier
                            .padding(top = 15.dp)
                            .bringIntoViewRequester(dictationSettingsRequester)
                            .onGloballyPositioned {
                                // Fires on every layout pass, but the value only changes once, so
                                // the highlight effect is relaunched a single time.
                                dictationSettingsReady.value = true
                            },
                        highlightAlpha = dictationHighlightAlpha.value,
                    )
                    ChineseBasicPracticeSettingView(viewModel)
                    ChinesePoetryPracticeSettingView(viewModel)
                } else {
                    // Non-Chinese categories reuse the same progress card, shown before the day
                    // selector.
                    LearningProgressView(viewModel)
                    PracticeDaySelectView(
                        days = viewModel.weekItems.map { weekItem ->
                            PlanPracticeDay(
                                id = weekItem.id,
                                name = weekItem.name
                            )
                        },
                        selectedDayIds = viewModel.practiceDays,
                        onDaySelected = { viewModel.toggleDay(it.id) },
                        modifier = Modifier.padding(top = 15.dp),
                        title = getString(Res.R.string.practice_days_label)
                    )
                    // Same selection rule as the Chinese branch: the index goes to selectedCount,
                    // and the point value goes to difficultyIndex and dailyProblemCount.
                    DailyQuestionCountView(
                        questionCountPoints = viewModel.seekBarPoints,
                        selectedIndex = viewModel.selectedCount.intValue,
                        onQuestionCountSelected = { index, point ->
                            viewModel.selectedCount.intValue = index
                            viewModel.difficultyIndex.intValue = point.value
                            viewModel.dailyProblemCount.intValue = point.value
                        },
                        modifier = Modifier.padding(top = 15.dp),
                        title = getString(Res.R.string.daily_question_count_label),
                        hint = if (viewModel.category == CategoryType.ENGLISH) {
                            // English uses its own level prefix hint; every other non-Chinese
                            // category uses the shared one.
                            getString(Res.R.string.daily_question_level_prefix_english)
                        } else getString(Res.R.string.daily_question_level_prefix),
                        selectedValue = viewModel.difficultyIndex.intValue,
                        extraContent = null
                    )
                    // Question types, flashcard mode and scope apply to English only.
                    if (viewModel.category == CategoryType.ENGLISH) {
                        // Option values are the fixed strings SPELLING, RECOGNITION and GRAMMAR.
                        // Tapping an option adds it to enabledCategories or removes it if already
                        // present. The hint opens the question type setting page with a list copy
                        // of the enabled groups.
                        PlanMultiChoiceCard(
                           title =  getString(Res.R.string.english_question_type_title),
                           options =  listOf(
                               PlanMultiChoiceItem(
                                   value = "SPELLING",
                                   label = getString(Res.R.string.english_question_type_spelling)
                               ),
                               PlanMultiChoiceItem(
                                   value = "RECOGNITION",
                                   label = getString(Res.R.string.english_question_type_recognition)
                               ),
                               PlanMultiChoiceItem(
                                   value =  "GRAMMAR",
                                   label = getString(Res.R.string.english_question_type_grammar)
                               )),
                           selectedValues = viewModel.enabledCategories,
                           onOptionToggle = { groupName ->
                               if (viewModel.enabledCategories.contains(groupName)) {
                                   viewModel.enabledCategories.remove(groupName)
                               } else {
                                   viewModel.enabledCategories.add(groupName)
                               }
                           },
                            modifier =  Modifier.padding(top = 15.dp),
                            hint = getString(Res.R.string.english_question_type_setting),
                           onHintClick =   {
                               ZNavigator.navigateWithArguments(
                                   "parent_english_question_type_setting_page",
                                   mapOf("groupsToShow" to viewModel.enabledCategories.toList())
                               )
                           }
                        )
                        // The flashcardMode state holder is passed in whole, so the view can read
                        // and set the mode without a callback here.
                        EngFlashcardModeView(
                            modifier = Modifier
                                .padding(top = 15.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .fillMaxWidth()
                                .background(CardBackgroundColor),
                            selectedMode =  viewModel.flashcardMode
                        )
                        // Receives the scopeLevel state holder directly; its value decides whether
                        // the exclusion card below is shown.
                        EngDailyScopeView(
                            modifier = Modifier
                                .padding(top = 15.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .fillMaxWidth()
                                .background(CardBackgroundColor),
                            selectedScopeId =  viewModel.scopeLevel
                        )
                        // The special exclusion options appear only when scopeLevel is 0, and they
                        // edit excludeOptions directly.
                        if (viewModel.scopeLevel.intValue == 0) {
                            EngScopeSpecialItemView(
                                modifier =  Modifier
                                    .padding(top = 15.dp, bottom = 15.dp)
                                    .clip(RoundedCornerShape(16.dp))
                                    .fillMaxWidth()
                                    .background(CardBackgroundColor),
                                selectedItems =  viewModel.excludeOptions
                            )
                        }
                    }
                }

                // Bottom gap so the last card does not sit flush against the button row.
                Spacer(modifier = Modifier.height(20.dp))
            }

            // A fixed action row below the scroll area, outside the scroll.
            Row(
                modifier = Modifier
                    .padding(
                        start = smallIconSize,
                        end = smallIconSize,
                        bottom = 30.dp
                    )
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // When pageIndex is 1 the left button offers pause, otherwise resume. Both only
                // raise the flags for the confirm dialogs drawn by DailyPlanViewPage; nothing is
                // changed until a dialog is confirmed.
                if (viewModel.pageIndex.intValue == 1) {
                    CustomButton(
                        modifier = Modifier.weight(1f),
                        height = 54,
                        text = getString(Res.R.string.daily_plan_pause),
                        backgroundColor = Color(0xFFF2AD74),
                        shadowColor = Color(0xFFFDBE88),
                        onClick = { viewModel.hasUnsavedChanges.value = true },
                    )
                } else {
                    CustomButton(
                        modifier = Modifier.weight(1f),
                        height = 54,
                        text = getString(Res.R.string.daily_plan_resume),
                        backgroundColor = Color(0xFF93B525),
                        shadowColor = Color(0xFFB4D83E),
                        onClick = { viewModel.errorVisible.value = true },
                    )
                }

                Spacer(modifier = Modifier.width(30.dp))

                // Sets dialogVisible, which opens the save confirm dialog; onSaveClick() runs only
                // on confirm.
                CustomButton(
                    modifier = Modifier.weight(1f),
                    height = 54,
                    text = getString(Res.R.string.daily_plan_edit),
                    onClick = { viewModel.dialogVisible.value = true },
                )
            }
        }
    }
}

/**
 * 每日计划查看页 / Daily Plan View Page
 *
 * 引用/Referenced by: [DailyPlanViewPage]
 */
@Composable
fun DailyPlanViewContent(viewModel: DailyPlanViewViewModel) {
    // Scroll position of the summary. It is independent of the edit overlay's own scroll state.
    val scrollState = rememberScrollState()
    // The title bar Box is drawn after the column, so the back button floats over the header
    // image.
    Box(modifier = Modifier.fillMaxSize()) {

        // Only the navigation bar is inset here, so the header image extends under the status bar;
        // the title bar Box below adds the status bar padding itself.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeNavigationBarsPadding(),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(scrollState),
            ) {
                // Chooses the header art by category; any category other than Chinese, math or
                // English falls back to the Chinese image.
                val imageId = when (viewModel.category) {
                    CategoryType.CHINESE -> R.mipmap.daily_plan_header_chinese
                    CategoryType.MATH -> R.mipmap.daily_plan_header_math
                    CategoryType.ENGLISH -> R.mipmap.daily_plan_header_english
                    else -> R.mipmap.daily_plan_header_chinese
                }
                Image(
                    painter = painterResource(imageId),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(225.dp),
                    contentScale = ContentScale.Crop
                )

                // The three stats show selectedIndex, dailyProblemCount and sliderProgress, each
                // through its own format string. Only the daily count label changes, with a
                // math-specific wording.
                PlanSummaryCard(
                    title = viewModel.inputText.value,
                    stats = listOf(
                        PlanSummaryStat(
                            value = getString(Res.R.string.plan_summary_selected_value, viewModel.selectedIndex.intValue),
                            label = getString(Res.R.string.plan_summary_selected_label)
                        ),
                        PlanSummaryStat(
                            value = getString(
                                Res.R.string.plan_summary_daily_count_value,
                                viewModel.dailyProblemCount.intValue
                            ),
                            label = if (viewModel.category == CategoryType.MATH) {
                                getString(Res.R.string.plan_summary_daily_count_label_math)
                            } else {
                                getString(Res.R.string.plan_summary_daily_count_label)
                            }
                        ),
                        PlanSummaryStat(
                            value = getString(Res.R.string.plan_summary_progress_value, viewModel.sliderProgress.intValue),
                            label = getString(Res.R.string.plan_summary_progress_label)
                        ),
                    ),
                    progress = PlanSummaryProgress(
                        text = AnnotatedString(getString(
                            Res.R.string.learning_progress_format,
                            if (viewModel.titleText.value.isNullOrBlankText()) getString(Res.R.string.practice_info_empty)
                            else viewModel.titleText.value
                        )),
                        actionText = if (viewModel.titleText.value.isNullOrBlankText()) {
                            // The empty-info hint text and its action are set by the same blank
                            // check. Both are present only when titleText is blank and both are
                            // null otherwise, so the prompt never appears without a handler.
                            getString(Res.R.string.practice_info_empty_hint)
                        } else {
                            null
                        },
                        onAction = if (viewModel.titleText.value.isNullOrBlankText()) {
                            {
                                // As on the edit page, a pending save is marked before leaving so
                                // the resume effect can decide whether to refresh on return.
                                viewModel.markPendingSave()
                                ZNavigator.navigateWithArguments(
                                    "child_practice_info_edit_page",
                                    mapOf(
                                        "kidId" to Interfaces.childService.currentKidId.value,
                                        "grade" to (Interfaces.childService.currentChild?.grade ?: 0),
                                        "category" to viewModel.category
                                    )
                                )
                            }
                        } else {
                            null
                        }
                    ),
                    status = PlanSummaryStatus(
                        label = getString(Res.R.string.plan_summary_status_name, ""),
                        value = if (viewModel.pageIndex.intValue == 1) {
                            // pageIndex 1 shows the running status in green; any other value shows
                            // paused in orange. This is the same test the edit page uses to choose
                            // between the pause and resume buttons.
                            getString(Res.R.string.plan_status_running)
                        } else {
                            getString(Res.R.string.plan_status_paused)
                        },
                        valueColor = if (viewModel.pageIndex.intValue == 1) {
                            Color(0xFF6FBE0F)
                        } else {
                            Color(0xFFE86E2C)
                        }
                    ),
                    modifier = Modifier
                        .padding(
                            start = spacingSize,
                            top = 15.dp,
                            end = spacingSize
                        )
                )

                // A read-only view of the practice days; unlike the edit page it gets no selection
                // callback.
                PracticeDayCard(
                    days = viewModel.weekItems.map { weekItem ->
                        PlanPracticeDay(
                            id = weekItem.id,
                            name = weekItem.name
                        )
                    },
                    selectedDayIds = viewModel.practiceDays,
                    modifier = Modifier.padding(
                        start = spacingSize,
                        top = 15.dp,
                        end = spacingSize,
                        bottom = 14.dp
                    ),
                    title = getString(Res.R.string.practice_day_card_label),
                    subtitle = getString(Res.R.string.practice_day_card_desc)
                )
            }

            // Opens the edit overlay by setting flowActive, which makes AnimatedVisibility in
            // DailyPlanViewPage slide it in.
            CustomButton(
                modifier = Modifier
                    .padding(
                        start = smallIconSize,
                        top = 14.dp,
                        end = smallIconSize,
                        bottom = 30.dp
                    ),
                height = 59,
                text = getString(Res.R.string.daily_plan_edit),
                textStyle = customTextStyle(
                    color = CardBackgroundColor,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 25.sp
                ),
                onClick = { viewModel.flowActive.value = true },
            )
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .safeStatusBarsPadding()
        ) {
            // This back button always leaves the screen; closing the overlay is handled by the
            // overlay's own back actions.
            CommonTitleBar(
                backIcon = Res.R.mipmap.ic_title_back_on_image,
                onBackClick = {
                    ZNavigator.navigateUp()
                }
            )
        }
    }
}
