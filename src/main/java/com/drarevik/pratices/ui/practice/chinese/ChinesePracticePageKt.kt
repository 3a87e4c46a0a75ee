/*
 * Builds the Chinese practice screen by mirroring a view model's question list, current index and
 * overlay flags into a horizontal pager, one question per page. On entry, effects start the
 * practice, report each pager page change to the view model, and collect its page-select and
 * restart events to move the pager. Each page picks a question view by ptype. Answer callbacks go
 * straight to the view model, while every "next" callback goes through requestNext, which advances
 * only from the page actually on screen. Stroke and radical questions share two preloaded WebView
 * view models that alternate by page parity. Overlays, dialogs and the start animation are stacked
 * above the pager in the outer Box.
 */
package com.drarevik.pratices.ui.practice.chinese

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.LocalOverscrollFactory
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevik.pratices.ui.practice.PracticeBackgroundEffect
import com.drarevik.pratices.ui.practice.SoundType
import com.drarevik.pratices.ui.practice.StartLottieView
import com.drarevik.pratices.ui.practice.chinese.views.buildStrokeRadicalUrl
import com.drarevik.pratices.ui.practice.chinese.views.CnListenWriteView131
import com.drarevik.pratices.ui.practice.chinese.views.CnStrokeRadicalView44x
import com.drarevik.pratices.ui.practice.chinese.views.GuardedHorizontalPager
import com.drarevik.pratices.views.CNPracticeHint
import com.drarevik.pratices.views.CNPracticeTakePhotoHint
import com.drarevik.pratices.views.PracticeExitDialog
import com.drarevik.pratices.views.PracticeProgressComponent
import com.tortetra.base.model.practice.PracticeResultInfo
import com.tortetra.base.views.KeepScreenOn
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CommonVerifyDialog
import com.tortetra.base.views.common.PageLoadingView
import com.tortetra.base.views.webview.WebViewViewModel
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.projectbase.model.QuestionType
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.zalretia.base.views.ChooseItemBean
import com.tortetra.zalretia.shareui.chinese.CnPinYinPracticeView100
import com.tortetra.zalretia.shareui.chinese.CnPinYinPracticeView10x
import com.tortetra.zalretia.shareui.chinese.CnPoetryPickAuthorWidget121
import com.tortetra.zalretia.shareui.chinese.CnWordPicPinYinWidget103
import com.tortetra.zalretia.shareui.chinese.poetryremember.CnPoetryRememberWidget122
import com.tortetra.zalretia.shareui.chinese.poetryremember.PoetrySentence as RememberPoetrySentence
import com.tortetra.zalretia.shareui.chinese.poetryremember.PoetryWords as RememberPoetryWords
import com.tortetra.ui.theme.getKaiTiFontFamily
import com.tortetra.ui.theme.getRoundedFontFamily
import com.tortetra.ui.widget.safeStatusBarsPadding
import com.tortetra.ui.widget.SystemAppearance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 语文练习页：
 * 1. 父页面负责题目列表装载、开始按钮、进度更新和翻页控制。
 * 2. 子组件只负责题型渲染，由子组件通过回调把答案提交给 ViewModel。
 */
