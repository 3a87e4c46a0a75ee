/*
 * Hosts one English practice session: a pager that shows one question at a time, picks a widget
 * for each question type, and wraps it with a title bar, a progress bar, a bottom button bar for
 * memory cards, a start countdown animation and an exit dialog. EnglishPracticeViewModel owns the
 * question list, the current index, the start, pause and exit flags and answer submission, and the
 * composables here mostly read that state and pass callbacks back into it. The user cannot swipe
 * the pager, so pages change only through calls that receive pagerState, here or inside the view
 * model. Lifecycle pause and resume, back presses and the countdown's end are all routed to view
 * model methods, so the session state lives in one place.
 */
package com.drarevik.pratices.ui.practice.english

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevik.pratices.ui.practice.PracticeBackgroundEffect
import com.drarevik.pratices.ui.practice.resolveQuestionId
import com.drarevik.pratices.ui.practice.StartLottieView
import com.drarevik.pratices.ui.practice.english.views.englishchoosewidget.EnglishCn2EngView
import com.drarevik.pratices.ui.practice.english.views.englishchoosewidget.EnglishCnPickRightSpelledWordView
import com.drarevik.pratices.ui.practice.english.views.englishchoosewidget.EnglishEng2CnView
import com.drarevik.pratices.ui.practice.english.views.englishchoosewidget.EnglishEng2CnWithWordShowView
import com.drarevik.pratices.ui.practice.english.views.englishchoosewidget.EnglishListeningView
import com.drarevik.pratices.ui.practice.english.views.englishchoosewidget.EnglishWordCompleteView
import com.drarevik.pratices.ui.practice.english.views.englishfillwidget.EnglishFillWidget
import com.drarevik.pratices.ui.practice.english.views.englishfillwidget.EnglishFillWithOptionsView
import com.drarevik.pratices.ui.practice.english.views.englishfillwidget.EnglishLearnFillView
import com.drarevik.pratices.ui.practice.english.views.englishtextspell.EnglishSpellFreeView
import com.drarevik.pratices.ui.practice.english.views.englishtextspell.EnglishSpellLimitWordsView
import com.drarevik.pratices.ui.practice.english.views.enlishspellwithoptions.EnglishSpellWithOptionsView
import com.drarevik.pratices.ui.practice.english.views.memorycard.EngMemoryCard
import com.drarevik.pratices.ui.practice.english.views.memorycard.EnglishViewWordView
import com.drarevik.pratices.views.PracticeExitDialog
import com.drarevik.pratices.views.PracticeProgressComponent
import com.tortetra.base.spacingSize
import com.tortetra.base.views.KeepScreenOn
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.projectbase.model.QuestionType
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.theme.appTheme
import com.tortetra.ui.theme.themeColor
import com.tortetra.ui.theme.themeTextStyle
import com.tortetra.ui.widget.SystemAppearance
import com.tortetra.ui.widget.safeNavigationBarsPadding
import com.tortetra.ui.widget.safeStatusBarsPadding
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Pause between resetting the current question's container and dismissing overlays and playing
 * start tones when a waiting question becomes answerable.
 */
const val defaultDelayMillis = 500L

/**
 * Takes the session parameters and the question list and renders the whole practice screen; it
 * returns nothing and reports results only through the view model and navigation.
 */
