/*
 * Builds the practice report screen, a summary header for it, a helper that bolds one path inside
 * a text, and the card for one math question. PracticeReportPage gets its PracticeReportViewModel
 * from a factory, reads its observable state (submitted, categoryId, dialog flags, currentIndex
 * and so on) to pick buttons, overlays and dialogs, and sends every finish, retake and back action
 * back into it. The list rows are drawn by PracticeReportItemRenderer over viewModel.reportItems.
 * PracticeSummaryView and MathReportItem read question answer states directly and are meant to be
 * placed by that renderer or by other callers. The layout uses three category branches: English,
 * Chinese, and everything else.
 */
package com.drarevik.pratices.ui.report

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.*
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.ImageLoader
import coil3.compose.AsyncImage
import coil3.gif.AnimatedImageDecoder
import coil3.gif.GifDecoder
import coil3.util.DebugLogger
import com.drarevik.pratices.R
import com.tortetra.base.getSpacingSize
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.LocalWebContentType
import com.tortetra.base.isDownloading
import com.tortetra.base.model.LocalWebPageParams
import com.tortetra.base.model.practice.PracticeResultInfo
import com.tortetra.base.views.common.CommonVerifyDialog
import com.tortetra.base.views.common.CustomButton
import com.tortetra.base.views.common.LoadingDialog
import com.tortetra.common.projectbase.model.AnswerState
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.getStatusBarHeight
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.zalretia.shareui.math.views.MathQuestionDisplayView
import com.tortetra.zalretia.shareui.math.views.MathQuestionDisplayViewConfig
import com.tortetra.ui.theme.ColorBackground
import com.tortetra.ui.theme.ColorCardBackground
import com.tortetra.ui.theme.ColorRight
import com.tortetra.ui.theme.ColorTextPrimary
import com.tortetra.ui.theme.ColorTextSecondary
import com.tortetra.ui.theme.ColorTitle
import com.tortetra.ui.theme.ColorWrong
import com.tortetra.ui.theme.FontType
import com.tortetra.ui.theme.appTheme
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.roundedFontFamily
import com.tortetra.ui.widget.safeStatusBarsPadding

/**
 * Both the bottom button and the back key finish the report in two steps: while
 * viewModel.submitted is false they call submitResult, and once it is true they leave the page.
 * fromHistory is passed to the factory as needManualDictationGrading.
 */