@Composable
fun ChinesePracticePage(
    params: PracticeParams,
    questions: List<QuestionBean>,
) {
    // viewModel() uses the factory only when no instance exists yet for this owner, so questions
    // and params are read once. Later recompositions with a different list keep the existing view
    // model and its questionList.
    val viewModel: ChinesePracticeViewModel = viewModel(
        factory = ChinesePracticeViewModelFactory(questions, params),
    )
    // This scope is tied to the composition, so coroutines launched from click and result
    // callbacks are cancelled when the page leaves the screen.
    val scope: CoroutineScope = rememberCoroutineScope()
    // pageCount is a lambda, so the pager reads questionList.size on demand and follows later
    // changes to the list without a new pager state.
    val pagerState = rememberPagerState(
        initialPage = 0,
        pageCount = { viewModel.questionList.size }
    )
    // This is the same list object that the pager's pageCount and the page content read, not a
    // copy.
    val questionsList = viewModel.questionList
    // This is recomputed on every recomposition and keys the preload effect below, so the preload
    // runs only when the result flips.
    val hasStrokeRadicalQuestion = questionsList.any {
        it.ptype == QuestionType.CN_WRITE_SEQUENCE_CERTAIN_141.value ||
            it.ptype == QuestionType.CN_WRITE_SEQUENCE_RADICAL_142.value
    }
    // The counter is part of every stroke page's reset key, so bumping it on restart changes all
    // those keys at once. For example, "0_3_q9" becomes "1_3_q9".
    var strokeRadicalRestartVersion by remember { mutableIntStateOf(0) }

    // Distinct keys make viewModel() return two separate instances that outlive recomposition, one
    // per parity slot used by strokeRadicalWebViewViewModel.
    val strokeRadicalWebViewViewModels = listOf(
        viewModel<WebViewViewModel>(key = "cn_stroke_radical_webview_0"),
        viewModel<WebViewViewModel>(key = "cn_stroke_radical_webview_1")
    )

    // 仅当 index 是当前题且 pager 正停在该页时才跳到下一题；听写题需先完成才能手动跳过
    fun requestNext(index: Int, fromAutoNext: Boolean = false) {
        // Stale callbacks are ignored. If a view on page 3 fires after the user has swiped to page
        // 4, pagerState.currentPage is 4, so nothing happens.
        if (index == viewModel.currentIndex.intValue && pagerState.currentPage == index) {
            // Every call in this page passes only the index, so fromAutoNext is false here. A
            // listen-write page cannot be left this way until isListenWriteFinished() returns
            // true.
            if (!fromAutoNext &&
                viewModel.questionList[index].ptype == QuestionType.CN_LISTEN_WRITE_131.value &&
                !viewModel.isListenWriteFinished()
            ) {
                return
            }
            // The page change runs in the composition scope rather than in the callback itself, so
            // the caller returns at once.
            scope.launch {
                viewModel.goToNextPage(pagerState, fromAutoNext)
            }
        }
    }

    // The key combines restart version, page index and qid. Version 0, page 2 and qid "abc" give
    // "0_2_abc".
    fun strokeRadicalResetKey(index: Int): String =
        "${strokeRadicalRestartVersion}_${index}_${viewModel.questionList[index].qid}"

    // 两个 WebView 交替复用：相邻两页各占一个
    fun strokeRadicalWebViewViewModel(index: Int): WebViewViewModel =
        strokeRadicalWebViewViewModels[index and 1]

    // first() cannot throw here because it runs only when hasStrokeRadicalQuestion found a match.
    // Both WebViews load the first stroke question's URL up front, before either slot is needed.
    LaunchedEffect(hasStrokeRadicalQuestion) {
        if (hasStrokeRadicalQuestion) {
            val firstStrokeRadical = viewModel.questionList.first {
                it.ptype == QuestionType.CN_WRITE_SEQUENCE_CERTAIN_141.value ||
                    it.ptype == QuestionType.CN_WRITE_SEQUENCE_RADICAL_142.value
            }
            strokeRadicalWebViewViewModels.forEach { webViewViewModel ->
                webViewViewModel.preload(buildStrokeRadicalUrl(firstStrokeRadical))
            }
        }
    }

    // 跟随 pagerState 变化
    LaunchedEffect(pagerState.currentPage) {
        // This runs again with the new value each time currentPage changes, whether from a swipe
        // or from one of the scroll calls below.
        viewModel.onPagerSettled(pagerState.currentPage)
    }

    // 进入页面后启动练习
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once each time the page enters composition, not on every
        // recomposition.
        viewModel.handleFirstLoad()
    }

    // 收集翻页事件
    LaunchedEffect(Unit) {
        // Each target page is animated in its own coroutine, so the collector can take the next
        // event without waiting for the scroll animation to end.
        viewModel.pageSelectFlow.collect { targetPage ->
            scope.launch {
                pagerState.animateScrollToPage(targetPage)
            }
        }
    }

    // 收集手动重置事件
    LaunchedEffect(Unit) {
        viewModel.restartEvent.collect {
            // The version is bumped before jumping back, so stroke pages recomposed at the new
            // position already carry the new reset keys.
            strokeRadicalRestartVersion += 1
            // scrollToPage jumps without animation, going straight to the first question on
            // restart.
            pagerState.scrollToPage(0)
        }
    }

    // 生命周期检测
    LifecycleResumeEffect(Unit) {
        // The block runs on every resume. The value it returns is what runs on pause or disposal,
        // here built by OnPauseDisposeResult with the view model.
        viewModel.onAppForeground()
        OnPauseDisposeResult(this, viewModel)
    }

    // This hands the view model to the shared practice background effect.
    PracticeBackgroundEffect(viewModel)

    // Dark system icons are requested to stay visible on the white page background set below.
    SystemAppearance(darkIcons = true)

    // The system back gesture is routed to the same requestExit as the title bar, so leaving
    // always goes through the view model's exit flow instead of popping directly.
    BackHandler {
        viewModel.requestExit()
    }

    // 禁止在该界面息屏
    KeepScreenOn()

    // Children of this Box draw in order, so the hint, dialogs, countdown animation and exit
    // dialog declared later appear above the pager.
    Box(modifier = Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxSize().safeStatusBarsPadding()) {
            CommonTitleBar(
                title = params.title,
                backgroundColor = Color.Transparent,
                modifier = Modifier.fillMaxWidth().height(44.dp),
                onBackClick = {
                    viewModel.requestExit()
                },
            )
            Box(modifier = Modifier.fillMaxSize()) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // The progress bar receives the currentIndex state object itself, so it
                    // updates whenever the view model changes the index.
                    PracticeProgressComponent(
                        modifier = Modifier.padding(horizontal = 12.dp)
                            .fillMaxWidth()
                            .height(44.dp),
                        index = viewModel.currentIndex,
                        questionCount = viewModel.questionList.size
                    )
                    // The pager and its key lambda index into questionList, so they are composed
                    // only when there is at least one question.
                    if (viewModel.questionList.isNotEmpty()) {
                        // A null overscroll factory turns off the overscroll effect for the pager
                        // and every question view inside it.
                        CompositionLocalProvider(
                            LocalOverscrollFactory provides null
                        ) {
                            // The page limit is recomputed from the current page on each
                            // recomposition. Page keys use qid, or pid, ptype and index when qid
                            // is blank. For example, pid 7, ptype 100 and index 2 give "7_100_2";
                            // the index keeps two blank-qid questions of the same pid and ptype
                            // apart.
                            GuardedHorizontalPager(
                                pagerState,
                                Modifier.fillMaxSize(),
                                false,
                                viewModel.getPageLimit(viewModel.questionList, pagerState.currentPage),
                                { index ->
                                    val target = viewModel.questionList[index]
                                    val qid = target.qid
                                    if (qid.isBlank()) {
                                        "${target.pid}_${target.ptype}_$index"
                                    } else {
                                        qid
                                    }
                                }
                            ) { page ->
                                val questionBean = viewModel.questionList[page]
                                val ptype = questionBean.ptype
                                val itemModifier = Modifier.fillMaxSize()
                                // This is false only on the last page. With 5 questions, pages 0
                                // to 3 get true and page 4 gets false.
                                val autoNextToNext: Boolean = page < viewModel.questionList.size - 1

                                // Branches are tried in order. Any ptype not matched above the
                                // else branch falls back to the listen-write view.
                                when {
                                    // Listen-write questions receive the whole view model rather
                                    // than separate answer callbacks, and leave only through
                                    // requestNext.
                                    ptype == QuestionType.CN_LISTEN_WRITE_131.value -> {
                                        CnListenWriteView131(
                                            itemModifier,
                                            questionBean,
                                            viewModel,
                                            {
                                                requestNext(page)
                                            }
                                        )
                                    }

                                    ptype == QuestionType.CN_PINYIN_100.value -> {

                                        // Options here are marked correct by comparing their
                                        // content with the single answer field, while the other
                                        // choice types compare with the first entry of answers.
                                        val title = questionBean.title.orEmpty()
                                        val partialHint = questionBean.content.orEmpty()
                                        val options = questionBean.options.orEmpty()
                                            .map {
                                                ChooseItemBean(
                                                    0,
                                                    text = it.content.orEmpty(),
                                                    displayText = it.text.orEmpty(),
                                                    isAnswer = (it.content == questionBean.answer)
                                                )
                                            }

                                        // A question counts as independent pinyin only when
                                        // subType is non-blank and is listed in orderFillTypes.
                                        val isIndependentPinyin = !questionBean.subType.isNullOrBlankText() &&
                                            viewModel.orderFillTypes.contains(questionBean.subType)

                                        // onSelect saves the chosen pinyin with its slot index.
                                        // onResult records the result under page and qid.
                                        // onNextClick plays only the next sound, and onNext does
                                        // the page change.
                                        CnPinYinPracticeView100(
                                            itemModifier,
                                            title,
                                            partialHint,
                                            options,
                                            isIndependentPinyin,
                                            questionBean.answers.orEmpty(),
                                            getRoundedFontFamily(),
                                            hasNext = autoNextToNext,
                                            onSelect = { index, pinYin ->
                                                viewModel.saveAnswer(page, pinYin, index)
                                            },
                                            onResult = { result ->
                                                Logger.debug("------", "===================onResult: $result")
                                                viewModel.updateAnswerResult(page, questionBean.qid, result)
                                            },
                                            onNextClick = {
                                                viewModel.playSound(SoundType.NEXT)
                                            },
                                            onNext = {
                                                requestNext(page)
                                            }
                                        )
                                    }

                                    // These eight ptypes share one single-choice view and differ
                                    // only in their data.
                                    ptype == QuestionType.CN_PY_INITIAL_SELECT_101.value ||
                                        ptype == QuestionType.CN_PY_FINAL_SELECT_102.value ||
                                        ptype == QuestionType.CN_PY_TONE_MARK_104.value ||
                                        ptype == QuestionType.CN_PY_ZERO_INITIAL_105.value ||
                                        ptype == QuestionType.CN_PY_TONE_RULE_106.value ||
                                        ptype == QuestionType.CN_PY_PRONUNCIATION_107.value ||
                                        ptype == QuestionType.CN_PY_SPELL_NORM_108.value ||
                                        ptype == QuestionType.CN_PY_SPELL_JUDGE_109.value -> {
                                        // Each option's isAnswer compares its content with the
                                        // first entry of answers, or with an empty string when
                                        // answers is null or empty.
                                        val title = questionBean.title.orEmpty()
                                        val options = questionBean.options.orEmpty()
                                            .map {
                                                ChooseItemBean(
                                                    0,
                                                    text = it.content.orEmpty(),
                                                    displayText = it.text.orEmpty(),
                                                    isAnswer = (it.content == (questionBean.answers?.firstOrNull() ?: ""))
                                                )
                                            }
                                        // The three trailing lambdas are, in order: save the
                                        // selection, play the next sound, and request the next
                                        // page.
                                        CnPinYinPracticeView10x(
                                            itemModifier,
                                            title,
                                            options,
                                            getRoundedFontFamily(),
                                            autoNextToNext,
                                            {
                                                Logger.debug("------", "===================onSelect: $it")
                                                viewModel.saveAnswer(page, it)
                                            },
                                            {
                                                viewModel.playSound(SoundType.NEXT)
                                            },
                                            {
                                                requestNext(page)
                                            }
                                        )
                                    }

                                    ptype == QuestionType.CN_PICK_PINYIN_103.value -> {
                                        // The target word fills the title's format argument and is
                                        // also passed alone as the hint.
                                        val title = getString2(Res.R.string.pick_pinyin_title, questionBean.target.orEmpty())
                                        val hint = questionBean.target.orEmpty()
                                        val options = questionBean.options.orEmpty()
                                            .map {
                                                ChooseItemBean(
                                                    0,
                                                    text = it.content.orEmpty(),
                                                    displayText = it.text.orEmpty(),
                                                    isAnswer = (it.content == (questionBean.answers?.firstOrNull() ?: ""))
                                                )
                                            }
                                        // This view takes both the rounded font and the KaiTi
                                        // font, and the same three callbacks as the choice views
                                        // above.
                                        CnWordPicPinYinWidget103(
                                            itemModifier,
                                            title,
                                            hint,
                                            options,
                                            getRoundedFontFamily(),
                                            getKaiTiFontFamily(),
                                            autoNextToNext,
                                            {
                                                viewModel.saveAnswer(page, it)
                                            },
                                            {
                                                viewModel.playSound(SoundType.NEXT)
                                            },
                                            {
                                                requestNext(page)
                                            }
                                        )
                                    }

                                    // The author-pick view shows the poem text from content;
                                    // options are built against the first answer below.
                                    ptype == QuestionType.CN_POETRY_AUTHOR_121.value -> {
                                        val content = questionBean.content.orEmpty()
                                        val options = questionBean.options.orEmpty()
                                            .map {
                                                // The first answer is read again for every option,
                                                // but gives the same value each time because it
                                                // depends only on questionBean.
                                                val answer = if (!questionBean.answers.isNullOrEmpty()) {
                                                    questionBean.answers!![0]
                                                } else {
                                                    ""
                                                }
                                                ChooseItemBean(
                                                    0,
                                                    text = it.content.orEmpty(),
                                                    displayText = it.text.orEmpty(),
                                                    isAnswer = (it.content == answer)
                                                )
                                            }
                                        // Selections are saved without a slot index, unlike the
                                        // pinyin and poetry-recall views.
                                        CnPoetryPickAuthorWidget121(
                                            itemModifier,
                                            content,
                                            options,
                                            getRoundedFontFamily(),
                                            getKaiTiFontFamily(),
                                            autoNextToNext,
                                            {
                                                viewModel.saveAnswer(page, it)
                                            },
                                            {
                                                viewModel.playSound(SoundType.NEXT)
                                            },
                                            {
                                                requestNext(page)
                                            }
                                        )
                                    }

                                    // Title and author fall back to empty strings when poetry or
                                    // its fields are null.
                                    ptype == QuestionType.CN_POETRY_WRITE_122.value -> {
                                        val title = questionBean.poetry?.title.orEmpty()
                                        val author = questionBean.poetry?.author.orEmpty()
                                        // Each block becomes a sentence and each part a blank.
                                        // Missing indexes become 0, missing options an empty list,
                                        // and a missing answer an empty string.
                                        val sentences = questionBean.blocks?.map { sentence ->
                                            RememberPoetrySentence(
                                                sentence.index ?: 0,
                                                sentence.parts?.map { words ->
                                                    RememberPoetryWords(
                                                        words.index ?: 0,
                                                        words.options?.map { it.content.orEmpty() } ?: emptyList(),
                                                        words.answers?.firstOrNull() ?: ""
                                                    )
                                                } ?: emptyList(),
                                                sentence.suffix.orEmpty()
                                            )
                                        } ?: emptyList()
                                        // Answers are saved with the blank's index, so each blank
                                        // in a poem is stored separately.
                                        CnPoetryRememberWidget122(
                                            itemModifier,
                                            title,
                                            author,
                                            sentences,
                                            getRoundedFontFamily(),
                                            getKaiTiFontFamily(),
                                            autoNextToNext,
                                            { index, content ->
                                                viewModel.saveAnswer(page, content, index)
                                            },
                                            {
                                                viewModel.playSound(SoundType.NEXT)
                                            },
                                            {
                                                requestNext(page)
                                            }
                                        )
                                    }

                                    ptype == QuestionType.CN_WRITE_SEQUENCE_CERTAIN_141.value ||
                                        ptype == QuestionType.CN_WRITE_SEQUENCE_RADICAL_142.value -> {
                                        // These flags are fixed when the page composes. With
                                        // currentPage 3, pages 3 and 4 get the real view (WebView
                                        // slots 1 and 0) and every other stroke page gets the
                                        // loading placeholder.
                                        val isCurrentPage = pagerState.currentPage == page
                                        val isNextPage = pagerState.currentPage + 1 == page
                                        // 只渲染当前页和下一页，其余页显示加载占位
                                        if (!isCurrentPage && !isNextPage) {
                                            PageLoadingView(Modifier.fillMaxSize(), Color.White)
                                        } else {
                                            CnStrokeRadicalView44x(
                                                itemModifier,
                                                strokeRadicalWebViewViewModel(page),
                                                questionBean,
                                                strokeRadicalResetKey(page),
                                                resultChecker = { userAnswer ->
                                                    if (isCurrentPage) {
                                                        viewModel.getWebviewResult(page, questionBean.qid, userAnswer)
                                                    } else {
                                                        false
                                                    }
                                                },
                                                completeCondition = {
                                                    isCurrentPage && viewModel.getStrokeAnswerState(page, questionBean.qid)
                                                },
                                                onNext = {
                                                    if (isCurrentPage) {
                                                        // The isCurrentPage check adds to requestNext's own
                                                        // guard by dropping next requests from the
                                                        // prefetched page before they reach it.
                                                        requestNext(page)
                                                    }
                                                }
                                            )
                                        }
                                    }

                                    else -> {
                                        // Types with no branch of their own render as listen-write
                                        // questions and use the same next handling.
                                        CnListenWriteView131(
                                            itemModifier,
                                            questionBean,
                                            viewModel,
                                            {
                                                requestNext(page)
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // Once finishing is set, the photo hint covers the pager. Its count is the number
                // of listen-write questions in the list.
                if (viewModel.finishing.value) {
                    CNPracticeTakePhotoHint(
                        modifier = Modifier.fillMaxSize(),
                        count = viewModel.questionList.filter {
                            it.ptype == QuestionType.CN_LISTEN_WRITE_131.value
                        }.size,
                        onClick = {
                            ZNavigator.popBackStack()
                            ZNavigator.navigateWithArguments(
                                "practice_photo_page",
                                mapOf(
                                    "questions" to viewModel.questionList.toList(),
                                    "resultInfo" to PracticeResultInfo(
                                        viewModel.questionList.toList(),
                                        params.categoryId,
                                        viewModel.stepStartMillis,
                                        params.childId,
                                        params.sessionId.orEmpty(),
                                        params.planId,
                                        viewModel.backgroundTimes,
                                        viewModel.backgroundDuration,
                                    )
                                )
                            )
                        }
                    )
                }
            }
        }
        // The hint is drawn above the whole screen, including the title bar, because it sits in
        // the outer Box rather than the inner column.
        if (viewModel.showPracticeHint.value) {
            // Either button on the hint passes the listen gate: the dictation starts.
            CNPracticeHint(
                modifier = Modifier.fillMaxSize(),
                onFirstClick = {
                    viewModel.dismissPracticeHint()
                },
                onSecondClick = {
                    viewModel.dismissPracticeHint()
                },
            )
        }
        // 退出弹窗
        CommonVerifyDialog(
            showDialog = viewModel.exitDialogState,
            content = getString2(Res.R.string.practice_exit_tip),
            confirmText = getString2(Res.R.string.confirm),
            cancelText = getString2(Res.R.string.cancel),
            onCancel = {
                viewModel.handleExitRequest(false)
            },
            onConfirm = {
                viewModel.handleExitRequest(true)
            },
            onExtra = {
                viewModel.handleExitRequest(false)
            },
        )
        // 未完成弹窗
        CommonVerifyDialog(
            showDialog = viewModel.showRestartDialog,
            content = getString2(Res.R.string.practice_unfinished_tip),
            confirmText = getString2(Res.R.string.confirm),
            cancelText = getString2(Res.R.string.cancel),
            onCancel = {},
            onConfirm = {
                ZNavigator.popBackStack()
            },
            onExtra = {},
        )
        // The countdown animation fades in over 200 ms from 0.4 alpha and fades out over 500 ms to
        // full transparency, above all earlier layers.
        AnimatedVisibility(
            visible = viewModel.countDownLottieVisible.value,
            enter = fadeIn(
                animationSpec = tween(
                    durationMillis = 200
                ),
                initialAlpha = 0.4f
            ),
            exit = fadeOut(
                animationSpec = tween(
                    durationMillis = 500
                ),
                targetAlpha = 0f
            ),
        ) {
            // When the animation finishes, handleTime is launched in the composition scope, so it
            // is cancelled if the page leaves before it completes.
            StartLottieView(
                modifier = Modifier.fillMaxSize(),
                onPlayFinish = {
                    scope.launch {
                        viewModel.handleTime()
                    }
                }
            )
        }
        // This dialog is composed only while exitDialogVisible is true, and it is given that same
        // state object to close itself.
        if (viewModel.exitDialogVisible.value) {
            // Only a save choice closes the page from here. Any other outcome is left to
            // handleExitRequest.
            PracticeExitDialog(
                showDialog = viewModel.exitDialogVisible,
                onUserClick = { save ->
                    viewModel.handleExitRequest(save)
                    if (save) {
                        // The page is popped only after handleExitRequest(true) has run, so the
                        // save request is issued before navigation leaves this screen.
                        ZNavigator.popBackStack()
                    }
                },
            )
        }
    }
}