@Composable
fun EnglishPracticePage(
    params: PracticeParams,
    questions: List<QuestionBean>
) {

    // viewModel() returns the instance already stored for the current owner when there is one, so
    // the factory's questions and params only matter the first time the view model is created.
    val viewModel: EnglishPracticeViewModel = viewModel(
        factory = EnglishPracticeViewModelFactory(
            questions = questions,
            params = params
        )
    )
    // Coroutines launched on this scope are cancelled when the page leaves composition, which also
    // stops any page scroll still running.
    val scope = rememberCoroutineScope()
    // Error-word review mode changes the start page, the progress source, the memory-card widget
    // and the title bar.
    val isErrorWordPractice = params.isViewErrorWords
    // Start page is worked out once per change of initPid, mode or list size. Outside error-word
    // mode, or with a blank initPid, it is 0. Otherwise initPid is matched first against qid and
    // then against pid. For example, with qids [a, b, c] and initPid "b" the start page is 1, and
    // an id matching neither field gives 0.
    val initialPageIndex: Int = remember(params.initPid, isErrorWordPractice, viewModel.questionList.size) {
                val defaultPageIndex = 0
                if (!(isErrorWordPractice && !params.initPid.isNullOrBlankText())) return@remember defaultPageIndex
                val targetPid = params.initPid ?: ""
                val targetQuestionIndex = viewModel.questionList.indexOfFirst { it.qid == targetPid }
                if (targetQuestionIndex >= 0) targetQuestionIndex else viewModel.questionList.indexOfFirst { it.pid == targetPid }.takeIf { it >= 0 }?: defaultPageIndex
            }



        // The page count is held at least 1 so the pager state is valid even for an empty list;
        // the pager itself is only composed when the list is not empty.
        val pagerState = rememberPagerState(initialPage = initialPageIndex, pageCount = {
            viewModel.questionList.size.coerceAtLeast(1)
        })

        // Runs again whenever a scroll settles on a new page or the list size changes. It pushes
        // the settled page into the view model, first as the current question together with the
        // started flag and then as the selected page.
        LaunchedEffect(pagerState.settledPage, viewModel.questionList.size) {
            viewModel.updateCurrentQuestion(pagerState.settledPage, viewModel.started.value)
            viewModel.onPageSelected(pagerState.settledPage)
        }

        // An empty list, whether at the start or after items are removed, hands control to
        // finishIfEmpty.
        LaunchedEffect(viewModel.questionList.size) {
            if (viewModel.questionList.isEmpty()) viewModel.finishIfEmpty()
        }

        SystemAppearance(darkIcons = true)


        // The system back press does not pop the screen; it goes through the same exit request as
        // the title bar's back arrow.
        BackHandler {
            viewModel.requestExit()
        }

        KeepScreenOn()

        // getOrNull keeps this null when the list is empty or the index is out of range, and the
        // null then turns the memory-card bar off.
        val currentQuestion = viewModel.questionList.getOrNull(viewModel.currentIndex.intValue)
        // The memory-card title and bottom bar apply only to normal practice whose current
        // question is of type 301; error-word review uses its own widget for that type.
        val isMemoryCardTopbar =
            !params.isViewErrorWords && currentQuestion?.ptype == QuestionType.ENG_READ_CARD_301.value

        // On resume the session continues; on pause, and also when the effect leaves composition,
        // the view model is told to pause.
        LifecycleResumeEffect(viewModel) {
            viewModel.resumeFromBackground()
            onPauseOrDispose {
                viewModel.pauseInBackground()
            }
        }

        // Layers are stacked in drawing order: the main column, the memory-card bottom bar, the
        // countdown animation, and finally the exit dialog on top.
        PracticeBackgroundEffect(viewModel = viewModel)
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(color = themeColor()),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .safeStatusBarsPadding(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // Memory-card pages show a fixed resource title instead of the title passed in
                // params.
                CommonTitleBar(
                    title = if (isMemoryCardTopbar) Res.R.string.E8.getString2() else params.title,
                    titleStyle = themeTextStyle(color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
                    onBackClick = { viewModel.requestExit() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                )
                if (viewModel.questionList.isNotEmpty()) {
                    // Error-word mode counts across the whole list using the raw index; normal
                    // mode uses the view model's filtered index and count, which can differ from
                    // the list size.
                    PracticeProgressComponent(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp),
                        index = if (isErrorWordPractice) viewModel.currentIndex else viewModel.filteredIndex,
                        questionCount = if (isErrorWordPractice) viewModel.questionList.size else viewModel.filteredCount.intValue,
                    )
                }
                // Questions are not composed until the session has started, so no widget timers or
                // audio run before that.
                if (viewModel.questionList.isNotEmpty() && viewModel.started.value) {
                    // Providing null for the overscroll configuration turns off the stretch or
                    // glow effect at the pager's edges.
                    CompositionLocalProvider(LocalOverscrollConfiguration provides null) {
                    // No pages beyond the visible one are composed in advance, so only the current
                    // question's widget exists. The key joins the resolved question id and the
                    // page index: the same question on pages 2 and 5 gives "id_2" and "id_5", so
                    // the keys stay unique.
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        beyondViewportPageCount = 0,
                        userScrollEnabled = false,
                        key = { page ->
                            viewModel.questionList[page].resolveQuestionId() + "_" + page
                        }
                    ) { page ->
                        val currentQuestion = viewModel.questionList[page]
                        // A question that cannot be answered yet is shown as an empty box, and the
                        // effect below waits for it to become answerable.
                        val canAnswerNow = viewModel.isAnswerable(currentQuestion)
                        if (!canAnswerNow) {
                            // Restarts when the question, the page, the current page, the exit
                            // dialog's visibility or the active flag changes, so the check runs
                            // again after the dialog closes or the app comes back to the
                            // foreground.
                            LaunchedEffect(
                                currentQuestion.resolveQuestionId(),
                                page,
                                pagerState.currentPage,
                                viewModel.exitDialogVisible.value,
                                viewModel.active.value
                            ) {
                                // The state is checked again inside the effect because it may have
                                // changed since composition. If the question is still blocked and
                                // this is the visible page, it is skipped, and off-screen pages do
                                // nothing.
                                if (!viewModel.isAnswerable(viewModel.questionList[page])) {
                                    if (page == pagerState.currentPage) {
                                        viewModel.autoSkipInvalidQuestion(page, pagerState, scope)
                                    }
                                    return@LaunchedEffect
                                }
                                // Only the visible page may reset the container and play tones; a
                                // page that is composed but not current returns.
                                if (pagerState.currentPage != page) return@LaunchedEffect
                                // Steps run in this order: clear the busy pause, reset the
                                // container, wait, then dismiss overlays and play start tones. If
                                // any key changes during the delay, the effect is cancelled before
                                // the tones play.
                                viewModel.clearPauseForBusyIfNeeded()
                                viewModel.resetCurrentContainer()
                                delay(defaultDelayMillis)
                                viewModel.dismissOverlaysAndPlayStartTones()
                            }
                            Box(modifier = Modifier.fillMaxSize())
                        } else {
                            // Each question type maps to its own widget; a type with no branch
                            // shows an empty box.
                            when (currentQuestion.ptype) {
                                // 记忆卡片
                                QuestionType.ENG_READ_CARD_301.value -> {
                                    // Error-word review shows the word-view widget together with
                                    // the index and total, instead of the timed memory card.
                                    if (viewModel.params.isViewErrorWords) {
                                        EnglishViewWordView(
                                            question = currentQuestion,
                                            viewModel = viewModel,
                                            curIndex = viewModel.currentIndex,
                                            totalSize = viewModel.questionList.size,
                                            viewIndex = page,
                                            onPre = {
                                                // At page 0 there is no previous word; otherwise it
                                                // jumps to the previous page without animation.
                                                if (page == 0) return@EnglishViewWordView
                                                scope.launch {
                                                    pagerState.scrollToPage(page - 1)
                                                }
                                            },
                                            onNext = {
                                                scope.launch {
                                                    // Launched on the page's scope with the pager state
                                                    // and this page index, so the view model can finish
                                                    // the card and move the pager.
                                                    viewModel.finishMemoryCardPracticeAndMoveNext(
                                                        pagerState = pagerState,
                                                        page = page
                                                    )
                                                }
                                            }
                                        )
                                    } else {
                                        // The 110 dp bottom padding keeps the card clear of the
                                        // 110 dp button bar that is drawn over the bottom of the
                                        // screen.
                                        Box(
                                            modifier = Modifier
                                                .padding(
                                                    start = spacingSize,
                                                    top = 20.dp,
                                                    end = spacingSize,
                                                )
                                                .safeNavigationBarsPadding()
                                                .fillMaxSize()
                                                .padding(bottom = 110.dp),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            // The duration and auto-submit values are passed to
                                            // the card as they stand. Changing the selection plays
                                            // that item's audio.
                                            EngMemoryCard(
                                                modifier = Modifier.fillMaxWidth(),
                                                question = currentQuestion,
                                                viewModel = viewModel,
                                                durationMillis = 8000,
                                                onPlayQuestion = {
                                                    viewModel.playQuestionAudio(it)
                                                },
                                                onNext = {
                                                    if (!viewModel.isFlashcardMode()) {
                                                        Logger.log("onFinish", "-----------301")
                                                        // In flashcard mode a timeout does not submit; the
                                                        // bottom "next" button submits instead. Otherwise
                                                        // the card submits with both timeout and topbar
                                                        // flags set to false.
                                                        viewModel.submitAnswer(
                                                            pagerState,
                                                            scope,
                                                            isTimeout = false,
                                                            isTopbar = false
                                                        )
                                                    }
                                                }
                                            )
                                        }
                                    }
                                }
                                //中译英
                                QuestionType.ENG_CN2ENG_302.value -> {
                                    // The choice widgets share one wiring: user input turns the
                                    // timer on, the answer-shown flag turns the countdown on, a
                                    // picked answer plays its audio, and finishing submits with
                                    // the default flags through the pager state.
                                    EnglishCn2EngView(
                                        modifier = Modifier.fillMaxSize(),
                                        question = currentQuestion,
                                        viewModel = viewModel,
                                        onPlayAudio = {
                                            viewModel.playQuestionAudio(it)
                                        },
                                        nextBtnText = viewModel.buttonLabel,
                                        isPlaying = viewModel.playing,
                                        onNext = {
                                            Logger.log("onFinish", "-----------302")
                                            viewModel.submitAnswer(pagerState, scope)
                                        }
                                    )
                                }
                                //看单词选义
                                QuestionType.ENG_ENG2CN_303.value -> {
                                    EnglishEng2CnWithWordShowView(
                                        modifier = Modifier.fillMaxSize(),
                                        question = currentQuestion,
                                        isNextBtnEnable = viewModel.backEnabled,
                                        viewModel = viewModel,
                                        onPlayAudio = {
                                            viewModel.playQuestionAudio(it)
                                        },
                                        nextBtnText = viewModel.buttonLabel,
                                        isPlaying = viewModel.playing,
                                        onNext = {
                                            Logger.log("onFinish", "-----------303")
                                            viewModel.submitAnswer(pagerState, scope)
                                        }
                                    )
                                }
                                // Same wiring as the other choice widgets, with type 304 rendered
                                // by EnglishEng2CnView.
                                QuestionType.ENG_LISTEN_ENG_PICK_CN_304.value -> {
                                    EnglishEng2CnView(
                                        modifier = Modifier.fillMaxSize(),
                                        question = currentQuestion,
                                        viewModel = viewModel,
                                        onPlayAudio = {
                                            viewModel.playQuestionAudio(it)
                                        },
                                        nextBtnText = viewModel.buttonLabel,
                                        isPlaying = viewModel.playing,
                                        onNext = {
                                            Logger.log("onFinish", "-----------304")
                                            viewModel.submitAnswer(pagerState, scope)
                                        }
                                    )
                                }
                                QuestionType.ENG_CN_PICK_ENG_VOICE_305.value -> {
                                    // Type 305 is the only one that plays the picked option
                                    // through playAudioWithDefaults instead of playQuestionAudio.
                                    EnglishListeningView(
                                        modifier = Modifier.fillMaxSize(),
                                        question = currentQuestion,
                                        viewModel = viewModel,
                                        onPlayAudio = {
                                            viewModel.playAudio(it)
                                        },
                                        nextBtnText = viewModel.buttonLabel,
                                        isPlaying = viewModel.playing,
                                        onNext = {
                                            Logger.log("onFinish", "-----------305")
                                            viewModel.submitAnswer(pagerState, scope)
                                        }
                                    )
                                }
                                //词中选词
                                QuestionType.ENG_CHOOSE_RIGHT_SPELL_306.value -> {
                                    // This widget and the 303 and 308 widgets also receive the
                                    // prompt visibility state.
                                    EnglishCnPickRightSpelledWordView(
                                        modifier = Modifier.fillMaxSize(),
                                        question = currentQuestion,
                                        viewModel = viewModel,
                                        isNextBtnEnable = viewModel.backEnabled,
                                        onPlayAudio = {
                                            viewModel.playQuestionAudio(it)
                                        },
                                        nextBtnText = viewModel.buttonLabel,
                                        isPlaying = viewModel.playing,
                                        onNext = {
                                            Logger.log("onFinish", "-----------306")
                                            viewModel.submitAnswer(pagerState, scope)
                                        }
                                    )
                                }
                                QuestionType.ENG_CHOOSE_SPLIT_307.value -> {
                                    EnglishWordCompleteView(
                                        modifier = Modifier.fillMaxSize(),
                                        question = currentQuestion,
                                        viewModel = viewModel,
                                        onPlayAudio = {
                                            viewModel.playQuestionAudio(it)
                                        },
                                        nextBtnText = viewModel.buttonLabel,
                                        isPlaying = viewModel.playing,
                                        onNext = {
                                            Logger.log("onFinish", "-----------307")
                                            viewModel.submitAnswer(pagerState, scope)
                                        }
                                    )
                                }
                                QuestionType.ENG_SPELL_WITH_OPTIONS_308.value -> {
                                    EnglishSpellWithOptionsView(
                                        modifier = Modifier.fillMaxSize(),
                                        question = currentQuestion,
                                        practiceVM = viewModel,
                                        isNextBtnEnable = viewModel.backEnabled,
                                        onPlayAudio = {
                                            viewModel.playQuestionAudio(it)
                                        },
                                        nextBtnText = viewModel.buttonLabel,
                                        isPlaying = viewModel.playing,
                                        onNext = {
                                            Logger.log("onFinish", "-----------308")
                                            viewModel.submitAnswer(pagerState, scope)
                                        }
                                    )
                                }
                                //限定串词
                                QuestionType.ENG_SPELL_KEYBOARD_WITH_COUNT_LIMIT_309.value -> {
                                    // Keyboard spelling types use inputIndex to turn the keyboard
                                    // on, besides the timer and countdown flags.
                                    EnglishSpellLimitWordsView(
                                        modifier = Modifier.fillMaxSize(),
                                        question = currentQuestion,
                                        viewModel = viewModel,
                                        keyboardType = viewModel.stepState,
                                        onPlayAudio = {
                                            viewModel.playQuestionAudio(it)
                                        },
                                        nextBtnText = viewModel.buttonLabel,
                                        isPlaying = viewModel.playing,
                                        onNext = {
                                            Logger.log("onFinish", "-----------309")
                                            viewModel.submitAnswer(pagerState, scope)
                                        }
                                    )
                                }
                                //自由串词
                                QuestionType.ENG_SPELL_KEYBOARD_FREE_310.value -> {
                                    EnglishSpellFreeView(
                                        modifier = Modifier.fillMaxSize(),
                                        question = currentQuestion,
                                        viewModel = viewModel,
                                        keyboardType = viewModel.stepState,
                                        onPlayAudio = {
                                            viewModel.playQuestionAudio(it)
                                        },
                                        nextBtnText = viewModel.buttonLabel,
                                        isPlaying = viewModel.playing,
                                        onNext = {
                                            Logger.log("onFinish", "-----------310")
                                            viewModel.submitAnswer(pagerState, scope)
                                        }
                                    )
                                }
                                //选词填空
                                QuestionType.ENG_CLOZE_WITH_OPTIONS_311.value -> {
                                    // Types 311 and 313 submit with isTopbar set to false, while
                                    // the other choice and spelling types use the default.
                                    EnglishFillWithOptionsView(
                                        modifier = Modifier.fillMaxSize(),
                                        question = currentQuestion,
                                        viewModel = viewModel,
                                        isNextBtnEnable = viewModel.backEnabled,
                                        nextBtnText = viewModel.buttonLabel,
                                        onNext = {
                                            Logger.log("onFinish", "-----------311")
                                            viewModel.submitAnswer(pagerState, scope, isTopbar = false)
                                        }
                                    )
                                }
                                //输词填空
                                QuestionType.ENG_CLOZE_312.value -> {
                                    // Gets the timer, prompt and keyboard flags but no
                                    // answer-audio callback, unlike the choice widgets.
                                    EnglishFillWidget(
                                        modifier = Modifier.fillMaxSize(),
                                        question = currentQuestion,
                                        viewModel = viewModel,
                                        isNextBtnEnable = viewModel.backEnabled,
                                        nextBtnText = viewModel.buttonLabel,
                                        onNext = {
                                            Logger.log("onFinish", "-----------312")
                                            viewModel.submitAnswer(pagerState, scope)
                                        }
                                    )
                                }
                                //学习式填空
                                QuestionType.ENG_CLOZE_STUDY_313.value -> {
                                    // Study-style cloze uses the user-input flag as its keyboard
                                    // switch and gets no timer or countdown flags.
                                    EnglishLearnFillView(
                                        modifier = Modifier.fillMaxSize(),
                                        question = currentQuestion,
                                        viewModel = viewModel,
                                        nextBtnText = viewModel.buttonLabel,
                                        onNext = {
                                            Logger.log("onFinish", "-----------313")
                                            viewModel.submitAnswer(pagerState, scope, isTopbar = false)
                                        }
                                    )
                                }

                                else -> {
                                    // Unknown question types fill the page with an empty box, so
                                    // the pager still has content for that page.
                                    Box(modifier = Modifier.fillMaxSize())
                                }
                            }
                        }
                    }
                    }
                }
            }
            // Drawn over the Box's bottom edge rather than inside the column, which is why the
            // memory card reserves bottom padding.
            if (isMemoryCardTopbar) {
                // Read from view model state, so the buttons below recompose whenever the current
                // index changes.
                val currentIndex = viewModel.currentIndex.intValue
                // Index of the last type-301 question, or -1 if there is none. With cards at pages
                // 0–4 followed by other types it is 4, and at page 4 the next button changes its
                // text and submits instead of scrolling.
                val lastMemoryCardIndex =
                    viewModel.questionList.indexOfLast { it.ptype == QuestionType.ENG_READ_CARD_301.value }
                // A new state is created each time the index changes and drives the previous
                // button's enabled flag: index 0 gives false, so the button is disabled on the
                // first card.
                val answerText = remember(currentIndex) {
                    mutableStateOf(currentIndex > 0)
                }
                // The box is always laid out while the memory-card bar applies, but its buttons
                // appear only in flashcard mode.
                Box (
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .safeNavigationBarsPadding()
                        .fillMaxWidth()
                        .height(110.dp),
                    contentAlignment = Alignment.Center
                ){
                    // Outside flashcard mode each card submits on its own timeout, so no buttons
                    // are shown.
                    if (viewModel.isFlashcardMode()) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(30.dp, Alignment.CenterHorizontally),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The previous button's text size; the disabled and next-button styles
                            // give 20 sp directly.
                            val nextButtonTextSize = 20.sp
                            // 上一题 按钮
                            val prevText = Res.R.string.G8.getString2()
                            // The text colour changes once past the first card, and the enabled
                            // state comes from the remembered flag above.
                            CustomButton (
                                modifier = Modifier.width(147.dp),
                                height = 59,
                                text = prevText,
                                textStyle = themeTextStyle(
                                    color = appTheme.primaryColor,
                                    fontSize = nextButtonTextSize,
                                    fontWeight = FontWeight.Medium,
                                    lineHeight = 28.sp
                                ),
                                backgroundColor = Color(0xFFE9E7FF),
                                shadowColor = Color(0xFFD3D0F8),
                                borderColor = if (currentIndex > 0) Color(0xFFD3D0F8) else null,
                                borderWidth = 2,
                                isEnable = answerText,
                                shadowColorDisabled = Color(0xFFD0D5E1),
                                backgroundColorDisabled = Color(0xFFE0E4ED),
                                disabledTextStyle = themeTextStyle(
                                    color = Color(0xFFA8AEBC),
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Medium,
                                    lineHeight = 28.sp
                                ),
                            ) {
                                // The index check repeats the enabled flag, so a click at index 0
                                // never scrolls to a negative page.
                                if (currentIndex > 0) {
                                    scope.launch {
                                        pagerState.animateScrollToPage(currentIndex - 1)
                                    }
                                }
                            }



                            // 下一题 按钮
                            val nextText = if (currentIndex == lastMemoryCardIndex) Res.R.string.G1.getString2() else Res.R.string.F8.getString2()
                            // Label and action both depend on whether this is the last memory
                            // card.
                            CustomButton(
                                modifier = Modifier.width(147.dp),
                                height = 59,
                                text = nextText,
                                textStyle = themeTextStyle(
                                    color = themeColor(),
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Medium,
                                    lineHeight = 28.sp
                                ),
                                backgroundColor = Color(0xFFA7A3F1),
                                shadowColor = appTheme.primaryColor,
                            ) {
                                // Moves to the next card with animation until the last card; on
                                // the last card it submits with timeout and topbar set to false.
                                // With no memory cards the last index is -1, so any click submits.
                                if (currentIndex < lastMemoryCardIndex) {
                                    scope.launch {
                                        pagerState.animateScrollToPage(currentIndex + 1)
                                    }
                                } else {
                                    viewModel.submitAnswer(
                                        pagerState,
                                        scope,
                                        isTimeout = false,
                                        isTopbar = false
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Fades in over 200 ms from 40% opacity and out over 500 ms, driven only by the view
            // model's countdown visibility flag.
            AnimatedVisibility(
                visible = viewModel.countDownLottieVisible.value,
                enter = fadeIn(animationSpec = tween(200), initialAlpha = 0.4F),
                exit = fadeOut(animationSpec = tween(500), targetAlpha = 0.0F)
            ) {
                // Runs when the start animation completes.
                StartLottieView(modifier = Modifier.fillMaxSize()) {
                    scope.launch {
                        // The countdown flag and the start pause are cleared and the quiz starts
                        // before the current question is looked up, so the screen is unblocked even
                        // if the method returns early.
                        viewModel.countDownLottieVisible.value = false
                        viewModel.clearPauseForBusyIfNeeded(force = true)
                        viewModel.startQuiz()
                        // With no question at the current index the steps stop here.
                        val questionBo = viewModel.questionList.getOrNull(viewModel.currentIndex.intValue)
                            ?: return@launch
                        // On the first question a pending exit flag is dropped, so an exit
                        // requested earlier is honoured only past index 0.
                        if (viewModel.currentIndex.intValue == 0) viewModel.needFinishInBetween = false
                        // A pending exit is consumed here and turned into an exit request instead
                        // of starting the question.
                        if (viewModel.needFinishInBetween) {
                            viewModel.needFinishInBetween = false
                            viewModel.requestExit()
                            return@launch
                        }
                    }
                }
            }
            // The dialog is composed only while the view model's exit flag is set, and it closes
            // by changing that same state.
            if (viewModel.exitDialogVisible.value) {
                PracticeExitDialog(
                    showDialog = viewModel.exitDialogVisible, onUserClick = { shouldExit ->
                        viewModel.onExitDialogResult(shouldExit)
                        if (shouldExit) {
                            // The result always goes to the view model first; leaving returns to
                            // home rather than to the previous screen.
                            ZNavigator.popToHome()
                        }
                    }
                )
            }
        }

}