@Composable
fun PracticeReportPage(
    questions: List<QuestionBean>,
    responseInfo: PracticeResultInfo? = null,
    fromHistory: Boolean = false
) {
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()
    val lazyState = rememberLazyListState()
    // True once the list has moved past its first item or scrolled that item more than 140 px. For
    // example, index 0 with offset 141 gives true, and index 0 with offset 140 gives false.
    // derivedStateOf recomposes readers only when this boolean flips, not on every scroll pixel.
    val listState by remember {
        derivedStateOf {
            lazyState.firstVisibleItemIndex > 0 || lazyState.firstVisibleItemScrollOffset > 140
        }
    }
    val isScrolled = remember { mutableStateOf(false) }
    val appContext = LocalContext.current
    
    // The factory and its arguments are used only when the store has no PracticeReportViewModel
    // yet. After that, viewModel returns the stored instance, so new questions or responseInfo
    // passed on recomposition do not reach an existing view model.
    val viewModel: PracticeReportViewModel = viewModel<PracticeReportViewModel>(
        viewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) { "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner" },
        factory = PracticeReportVMFactory(
            resources = LocalResources.current,
            questions = questions,
            resultInfo = responseInfo,
            needManualDictationGrading = fromHistory
        ),
        extras = (LocalViewModelStoreOwner.current as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras 
            ?: CreationExtras.Empty
    )

    // Loader able to play the animated firework image
    val gifLoader = remember {
        // Built once per composition through remember from the current context and used only by
        // the firework overlay below.
        ImageLoader(appContext).newBuilder()
            .logger(DebugLogger())
            .components {
                // The animated decoder relies on the platform ImageDecoder, which exists from API
                // 28. Older devices fall back to the GIF decoder.
                if (Build.VERSION.SDK_INT >= 28) {
                    add(AnimatedImageDecoder.Factory())
                } else {
                    add(GifDecoder.Factory())
                }
            }
            .build()
    }

    LaunchedEffect(scroll.value) {
        isScrolled.value = scroll.value > 140
    }

    // Keyed on the retry flag, so the effect runs on first composition and again each time the
    // flag changes. openCompletionGate is called whenever the retry dialog is not showing, so
    // hiding it calls the gate again.
    LaunchedEffect(viewModel, viewModel.showRetryDialog.value) {
        if (!viewModel.showRetryDialog.value) {
            viewModel.openCompletionGate()
        }
    }

    // This handler is always enabled, so it consumes every back press on this page, even when it
    // does nothing.
    BackHandler {
        // For English the back press is swallowed with no action, so the user must leave through
        // the bottom button.
        if (viewModel.categoryId == CategoryType.ENGLISH.value) return@BackHandler

        // After submission, back goes home. When today's sign info has todayFirst == 1, the sign
        // page is pushed on top of home.
        if (viewModel.submitted.value) {
            ZNavigator.navigateToRoute("home")
            if (viewModel.signInfo?.todayFirst == 1) {
                ZNavigator.navigateWithArguments(
                    "practice_continue_sign_page",
                    mapOf<String, Any?>("signInfo" to viewModel.signInfo)
                )
            }
        } else {
            // Before submission, back submits instead of leaving, so the report is not abandoned
            // without a result.
            viewModel.submitResult()
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(ColorBackground)
    ) {
        // A 150 dp tinted gradient behind the title and first rows. HeaderBackgroundContent covers
        // exactly the part of it below the status bar and title once the list is scrolled.
        Spacer(
            Modifier
                .fillMaxWidth()
                .height(150.dp)
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0x80AEA8F9),
                            Color(0x80FFFFFF)
                        )
                    )
                )
        )

        // Every category scrolls its content through the LazyColumn, so all use the list-offset
        // flag.
        AnimatedVisibility(
            visible = listState,
            enter = fadeIn(tween(500)),
            exit = fadeOut(tween(500))
        ) {
            HeaderBackgroundContent(viewModel)
        }

        Column(
            Modifier
                .fillMaxSize()
                .safeStatusBarsPadding()
        ) {
            // The 44 dp title bar is left out for English. HeaderBackgroundContent uses the same
            // English check to drop its 44 dp offset, so the two must change together.
            if (viewModel.categoryId != CategoryType.ENGLISH.value) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(44.dp),
                    Alignment.Center,
                ) {
                    Text(
                        getString2(Res.R.string.report_page_title),
                        style = customTextStyle(
                            color = ColorTitle,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 25.sp
                        )
                    )
                }
            }

            // weight(1f) lets the list take all height left between the title and the bottom
            // button, so the button stays pinned and only the list scrolls.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                state = lazyState
            ) {
                // A new renderer is built for each item on each composition. It gets the whole
                // list plus the index, so it can look at neighbouring items.
                items(viewModel.reportItems.size) { index ->
                    with(PracticeReportItemRenderer(viewModel.reportItems, viewModel)) { renderItem(index) }
                }
            }

            // Chinese gets its own buttons. All other categories share the single button in the
            // else branch, including English with its memory-task route.
            if (viewModel.categoryId == CategoryType.CHINESE.value) {
                val buttonStyle = customTextStyle(
                    color = ColorBackground,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 28.sp
                )
                // When hasListenWrite is true, two equal-width buttons share the row: a retake for
                // listen-write and a finish that submits.
                if (viewModel.hasListenWrite()) {
                    Row(
                        Modifier
                            .padding(25.dp, 10.dp, 25.dp, 20.dp)
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(30.dp)
                    ) {
                        CustomButton(
                            modifier = Modifier.weight(1f),
                            height = 59,
                            text = getString2(Res.R.string.report_retake_listen_write),
                            textStyle = buttonStyle,
                            shadowColor = Color(0xFFF27474),
                            backgroundColor = Color(0xFFFD8888),
                            iconRes = Res.R.mipmap.ic_listen_write,
                            hasIcon = true,
                            iconWidth = 24.dp,
                            iconHeight = 24.dp,
                            onClick = {
                                viewModel.retakeListenWrite()
                            }
                        )
                        CustomButton(
                            modifier = Modifier.weight(1f),
                            height = 59,
                            text = getString2(Res.R.string.report_finish),
                            textStyle = buttonStyle,
                            onClick = {
                                viewModel.submitResult()
                            }
                        )
                    }
                } else {
                    CustomButton(
                        modifier = Modifier
                            .padding(25.dp, 10.dp, 25.dp, 20.dp)
                            .fillMaxWidth(),
                        height = 59,
                        text = getString2(Res.R.string.report_finish),
                        textStyle = buttonStyle,
                        onClick = {
                            viewModel.submitResult()
                        }
                    )
                }
            } else {
                // The label changes to the error-practice text when hasMemoryTask is set. The
                // click has the same submit-then-leave order as the back handler.
                CustomButton(
                    modifier = Modifier
                        .padding(25.dp, 10.dp, 25.dp, 20.dp)
                        .fillMaxWidth(),
                    height = 59,
                    text = if (viewModel.hasMemoryTask.value) {
                        getString2(Res.R.string.report_error_practice)
                    } else {
                        getString2(Res.R.string.report_done)
                    },
                    textStyle = customTextStyle(
                        color = ColorBackground,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 28.sp
                    ),
                    onClick = {
                        if (viewModel.submitted.value) {
                            // Only English with a memory task goes to the web error-practice page.
                            // Any other submitted category takes the home route below.
                            val typeValue = viewModel.categoryId
                            if (typeValue == CategoryType.ENGLISH.value && viewModel.hasMemoryTask.value) {
                                // The stack is cleared first, so the web page becomes the only
                                // route and back from it cannot return to this report.
                                ZNavigator.clearStack()
                                val pairs = Pair(
                                    "webContentType",
                                    LocalWebContentType.WebTypeErrorPractice
                                )
                                val pairs2 = Pair(
                                    "params",
                                    LocalWebPageParams(
                                        sessionId = viewModel.sessionId,
                                        showStatusBar = false,
                                        orientation = Orientation.Horizontal
                                    )
                                )
                                ZNavigator.navigateWithArguments(
                                    "local_webView_Page",
                                    mapOf(pairs, pairs2)
                                )
                            } else {
                                // This is the same home-plus-sign sequence as the back handler, so
                                // a change to one path should be mirrored in the other.
                                ZNavigator.navigateToRoute("home")
                                if (viewModel.signInfo?.todayFirst == 1) {
                                    ZNavigator.navigateWithArguments(
                                        "practice_continue_sign_page",
                                        mapOf<String, Any?>("signInfo" to viewModel.signInfo)
                                    )
                                }
                            }
                        } else {
                            // The first tap only submits. A second tap, after submitted turns
                            // true, navigates.
                            viewModel.submitResult()
                        }
                    }
                )
            }
        }

        // The firework is drawn after the main column, so it lies over the list at full width
        // whenever the shared isDownloading flag is true.
        if (isDownloading.value) {
            AsyncImage(
                model = R.drawable.firework,
                contentDescription = "firework",
                imageLoader = gifLoader,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // An index of -1 means no question is being edited. Any other value requires
        // currentQuestion and focusRect to be set already, because both are read with !! and a
        // null would throw here.
        if (viewModel.currentIndex.intValue != -1) {
            val question = viewModel.currentQuestion!!
            val rect = viewModel.focusRect!!
            // The popup gets the index state and the loading state objects rather than their
            // values, so it can read and change them itself.
            PracticeReportModifyResultPopView(
                modifier = Modifier.fillMaxSize(),
                question = question,
                anchorBounds = rect,
                showQuestionIndex = viewModel.currentIndex,
                popUpVisible = viewModel.loading
            )
        }

        // This dialog is driven by dialogVisible. Cancel goes straight home without the sign-page
        // check, and confirm calls submitResult with true.
        CommonVerifyDialog(
            showDialog = viewModel.dialogVisible,
            content = getString2(Res.R.string.report_leave_tip),
            onCancel = {
                ZNavigator.navigateToRoute("home")
            },
            onConfirm = {
                viewModel.submitResult(true)
            },
            warningText = getString2(Res.R.string.dialog_title_tip),
            confirmText = getString2(Res.R.string.report_resubmit)
        )

        // The busy dialog cannot be dismissed by back or by an outside tap, and both of its
        // buttons do nothing, so it stays until viewModel.busy is cleared.
        CommonVerifyDialog(
            showDialog = viewModel.busy,
            content = "",
            onCancel = {},
            onConfirm = {},
            confirmText = getString2(Res.R.string.report_busy_confirm),
            cancelText = getString2(Res.R.string.report_busy_cancel),
            cancelColor = Color(0xFFA7A3F1),
            confirmColor = Color(0xFF9087F2),
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            bodyContent = {}
        )

        // Confirming here calls submitResult again with skipManualConfirmation = true, so the
        // second call does not ask again.
        CommonVerifyDialog(
            showDialog = viewModel.showManualConfirm,
            content = getString2(Res.R.string.report_manual_submit_text),
            onCancel = {},
            onConfirm = { viewModel.submitResult(skipManualConfirmation = true) },
            warningText = getString2(Res.R.string.report_manual_submit_title),
            cancelText = getString2(Res.R.string.report_manual_submit_cancel),
            confirmText = getString2(Res.R.string.report_manual_submit_confirm),
            dismissOnBackPress = false
        )

        // The retry dialog has only a confirm button, no close icon and no dismissal. Its
        // visibility is also the key of the LaunchedEffect above.
        CommonVerifyDialog(
            showDialog = viewModel.showRetryDialog,
            content = "",
            onCancel = {},
            onConfirm = {},
            confirmText = getString2(Res.R.string.report_retry_confirm),
            showCloseIcon = false,
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            showCancelButton = false,
            bodyContent = {}
        )

        // A blocking loading dialog is shown while manualSubmit is true.
        LoadingDialog(
            showDialog = viewModel.manualSubmit,
            onUserClick = {}
        )
    }
}

/**
 * Fills the gradient area below the status bar and title with the page background, so scrolled
 * rows do not show through the tint.
 */
@Composable
private fun HeaderBackgroundContent(viewModel: PracticeReportViewModel) {
    val statusBarPx = DensityUtil.pxToDp(getStatusBarHeight())
    // Worked example with a 24 dp status bar and a non-English category: top padding is 24 + 44 =
    // 68 dp and height is 150 − 24 − 44 = 82 dp, so the cover ends at 150 dp, exactly where the
    // gradient ends. For English it is 24 dp and 126 dp.
    val toolbarOffset = if (viewModel.categoryId != CategoryType.ENGLISH.value) 44 else 0

    Spacer(
        Modifier
            .padding(top = (statusBarPx + toolbarOffset).dp)
            .fillMaxWidth()
            .height(
                (150 - DensityUtil.pxToDp(getStatusBarHeight()) -
                        if (viewModel.categoryId == CategoryType.ENGLISH.value) 0 else 44).dp
            )
            .background(ColorBackground)
    )
}

/**
 * categoryType is passed separately from viewModel.categoryId, and all category checks here use
 * the parameter. English shows four equal columns (questions, groups, wrong, time); the others
 * show three.
 */
@Composable
fun PracticeSummaryView(categoryType: Int, viewModel: PracticeReportViewModel) {
    Column(Modifier.fillMaxWidth()) {
        Image(
            painter = painterResource(R.mipmap.report_summary_icon),
            contentDescription = "",
            modifier = Modifier
                .padding(top = 10.dp)
                .align(Alignment.CenterHorizontally)
                .size(72.dp)
        )
        Text(
            getString2(Res.R.string.report_summary_title),
            modifier = Modifier
                .padding(start = 4.dp, top = 6.dp)
                .align(Alignment.CenterHorizontally),
            style = customTextStyle(
                color = ColorTextPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 30.sp
            )
        )
        viewModel.resultInfo?.let { info ->
            // Shows how often and how long the user left the practice
            if (info.backgroundTimes > 0) {
                // backgroundTime is divided as milliseconds. For example, 90500 gives 90500 / 1000
                // / 60 = 1 minute and 90 % 60 = 30 seconds, and backgroundTimes is shown before
                // them.
                Text(
                    "\u672c\u6b21\u7ec3\u4e60\u5207\u51fa\u7ec3\u4e60${info.backgroundTimes}\u6b21\uff0c\u6301\u7eed${info.backgroundTime / 1000 / 60}\u5206${info.backgroundTime / 1000 % 60}\u79d2",
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .align(Alignment.CenterHorizontally),
                    style = customTextStyle(
                        color = Color(0xFFF14848),
                        fontSize = 14.sp
                    )
                )
            }
        }
        Column(
            Modifier
                .padding(top = 20.dp)
                .fillMaxWidth()
                .height(80.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                Modifier
                    .padding(start = getSpacingSize(), end = getSpacingSize())
                    .clip(RoundedCornerShape(8.dp))
                    .fillMaxWidth()
                    .height(80.dp)
                    .background(Color(0xFFF0EFFE)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only English adds the total-question column and its divider, ahead of the group
                // count.
                if (categoryType == CategoryType.ENGLISH.value) {
                    Column(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            viewModel.questions.size.toString(),
                            style = customTextStyle(
                                color = ColorTextPrimary,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                        Text(
                            getString2(Res.R.string.report_question_count),
                            style = customTextStyle(
                                color = ColorTextSecondary,
                                fontSize = 12.sp
                            )
                        )
                    }
                    Spacer(
                        Modifier
                            .width(1.dp)
                            .height(13.dp)
                            .background(Color(0xFFB7BCC7))
                    )
                }
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // English questions are grouped by their parent id
                    val count = if (categoryType == CategoryType.ENGLISH.value) {
                        viewModel.questions.distinctBy { it.pid }.size
                    } else {
                        viewModel.questions.size
                    }
                    Text(
                        count.toString(),
                        style = customTextStyle(
                            color = ColorTextPrimary,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    Text(
                        getString2(
                            when (categoryType) {
                                CategoryType.CHINESE.value -> Res.R.string.report_question_count
                                CategoryType.ENGLISH.value -> Res.R.string.report_group_count
                                CategoryType.MATH.value -> Res.R.string.report_math_question_count
                                else -> Res.R.string.report_math_question_count
                            }
                        ),
                        style = customTextStyle(
                            color = ColorTextSecondary,
                            fontSize = 12.sp
                        )
                    )
                }
                Spacer(
                    Modifier
                        .width(1.dp)
                        .height(13.dp)
                        .background(Color(0xFFB7BCC7))
                )
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Every question whose state is not RIGHT counts as wrong, whatever its other
                    // state. The number turns red when at least one such question exists, so a
                    // count of 0 stays in the primary colour.
                    val wrongCount = viewModel.questions.filter { it.answerState().value != AnswerState.RIGHT }.size
                    Text(
                        wrongCount.toString(),
                        style = customTextStyle(
                            color = if (viewModel.questions.any { it.answerState().value != AnswerState.RIGHT }) {
                                Color(0xFFF14848)
                            } else {
                                ColorTextPrimary
                            },
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    Text(
                        getString2(
                            when (categoryType) {
                                CategoryType.CHINESE.value -> Res.R.string.report_wrong_count
                                CategoryType.ENGLISH.value -> Res.R.string.report_wrong_count
                                CategoryType.MATH.value -> Res.R.string.report_math_wrong_count
                                else -> Res.R.string.report_math_wrong_count
                            }
                        ),
                        style = customTextStyle(
                            color = ColorTextSecondary,
                            fontSize = 12.sp
                        )
                    )
                }
                Spacer(
                    Modifier
                        .width(1.dp)
                        .height(13.dp)
                        .background(Color(0xFFB7BCC7))
                )
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Minute and second units are drawn smaller than the numbers
                    val duration = buildAnnotatedString {
                        // viewModel.time is treated as milliseconds. For example, 125000 gives
                        // 125000 / 1000 / 60 = 2 and 125 % 60 = 5 for the format arguments.
                        val text = getString2(
                            Res.R.string.report_duration_format,
                            viewModel.time / 1000 / 60,
                            viewModel.time / 1000 % 60
                        )
                        append(text)
                        // Each span covers the one character found by indexOf for that unit and
                        // shrinks it to 12 sp inside the 24 sp text. Only the first occurrence of
                        // each unit character is styled.
                        addStyle(
                            SpanStyle(color = ColorTextPrimary, fontSize = 12.sp),
                            text.indexOf("\u5206"),
                            text.indexOf("\u5206") + 1
                        )
                        addStyle(
                            SpanStyle(color = ColorTextPrimary, fontSize = 12.sp),
                            text.indexOf("\u79d2"),
                            text.indexOf("\u79d2") + 1
                        )
                    }
                    Text(
                        duration,
                        style = customTextStyle(
                            color = ColorTextPrimary,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    Text(
                        getString2(Res.R.string.report_duration_label),
                        style = customTextStyle(
                            color = ColorTextSecondary,
                            fontSize = 12.sp
                        )
                    )
                }
            }
        }
    }
}

/**
 * Only the first occurrence of historyPath is coloured and bolded. For example, content "open a/b
 * now" with historyPath "a/b" gives start 5 and a span over 5 to 8. If the path is empty or not
 * found, the text is returned with no style.
 */
fun highlightHistoryPath(content: String, historyPath: String): AnnotatedString = buildAnnotatedString {
    append(content)
    val start = content.indexOf(historyPath)
    // The isNotEmpty check is needed because indexOf of an empty string returns 0 and would
    // otherwise pass the start test.
    if (start >= 0 && historyPath.isNotEmpty()) {
        addStyle(
            SpanStyle(color = Color(0xFF9087F2), fontWeight = FontWeight.Bold),
            start,
            historyPath.length + start
        )
    }
}

/**
 * index is zero-based, and the card shows index + 1. Right or wrong comes only from whether
 * answerState is RIGHT, so any other state is labelled wrong.
 */
@Composable
fun MathReportItem(index: Int, question: QuestionBean) {
    Column(
        Modifier
            .padding(start = 16.dp, top = 10.dp, end = 16.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(ColorCardBackground)
            .fillMaxWidth()
            .padding(7.dp, 7.dp, 7.dp, 5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                (index + 1).toString(),
                modifier = Modifier.weight(1f),
                style = customTextStyle(
                    color = ColorTextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    fontType = FontType.DEFAULT
                )
            )
            Text(
                if (question.answerState().value == AnswerState.RIGHT) {
                    getString2(Res.R.string.report_answer_right)
                } else {
                    getString2(Res.R.string.report_answer_wrong)
                },
                modifier = Modifier
                    .clip(RoundedCornerShape(3.dp))
                    .background(
                        if (question.answerState().value == AnswerState.RIGHT) {
                            ColorRight.copy(alpha = 0.3f)
                        } else {
                            ColorWrong.copy(alpha = 0.3f)
                        }
                    )
                    .padding(horizontal = 5.dp, vertical = 1.dp),
                style = customTextStyle(
                    color = ColorTextPrimary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 14.sp,
                    fontType = FontType.DEFAULT
                )
            )
        }
        // Shows the question text with the correct answers in the accent colour. A null content or
        // answers list becomes empty input instead of failing.
        MathQuestionDisplayView(
            modifier = Modifier.padding(horizontal = 10.dp),
            config = MathQuestionDisplayViewConfig(
                question = question.content ?: "",
                placeholder = "|____|",
                answers = question.answers ?: emptyList(),
                fontSize = 17.sp,
                color = ColorTextPrimary,
                answerColor = appTheme.accent,
                fontWeight = FontWeight.Bold,
                fontFamily = roundedFontFamily,
                centerSingleLine = false,
            )
        )
        // The format argument is the same "|____|" token used as the placeholder only when the
        // user gave answers. Otherwise the not-answered text goes in and there is no token for
        // userAnswers to fill.
        MathQuestionDisplayView(
            modifier = Modifier.padding(start = 10.dp, top = 4.dp, end = 10.dp),
            config = MathQuestionDisplayViewConfig(
                question = getString2(
                    Res.R.string.report_user_answer_format,
                    if (!question.userAnswers.isNullOrEmpty()) "|____|" else getString2(Res.R.string.report_not_answered)
                ),
                placeholder = "|____|",
                answers = question.userAnswers ?: emptyList(),
                fontSize = 12.sp,
                color = ColorTextPrimary,
                answerColor = ColorTextPrimary,
                fontWeight = FontWeight.Normal,
                fontFamily = roundedFontFamily,
                centerSingleLine = false,
            )
        )
    }
}
