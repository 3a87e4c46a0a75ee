/*
 * Runs a timed Chinese practice over a pager of questions. The run starts after a count-down
 * animation, keeps an answer draft for each question, grades several question types when their
 * page is left, and on the last page either caches the run or opens the report page. For
 * listen-write questions it plays the question audio, opens an answer window sized from the audio
 * duration and the stored answer time or the question's expected duration, and queues an auto-next
 * when the count-down expires; the page consumes that auto-next through autoNextFlow. Pauses and
 * stage changes go through ChinesePracticeFlow, and updateStage restarts whatever work the current
 * stage needs. Delayed jobs and player callbacks capture the question key and session, and they do
 * nothing when these no longer match the shown question.
 */
package com.drarevik.pratices.ui.practice.chinese

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.drarevik.pratices.ui.practice.PlayedAudioType
import com.drarevik.pratices.ui.practice.PracticeBaseViewModel
import com.drarevik.pratices.ui.practice.PracticeItemTimer
import com.drarevik.pratices.ui.practice.SoundType
import com.drarevik.pratices.ui.practice.resolveQuestionId
import com.drarevik.pratices.utils.PrecisionTimer
import com.tortetra.base.getSpeechFilePath
import com.tortetra.base.isCacheFileValid
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.CnPracticeUnCheckCache
import com.tortetra.base.model.practice.PracticeResultInfo
import com.tortetra.base.util.CnPracticeCacheJsonUtil
import com.tortetra.base.util.SPParamsUtil
import com.tortetra.base.util.StatisticsUtil
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.projectbase.model.AnswerState
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.PracticeType
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.projectbase.model.QuestionType
import com.tortetra.common.projectbase.model.StatisticsBean
import com.tortetra.common.projectbase.model.StatisticsCnMetrics
import com.tortetra.common.projectbase.model.StatisticsMetrics
import com.tortetra.common.util.Logger
import com.tortetra.navigation.ZNavigator
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.roundToLong


const val DELAY_MILLIS = 1500L
const val RESTART_DIALOG_TAG = "restart_dialog"

class ChinesePracticeViewModel(
    questions: List<QuestionBean>,
    params: PracticeParams,
) : PracticeBaseViewModel(questions, params) {

    /**
     * Read once when the view model is built. It is the practice timer's initial length and, when
     * useExpectedDuration is false, the answer window in seconds.
     */
    val timeLimitSeconds = SPParamsUtil.getChineseAnswerTime()
    /**
     * Both progress values start at the full limit, and prepareCurrentQuestion sets them back to
     * it for each question.
     */
    val timerProgress = mutableFloatStateOf(timeLimitSeconds.toFloat())
    val totalProgress = mutableFloatStateOf(timeLimitSeconds.toFloat())
    /**
     * Built with the stored limit. startAnswerTimer resets it to each question's own answer
     * window.
     */
    private val practiceTimer = PrecisionTimer(timeLimitSeconds.toFloat(), 100L, viewModelScope)
    /**
     * When true, getCnTimeLimit and getCnTotalTime use the question's expectedDuration instead of
     * timeLimitSeconds.
     */
    private val useExpectedDuration = SPParamsUtil.isChineseAutomatic()

    /**
     * Set before an unconfirmed listen-write question. It stays up until confirmListenGate runs.
     */
    val showListenGate = mutableStateOf(false)
    /**
     * Mirrors flow.isPaused for the UI. pausePractice, resumePractice and restartPractice each set
     * it.
     */
    val paused = mutableStateOf(false)
    val finishing = mutableStateOf(false)
    /**
     * True while goToNextPage runs. It also stays true while a requested pager snap is pending,
     * and onPagerSettled clears it in that case.
     */
    val pageTransitioning = mutableStateOf(false)
    val showRestartDialog = mutableStateOf(false)
    val exitDialogState = mutableStateOf(false)

    private val flow = ChinesePracticeFlow()
    /**
     * Becomes true once the question audio starts or is skipped. It gates a manual next through
     * isListenWriteFinished and resumeListeningIfReady.
     */
    val answerReady = mutableStateOf(false)
    /**
     * Carries the question session of a queued auto-next, and the collector hands it back to
     * consumePendingAutoNext. The one-slot buffer lets tryEmit from the delayed job succeed while
     * a collector is busy.
     */
    private val autoNextEvents = MutableSharedFlow<Long>(extraBufferCapacity = 1)
    val autoNextFlow = autoNextEvents.asSharedFlow()
    /**
     * restartPractice emits the index the pager must scroll back to.
     */
    private val pageSelectEvents = MutableSharedFlow<Int>(extraBufferCapacity = 1)
    val pageSelectFlow = pageSelectEvents.asSharedFlow()
    /**
     * Key of the question prepareCurrentQuestion last set up. Comparing it with
     * buildQuestionKey(currentQuestion) tells whether a late callback still belongs to the shown
     * question.
     */
    val currentQuestionKey = mutableStateOf("")
    /**
     * Wait before an auto-next is emitted. The auto-next's validity is checked again after the
     * wait.
     */
    private val shortDelayMs = 300L
    /**
     * If playback has not started after this long, startAudioPrepareTimeout moves the question to
     * answering without audio.
     */
    private val audioPrepareTimeoutMs = 2000L
    /**
     * Drafts are keyed by getCurrentQuestionKey, so they outlive page changes; only
     * restartPractice clears them.
     */
    private val answerDrafts = mutableMapOf<String, ChineseAnswerDraft>()
    /**
     * singleAnswer and slotAnswers are the working copy of the current page's draft, and
     * applyDraft replaces them.
     */
    var singleAnswer: String = ""
    val slotAnswers = mutableListOf<String>()
    val orderFillTypes = listOf(
        //声母排序
        "initial_order_fill",
        //单韵母排序
        "single_final_order_fill",
        //复韵母排序
        "compound_final_order_fill",
        //鼻韵母排序
        "nasal_final_order_fill"
    )

    /**
     * singleAnswer serves single-choice types; slotAnswers holds one entry per blank for pinyin
     * and poetry-writing questions.
     */
    data class ChineseAnswerDraft(
        var singleAnswer: String = "",
        val slotAnswers: MutableList<String> = mutableListOf(),
    )

    /**
     * Set when playback is requested. While it is set, updateStage resumes the player instead of
     * asking for the audio again; it is cleared per question and when the answer window's half-way
     * trigger fires.
     */
    private var audioPending = false
    /**
     * The coroutine running goToNextPage. Exit, restart and onCleared cancel it.
     */
    private var transitionJob: Job? = null
    /**
     * Set by confirmListenGate and not reset by restartPractice, so the listen gate appears at
     * most once for the life of this view model.
     */
    private var listenAnswerShown = false
    private var firstLoadHandled = false
    private var autoNextJob: Job? = null
    /**
     * Set together by onCountDownFinished. An auto-next fires only while both still match the
     * shown question.
     */
    private var pendingQuestionKey: String? = null
    private var pendingQuestionSession: Long? = null
    private var audioTimeoutJob: Job? = null
    /**
     * True once the audio was skipped because of a missing URL, an error or the prepare timeout.
     * After that, later audio callbacks are ignored and no half-way replay is scheduled.
     */
    private var audioFinished = false
    /**
     * Replaced by loadStatistics. resetCountDownTimer writes expectDuration into it, and
     * updateStatistics copies that value into a listen-write question's statistics.
     */
    var metrics: StatisticsMetrics? = null
    /**
     * Makes startAnswerTimer reset the timer and set its trigger only on the first call for each
     * question; later calls only start it.
     */
    private var timerStarted = false
    /**
     * Playback length in ms from onAudioPrepared. advanceToPage sets it back to 0 for each new
     * page.
     */
    private var audioDuration: Long = 0L
    /**
     * Target of a requested pager snap. While it is non-null, goToNextPage's finally block leaves
     * pageTransitioning set.
     */
    private var pendingSnapIndex: Int? = null

    init {
        initCountDownTimer()
    }

    private var nextBtnJob: Job? = null

    /** Starts the run: the count-down animation plays, then [handleTime] shows the first question. */
    fun startPractice() {
        // Calling this again while the run is started or the animation is showing does nothing.
        if (started.value || countDownLottieVisible.value) return
        startCountDownLottie()
    }

    /** The count-down animation ended: the questions start. */
    fun handleTime() {
        countDownLottieVisible.value = false
        if (!started.value) startQuiz()
    }

    /**
     * Anything other than UNANSWERED counts, including WRONG.
     */
    private fun isAnswered(question: QuestionBean): Boolean =
        question.answerState().value != AnswerState.UNANSWERED

    private val restartEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /** Emitted by [restartPractice], so the page can reset its stroke views and return to the start. */
    val restartEvent = restartEvents.asSharedFlow()

    /** The page's dictation hint (paper and pen) is the listen gate before the first listen-write question. */
    val showPracticeHint get() = showListenGate

    /**
     * Closing the hint is the same as confirming the listen gate.
     */
    fun dismissPracticeHint() = confirmListenGate()

    /** A manual next on a listen-write question waits until its answer window has opened. */
    fun isListenWriteFinished(): Boolean = answerReady.value

    /** Pages composed beside the current one: the next page, while there is one. */
    fun getPageLimit(questions: List<QuestionBean>, currentPage: Int): Int =
        if (currentPage < questions.lastIndex) 1 else 0

    /** Whether the stroke / radical question shown on [questionIndex] has its result. */
    fun getStrokeAnswerState(questionIndex: Int, questionId: String?): Boolean =
        isStrokeQuestionCurrent(questionIndex, questionId) && isAnswered(currentQuestion.value)

    /** The page went to the background or came back: the practice pauses or resumes with it. */
    fun onLifecycleChanged() {
        // This toggles: it resumes only when the flow is paused for BACKGROUND and pauses
        // otherwise, so it relies on calls alternating between leaving and returning.
        if (flow.isPausedBy(ChinesePracticeFlow.PauseReason.BACKGROUND)) onAppForeground() else pauseOnBackground()
    }

    /**
     * Holds the moment a pause began when nothing was paused before; -1 until the first pause.
     */
    var pageEnterTime: Long = -1L

    /**
     * Delayed work captures this value and drops itself when the value has changed by the time it
     * runs.
     */
    private val questionSession: Long
        get() = flow.questionSession

    /**
     * True for the eight CN_PY types 101, 102 and 104 to 109. Types 100 and 103 are handled
     * separately in saveCurrentDraftAnswer.
     */
    fun isPinyinType(): Boolean {
        return currentQuestion.value.ptype == QuestionType.CN_PY_INITIAL_SELECT_101.value ||
            currentQuestion.value.ptype == QuestionType.CN_PY_FINAL_SELECT_102.value ||
            currentQuestion.value.ptype == QuestionType.CN_PY_TONE_MARK_104.value ||
            currentQuestion.value.ptype == QuestionType.CN_PY_ZERO_INITIAL_105.value ||
            currentQuestion.value.ptype == QuestionType.CN_PY_TONE_RULE_106.value ||
            currentQuestion.value.ptype == QuestionType.CN_PY_PRONUNCIATION_107.value ||
            currentQuestion.value.ptype == QuestionType.CN_PY_SPELL_NORM_108.value ||
            currentQuestion.value.ptype == QuestionType.CN_PY_SPELL_JUDGE_109.value
    }

    /**
     * A result is accepted only if the index is current, the shown question has the list entry's
     * qid and ptype, and the caller's id is that qid. This drops results that arrive after the
     * page moved on.
     */
    fun isPinyinQuestionCurrent(questionIndex: Int, questionId: String?): Boolean {
        val expected = questionList.getOrNull(questionIndex) ?: return false
        return currentIndex.intValue == questionIndex &&
            currentQuestion.value.qid == expected.qid &&
            currentQuestion.value.ptype == expected.ptype &&
            expected.qid == questionId
    }

    /**
     * The same checks as isPinyinQuestionCurrent, used for stroke and radical results.
     */
    fun isStrokeQuestionCurrent(questionIndex: Int, questionId: String?): Boolean {
        val expected = questionList.getOrNull(questionIndex) ?: return false
        return currentIndex.intValue == questionIndex &&
            currentQuestion.value.qid == expected.qid &&
            currentQuestion.value.ptype == expected.ptype &&
            expected.qid == questionId
    }

    /**
     * Stops the flow and every job and timer first, so that no callback can act on the finished
     * run.
     */
    override fun onFinished() {
        flow.stop()
        pageTransitioning.value = false
        pendingSnapIndex = null
        transitionJob = null
        stopAudio()
        countDownTimer.cancel()
        clearPendingAutoNext()
        cancelAudioTimeout()
        // Set when any question is listen-write. return@forEach only ends that lambda call, so the
        // loop goes on, but the result is the same.
        var hasSelectOnly = false
        if (questionList.isNotEmpty()) {
            questionList.forEach {
                if (it.ptype == QuestionType.CN_LISTEN_WRITE_131.value) {
                    hasSelectOnly = true
                    return@forEach
                }
            }
        }
        // Total time for the run, taken from the time since questionStartMillis through
        // itemDurationOr.
        stepStartMillis = itemDurationOr(System.currentTimeMillis() - questionStartMillis)
        Logger.e("-----", "----------timeUsed = $stepStartMillis")
        practiceTimer.cancel()
        //保存未批改结果
        val testId = params.sessionId.orEmpty()
        val uncheckCache = CnPracticeUnCheckCache(
            testId,
            stepStartMillis,
            CategoryType.CHINESE.value,
            params.childId,
            questionList.toList(),
            backgroundTimes,
            backgroundDuration
        )
        // Unchecked results are saved only for DAILY, REVIEW_PLAN and ERR_WEAK_PLAN runs that
        // contain a listen-write question.
        val isNeedUncheck =
            params.practiceType == PracticeType.DAILY || params.practiceType == PracticeType.REVIEW_PLAN || params.practiceType == PracticeType.ERR_WEAK_PLAN
        if (isNeedUncheck && hasSelectOnly) {
            SPParamsUtil.saveUncheckedQuestions(
                params.childId,
                CnPracticeCacheJsonUtil.toJson(uncheckCache),
                params.planId
            )
        }

        // A run with listen-write questions stays on the page in the finishing state. Any other
        // run returns home and opens the report with copies of the question list.
        if (hasSelectOnly) {
            finishing.value = true
        } else {
            ZNavigator.popToHome()
            ZNavigator.navigateWithArguments(
                "practice_report_page",
                mapOf(
                    "questions" to questionList.toList(),
                    "resultInfo" to PracticeResultInfo(
                        questionList.toList(),
                        params.categoryId,
                        stepStartMillis,
                        params.childId,
                        params.sessionId ?: "",
                        params.planId,
                        backgroundTimes,
                        backgroundDuration
                    )
                )
            )
        }
    }

    /**
     * Answers arrive through drafts and result callbacks instead, so this does nothing.
     */
    override fun onAnswer(value: Any?, question: QuestionBean) = Unit

    /**
     * The base-class path to the next question, without the click sound.
     */
    override fun nextQuestion() {
        advanceQuestion(false)
    }

    /**
     * Ignored while paused or done. Unlike goToNextPage, it prepares the next question straight
     * away because initQuestion is true.
     */
    fun advanceQuestion(isClicked: Boolean = true) {
        if (flow.isPaused || flow.stage == ChinesePracticeFlow.Stage.DONE) return
        stopAllTimers()
        practiceTimer.reset()
        advanceToPage(true)
        if (isClicked) {
            playSound(SoundType.NEXT)
        }
    }

    override fun requestExit() {
        super.requestExit()
        // Pauses only if the base class actually showed the exit dialog.
        if (exitDialogVisible.value) pausePractice(ChinesePracticeFlow.PauseReason.EXIT_DIALOG)
    }

    /**
     * Order matters here. First the flow must accept the next request, no other transition may be
     * running, and the pager must rest on the current index. Then the index moves, the pager is
     * brought to the new page, and only then is the question prepared or gated. The captured
     * generation lets restart or stop abandon the transition at any await.
     */
    suspend fun goToNextPage(pagerState: PagerState, fromAutoNext: Boolean = false) {
        // flow.onNext is told whether the user pressed next; a false result drops the request.
        if (finishing.value || !flow.onNext(!fromAutoNext)) return
        if (pageTransitioning.value) {
            Logger.e("ChinesePracticeVM", "ignore next request while page transition is running")
            return
        }
        if (pagerState.settledPage != currentIndex.intValue) {
            Logger.e(
                "ChinesePracticeVM",
                "ignore next request because pager is not settled settledPage=${pagerState.settledPage} " +
                    "curIndex=${currentIndex.intValue}"
            )
            return
        }
        pageTransitioning.value = true
        val transitionGeneration = flow.generation
        // The job of the caller's coroutine. Cancelling it from exit, restart or onCleared stops
        // the whole transition.
        transitionJob = coroutineContext[Job]
        try {
            stopAllTimers()
            if (!fromAutoNext) {
                // A user's next lifts a user pause; an auto-next leaves it in place.
                resumePractice(ChinesePracticeFlow.PauseReason.USER)
            }
            practiceTimer.reset()
            pauseCountDownTimer()
            // On the last question, advanceToPage calls onFinished and returns false. Preparation
            // waits until the pager shows the new page.
            if (!advanceToPage(initQuestion = false)) return
            val targetIndex = currentIndex.intValue
            Logger.e(
                "ChinesePracticeVM",
                "page transition start targetIndex=$targetIndex targetQid=${currentQuestion.value.qid}"
            )
            if (!reconcilePagerPosition(pagerState, targetIndex)) {
                if (transitionGeneration != flow.generation) return
                Logger.e(
                    "ChinesePracticeVM",
                    "page transition could not settle immediately, requesting pager snap targetIndex=$targetIndex " +
                        "settledPage=${pagerState.settledPage}"
                )
                // Set before the snap request so that finally leaves pageTransitioning true, and
                // onPagerSettled clears it. The settle wait gives up after 1.5 s and the
                // transition continues.
                pendingSnapIndex = targetIndex
                pagerState.requestScrollToPage(targetIndex)
                awaitPagerSettled(pagerState, targetIndex)
            }
            if (transitionGeneration != flow.generation) return
            // The first listen-write question before the gate is confirmed shows the gate;
            // confirmListenGate then prepares it.
            if (isListenWriteNotSkipped(currentQuestion.value)) {
                answerReady.value = false
                showListenGate.value = true
            } else {
                prepareCurrentQuestion()
                showNextAfterDelay()
            }
        } finally {
            // A newer generation or a pending snap owns the flag, so it is cleared only when
            // neither applies.
            if (transitionGeneration == flow.generation && pendingSnapIndex == null) {
                pageTransitioning.value = false
                transitionJob = null
            }
        }
    }

    fun onPagerSettled(page: Int) {
        // Settles on other pages are ignored. The flag is cleared only for the snap goToNextPage
        // requested.
        if (page != currentIndex.intValue) return
        val snapTarget = pendingSnapIndex
        if (snapTarget != null && snapTarget == page) {
            pendingSnapIndex = null
            pageTransitioning.value = false
        }
        Logger.e(
            "ChinesePracticeVM",
            "pager settled index=$page qid=${currentQuestion.value.qid} transitioning=${pageTransitioning.value}"
        )
    }

    /**
     * On confirm, everything stops, but this method does not leave the page. On cancel, only the
     * exit-dialog pause is lifted.
     */
    fun handleExitRequest(confirmed: Boolean) {
        exitDialogVisible.value = false
        if (confirmed) {
            flow.stop()
            transitionJob?.cancel()
            clearPendingAutoNext()
            cancelAudioTimeout()
            practiceTimer.cancel()
            countDownTimer.cancel()
            stopAudio()
        } else {
            resumePractice(ChinesePracticeFlow.PauseReason.EXIT_DIALOG)
        }
    }

    fun onRestartRequested() {
        // No restart dialog after the run is done. The practice is paused for the dialog's whole
        // lifetime.
        if (flow.stage == ChinesePracticeFlow.Stage.DONE) return
        pausePractice(ChinesePracticeFlow.PauseReason.RESTART_DIALOG)
        showRestartDialog.value = true
    }

    fun dismissRestartDialog() {
        showRestartDialog.value = false
        resumePractice(ChinesePracticeFlow.PauseReason.RESTART_DIALOG)
    }

    /**
     * Goes back to the first listen-write question, or to index 0 when there is none. For example,
     * types [101, 131, 131] restart at index 1, and earlier pages are not revisited.
     */
    fun restartPractice() {
        val firstListenWriteIndex =
            questionList.indexOfFirst { it.ptype == QuestionType.CN_LISTEN_WRITE_131.value }
                .let { if (it < 0) 0 else it }
        showRestartDialog.value = false
        // Background time is applied to the current question, and the dialog and user metric
        // timers are stopped, before fresh metrics are loaded.
        applyBackgroundStats(currentQuestion.value)
        stopMetricTimers("restart_dialog")
        stopMetricTimers("USER")
        loadStatistics()
        flow.reset()
        transitionJob?.cancel()
        transitionJob = null
        cancelAudioTimeout()
        stopAudio()
        countDownStarted = false
        // Read after flow.reset, so the UI follows whatever pause state the reset leaves.
        paused.value = flow.isPaused
        finishing.value = false
        pageTransitioning.value = false
        pendingSnapIndex = null
        currentIndex.intValue = firstListenWriteIndex
        answerDrafts.clear()
        singleAnswer = ""
        slotAnswers.clear()
        clearPendingAutoNext()
        practiceTimer.cancel()
        countDownTimer.cancel()
        // The page resets its stroke views; PageIndexCollector then scrolls to the emitted index
        // and calls refreshCurrentQuestion.
        restartEvents.tryEmit(Unit)
        pageSelectEvents.tryEmit(firstListenWriteIndex)
    }

    /**
     * Creates an empty draft the first time an index is asked for. It returns null only for an
     * index outside the list, where getCurrentQuestionKey returns an empty string.
     */
    fun getAnswerDraft(questionIndex: Int): ChineseAnswerDraft? {
        val questionId = getCurrentQuestionKey(questionIndex)
        if (questionId.isBlank()) return null
        return answerDrafts.getOrPut(questionId) { ChineseAnswerDraft() }
    }

    /**
     * A non-negative slotIndex pads the list with empty strings first. For example, slot 3 on an
     * empty list adds four entries and then sets the last one. Only the current page's draft is
     * mirrored into the working copy.
     */
    fun saveAnswer(questionIndex: Int, value: String, slotIndex: Int = -1) {
        val draft = getAnswerDraft(questionIndex) ?: return
        if (slotIndex >= 0) {
            while (draft.slotAnswers.size <= slotIndex) draft.slotAnswers.add("")
            draft.slotAnswers[slotIndex] = value
        } else {
            draft.singleAnswer = value
        }
        if (questionIndex == currentIndex.intValue) {
            applyDraft(draft)
        }
    }

    fun saveCurrentAnswer(value: String, slotIndex: Int = -1) {
        saveAnswer(currentIndex.intValue, value, slotIndex)
    }

    /**
     * Copies the values, so later edits to the working copy do not change the stored draft.
     */
    fun applyDraft(draft: ChineseAnswerDraft) {
        singleAnswer = draft.singleAnswer
        slotAnswers.clear()
        slotAnswers.addAll(draft.slotAnswers)
    }

    /**
     * Turns the current draft into userAnswers and an answer state when the page is left. Type 100
     * only stores the slots. Types 103 and 121 compare the single answer with the first correct
     * answer. Type 122 checks every blank. Other pinyin types are graded like 103, which replaces
     * any state reportAnswerResult set.
     */
    fun saveCurrentDraftAnswer() {
        val draft = getAnswerDraft(currentIndex.intValue) ?: return
        val draftSingleAnswer = draft.singleAnswer
        val orderAnswer = draft.slotAnswers
        when (currentQuestion.value.ptype) {
            QuestionType.CN_PINYIN_100.value -> {
                //拼音
                currentQuestion.value.userAnswers = orderAnswer.toMutableList()
            }

            QuestionType.CN_PICK_PINYIN_103.value,
            QuestionType.CN_POETRY_AUTHOR_121.value,
                -> {
                //选拼音、古诗作者
                currentQuestion.value.userAnswers = arrayListOf(draftSingleAnswer)
                currentQuestion.value.answerState().value = when {
                    draftSingleAnswer.isNullOrBlankText() -> AnswerState.UNANSWERED
                    draftSingleAnswer == currentQuestion.value.answers?.firstOrNull() -> AnswerState.RIGHT
                    else -> AnswerState.WRONG
                }
            }

            QuestionType.CN_POETRY_WRITE_122.value -> {
                //古诗填写
                currentQuestion.value.userAnswers = ArrayList(orderAnswer)
                currentQuestion.value.answerState().value = when {
                    // All blanks empty means unanswered, even when the blank count differs from
                    // the question's parts.
                    orderAnswer.none { it.isNotEmpty() } -> AnswerState.UNANSWERED
                    isAllWordsCorrect(orderAnswer) -> AnswerState.RIGHT
                    else -> AnswerState.WRONG
                }
            }

            else -> {
                if (isPinyinType()) {
                    currentQuestion.value.userAnswers = arrayListOf(draftSingleAnswer)
                    currentQuestion.value.answerState().value = when {
                        draftSingleAnswer.isNullOrBlankText() -> AnswerState.UNANSWERED
                        draftSingleAnswer == currentQuestion.value.answers?.firstOrNull() -> AnswerState.RIGHT
                        else -> AnswerState.WRONG
                    }
                }
            }
        }
        // Only the working copy is emptied. The stored draft remains, so coming back to this page
        // restores it.
        applyDraft(ChineseAnswerDraft())
    }

    /**
     * Matches the nth part's first answer, counted across all sentences in order, with answers[n].
     * For example, sentences of 2 and 3 parts need answers[0] to answers[4] to match. A missing
     * entry is null and fails, unless that part has no answer either.
     */
    private fun isAllWordsCorrect(answers: List<String>): Boolean {
        var index = 0
        currentQuestion.value.blocks?.forEach { sentence ->
            sentence.parts?.forEach { word ->
                val correctAnswer = word.answers?.firstOrNull()
                if (correctAnswer != answers.getOrNull(index)) return false
                index += 1
            }
        }
        return true
    }

    /**
     * Before the run has started, this starts the count-down animation; otherwise it prepares the
     * question goToNextPage left unprepared.
     */
    fun confirmListenGate() {
        showListenGate.value = false
        listenAnswerShown = true
        if (!started.value) {
            startPractice()
        } else {
            prepareCurrentQuestion()
            showNextAfterDelay()
        }
    }

    /**
     * Ignored once the run is done or when the flow rejects the reason. pageEnterTime is recorded
     * only when going from unpaused to paused. Metric timers pause for every reason except
     * BACKGROUND.
     */
    fun pausePractice(reason: ChinesePracticeFlow.PauseReason) {
        if (flow.stage == ChinesePracticeFlow.Stage.DONE) return
        val alreadyPaused = flow.isPaused
        if (!flow.onPause(reason)) return
        paused.value = true
        cancelAutoNextJob()
        pausePlayer()
        practiceTimer.pause()
        pauseCountDownTimer()
        if (!alreadyPaused) pageEnterTime = System.currentTimeMillis()
        metricReason(reason)?.let { pauseMetricTimers(it.first, it.second) }
    }

    /**
     * paused copies flow.isPaused, which may stay true because of another pause. Only once it is
     * false does updateStage restart the stage's work.
     */
    private fun resumePractice(reason: ChinesePracticeFlow.PauseReason) {
        if (!flow.onResume(reason)) return
        metricReason(reason)?.let { stopMetricTimers(it.second) }
        paused.value = flow.isPaused
        if (!flow.isPaused) {
            updateStage()
        }
    }

    fun pauseOnBackground() {
        pausePractice(ChinesePracticeFlow.PauseReason.BACKGROUND)
    }

    fun onAppForeground() {
        resumePractice(ChinesePracticeFlow.PauseReason.BACKGROUND)
    }

    fun reportAnswerResult(correct: Boolean) {
        updateAnswerResult(currentIndex.intValue, currentQuestion.value.qid, correct)
    }

    /**
     * Returns false and changes nothing when the result belongs to a page that is no longer shown.
     */
    fun updateAnswerResult(questionIndex: Int, questionId: String?, correct: Boolean): Boolean {
        if (!isPinyinQuestionCurrent(questionIndex, questionId)) {
            Logger.e(
                "ChinesePracticeVM",
                "ignore stale pinyin result expectedIndex=$questionIndex expectedQid=$questionId " +
                    "currentIndex=${currentIndex.intValue} currentQid=${currentQuestion.value.qid}"
            )
            return false
        }
        if (correct) {
            currentQuestion.value.answerState().value = AnswerState.RIGHT
        } else {
            currentQuestion.value.answerState().value = AnswerState.WRONG
        }
        return true
    }

    /**
     * Parses the web view's JSON. The result is applied only if the page is still current and the
     * reported character and kind match the question; it returns whether it was applied.
     */
    fun getWebviewResult(questionIndex: Int, questionId: String?, result: String): Boolean {
        if (!isStrokeQuestionCurrent(questionIndex, questionId)) {
            Logger.e(
                "StrokeRadicalPractice",
                "ignore stale result expectedIndex=$questionIndex expectedQid=$questionId " +
                    "currentIndex=${currentIndex.intValue} currentQid=${currentQuestion.value.qid}"
            )
            return false
        }
        val practiceResult: CnStrokeRadicalPracticeResult? =
            Gson().fromJson(result, object : TypeToken<CnStrokeRadicalPracticeResult>() {}.type)
        if (practiceResult == null) {
            Logger.e("StrokeRadicalPractice", "ignore malformed result qid=$questionId result=$result")
            return false
        }
        val question = questionList[questionIndex]
        // Type 141 expects a "stroke" result; every other type expects "radical".
        val expectedType =
            if (question.ptype == QuestionType.CN_WRITE_SEQUENCE_CERTAIN_141.value) "stroke" else "radical"
        if (practiceResult.char == question.target && practiceResult.type == expectedType) {
            // The stroke indices the user drew are stored as strings; no indices gives an empty
            // list.
            question.userAnswers = practiceResult.userDrawnStrokeIndices?.map { it.toString() } ?: emptyList()
            question.answerState().value =
                if (practiceResult.isCorrect == true) AnswerState.RIGHT else AnswerState.WRONG
            return true
        }
        Logger.e(
            "StrokeRadicalPractice",
            "ignore result content mismatch qid=$questionId expectedChar=${question.target} " +
                "actualChar=${practiceResult.char} expectedType=$expectedType actualType=${practiceResult.type}"
        )
        return false
    }

    override fun onCountDownFinished() {
        // Acts only on a listen-write question whose count-down was started and has truly expired,
        // while the key matches and the stage is an audio or answering stage. The question then
        // switches to AUTO_NEXT and queues an auto-next.
        if (!isListenWriteQuestion() || !countDownStarted) return
        if (!countDownTimer.isExpired) return
        if (currentQuestionKey.value != buildQuestionKey(currentQuestion.value)) return
        val stage = flow.stage
        if (stage != ChinesePracticeFlow.Stage.FIRST_AUDIO &&
            stage != ChinesePracticeFlow.Stage.ANSWERING &&
            stage != ChinesePracticeFlow.Stage.REPLAY_AUDIO
        ) return
        val key = currentQuestionKey.value
        val session = questionSession
        flow.enterAutoNext()
        setPendingAutoNext(key, session)
        resumePendingAutoNext()
    }

    /**
     * Fresh metrics come before the base start, and the first question is prepared before its
     * draft slots are synced.
     */
    override fun startQuiz() {
        loadStatistics()
        super.startQuiz()
        startPageTimer()
        prepareCurrentQuestion()
        syncDraftSlots()
        showNextAfterDelay()
    }

    /**
     * Plays only for a listen-write question, when not paused and in an audio stage for the shown
     * question. If the same URL is already playing, nothing restarts. A blank URL or any exception
     * moves straight to answering. Otherwise the 2 s prepare timeout is armed before playback.
     */
    override fun playQuestionAudio(questionBean: QuestionBean) {
        if (!isListenWriteQuestion(questionBean)) return
        if (flow.isPaused) return
        if (!canPlayQuestionAudio()) return

        try {
            val audio = getQuestionCnAudio(questionBean)
            if (currentUrl == audio && playing.value) return
            if (audio.isNullOrBlankText()) {
                skipAudioAndStartAnswer()
                return
            }
            audioPending = true
            startAudioPrepareTimeout(buildQuestionKey(questionBean), questionSession)
            playQuestionSpeech(audio!!)
        } catch (e: Exception) {
            playing.value = false
            skipAudioAndStartAnswer()
            Logger.logException(e)
        }
    }

    /**
     * A downloaded question uses its cached speech file when the file is valid; otherwise, and for
     * any question not downloaded, it uses speechUrl.
     */
    fun getQuestionCnAudio(questionBean: QuestionBean): String? {
        if (questionBean.isQuestionDownloaded == true) {
            val localPath = getSpeechFilePath(questionBean.speechKey ?: "").takeIf { isCacheFileValid(it) }
            return localPath ?: questionBean.speechUrl
        }
        return questionBean.speechUrl
    }

    /**
     * Records the audio length and starts the count-down for the whole question, audio included,
     * using getCnTotalTime.
     */
    override fun onAudioPrepared(type: PlayedAudioType, durationMs: Long) {
        if (type != PlayedAudioType.QUESTION_SPEECH) return
        if (!isListenWriteQuestion() || audioFinished || !canPlayQuestionAudio()) return
        cancelAudioTimeout()
        audioDuration = durationMs
        val timerSeconds = getCnTotalTime() / 1000f
        resetCountDownTimer(timerSeconds)
    }

    /**
     * Answering begins as soon as playback starts, not when it ends.
     */
    override fun onAudioStarted(type: PlayedAudioType) {
        if (type != PlayedAudioType.QUESTION_SPEECH || !isListenWriteQuestion() || audioFinished || !canPlayQuestionAudio()) return
        cancelAudioTimeout()
        flow.enterAnswering()
        answerReady.value = true
        if (!flow.isPaused) {
            updateStage()
        }
    }

    override fun onAudioError(type: PlayedAudioType) {
        if (type != PlayedAudioType.QUESTION_SPEECH || !isListenWriteQuestion() || audioFinished) return
        skipAudioAndStartAnswer()
    }

    /**
     * Runs once per question because of countDownStarted. The timer runs 0.05 s short of the
     * stated length, with a floor of 0.01 s; for example, 38 s becomes 37.95 s. When paused, the
     * timer is left unstarted and updateStage starts it later.
     */
    override fun resetCountDownTimer(totalDurationInSeconds: Float) {
        if (countDownStarted) return
        countDownStarted = true
        (metrics as? StatisticsCnMetrics)?.expectDuration = (totalDurationInSeconds * 1000.0).roundToLong()
        totalTime.floatValue = totalDurationInSeconds
        countDownProgress.floatValue = totalDurationInSeconds
        countDownTimer.reset((totalDurationInSeconds - 0.05f).coerceAtLeast(0.01f))
        if (!flow.isPaused) {
            countDownTimer.start()
        }
    }

    /**
     * True only in an audio stage, and only while the prepared key is still the shown question's
     * key.
     */
    fun canPlayQuestionAudio(): Boolean {
        val stage = flow.stage
        return (stage == ChinesePracticeFlow.Stage.FIRST_AUDIO || stage == ChinesePracticeFlow.Stage.REPLAY_AUDIO) &&
            currentQuestionKey.value == buildQuestionKey(currentQuestion.value)
    }

    /**
     * Non-question sounds may play unless paused or done; question speech also needs the audio not
     * to be skipped.
     */
    override fun canAutoPlay(type: PlayedAudioType): Boolean {
        if (flow.isPaused || flow.stage == ChinesePracticeFlow.Stage.DONE) return false
        if (type != PlayedAudioType.QUESTION_SPEECH) return true
        return !audioFinished && canPlayQuestionAudio()
    }

    /**
     * Every condition must still hold: not paused or finishing, stage AUTO_NEXT, a listen-write
     * question, the same session, and the key matching both the stored key and the shown question.
     */
    private fun isAutoNextValid(questionKey: String, session: Long): Boolean {
        if (flow.isPaused || finishing.value || flow.stage != ChinesePracticeFlow.Stage.AUTO_NEXT) return false
        if (!isListenWriteQuestion()) return false
        if (session != questionSession) return false
        val expectedKey = buildQuestionKey(currentQuestion.value)
        return questionKey == currentQuestionKey.value && questionKey == expectedKey
    }

    /**
     * On the first call for a question, the timer length is set from getCnTimeLimit. For example,
     * a 30 s stored limit gives 30 s with the trigger at 15 s. In automatic mode, expected 20000
     * ms and audio 4000 ms give max(20000 - 8000, 2000) = 12000 ms, so 12 s with the trigger at 6
     * s. If the trigger's session is still valid for the flow, the timer pauses and updateStage
     * runs the stage's audio again.
     */
    fun startAnswerTimer(allowReplay: Boolean) {
        if (!isListenWriteQuestion() || flow.isPaused || flow.stage != ChinesePracticeFlow.Stage.ANSWERING) return
        if (!timerStarted) {
            val limitMs = getCnTimeLimit()
            val timerSeconds = limitMs / 1000f
            practiceTimer.reset(timerSeconds)
            if (allowReplay && !audioFinished) {
                val session = questionSession
                // at half of the answer window the question audio is replayed
                practiceTimer.setTrigger(timerSeconds / 2f) {
                    if (flow.onWindowExpired(session)) {
                        practiceTimer.pause()
                        audioPending = false
                        updateStage()
                    }
                }
            }
            timerStarted = true
        }
        practiceTimer.start()
    }

    fun isListenWriteNotSkipped(question: QuestionBean?): Boolean {
        if (question == null) return false
        // False for every question once the gate has been confirmed.
        return question.ptype == QuestionType.CN_LISTEN_WRITE_131.value && !listenAnswerShown
    }

    private fun startAnswering() {
        startAnswerTimer(allowReplay = true)
    }

    /**
     * Stops the flow, the auto-next, the audio timeout and the audio. Callers reset the practice
     * timer separately.
     */
    private fun stopAllTimers() {
        flow.interrupt()
        clearPendingAutoNext()
        cancelAudioTimeout()
        stopAudio()
    }

    private fun finishCurrentAnswer() {
        flow.finishCurrent(isListenWriteQuestion())
        clearPendingAutoNext()
    }

    /**
     * Grades the draft and fills the statistics before leaving. Time used is written only for an
     * unanswered question, measured from lastQuestionMillis. On the last index it finishes the run
     * and returns false.
     */
    private fun advanceToPage(initQuestion: Boolean): Boolean {
        saveCurrentDraftAnswer()
        updateStatistics()
        if (!isAnswered(currentQuestion.value)) {
            val now = System.currentTimeMillis()
            val used = now - lastQuestionMillis
            currentQuestion.value.timeUsed = used
            currentQuestion.value.statistics?.itemDuration = used
        }
        if (currentIndex.intValue >= questionList.size - 1) {
            onFinished()
            return false
        }
        // Cleared so that resetCountDownTimer can arm the count-down for the next question.
        // syncDraftSlots then works on whatever index the base step leaves current.
        countDownStarted = false
        loadStatistics()
        super.nextQuestion()
        syncDraftSlots()
        audioDuration = 0L
        if (initQuestion) {
            prepareCurrentQuestion()
            showNextAfterDelay()
        }
        return true
    }

    /**
     * Resets all per-question state. Setting currentQuestionKey here turns every earlier callback
     * stale. It ends with updateStage, which starts the work for the flow's stage.
     */
    private fun prepareCurrentQuestion() {
        finishCurrentAnswer()
        cancelAudioTimeout()
        audioFinished = false
        audioPending = false
        timerStarted = false
        answerReady.value = false
        practiceTimer.cancel(false)
        countDownTimer.cancel()
        totalTime.floatValue = 1f
        countDownProgress.floatValue = 1f
        countDownStarted = false
        lastQuestionMillis = System.currentTimeMillis()
        currentQuestionKey.value = buildQuestionKey(currentQuestion.value)
        totalProgress.floatValue = timeLimitSeconds.toFloat()
        timerProgress.floatValue = timeLimitSeconds.toFloat()
        startQuestionTimer(currentQuestion.value)
        updateStage()
    }

    /**
     * Back stays disabled for 500 ms after each question appears. A new call cancels the previous
     * wait.
     */
    fun showNextAfterDelay() {
        nextBtnJob?.cancel()
        backEnabled.value = false
        nextBtnJob = viewModelScope.launch {
            delay(500L)
            backEnabled.value = true
        }
    }

    /**
     * Used after the pager was scrolled from outside, as on restart, to re-read the question at
     * currentIndex and set it up again.
     */
    fun refreshCurrentQuestion() {
        currentQuestion.value = questionList[currentIndex.intValue]
        syncDraftSlots()
        prepareCurrentQuestion()
        lastQuestionMillis = System.currentTimeMillis()
    }

    /**
     * Runs once. A first question that is listen-write and not yet confirmed shows the gate
     * instead of starting.
     */
    fun handleFirstLoad() {
        if (firstLoadHandled) return
        firstLoadHandled = true
        if (isListenWriteNotSkipped(questionList.firstOrNull())) {
            showListenGate.value = true
            return
        }
        startPractice()
    }

    /**
     * Resizes the draft to the question's blank count. Poetry writing uses the number of parts
     * summed over sentences, for example 3 + 4 = 7. Pinyin types use the number of answers. Any
     * other type uses 0, which empties the list.
     */
    fun syncDraftSlots() {
        val draft = getAnswerDraft(currentIndex.intValue) ?: return
        var slotCount = 0
        if (currentQuestion.value.ptype == QuestionType.CN_POETRY_WRITE_122.value) {
            currentQuestion.value.blocks?.forEach { sentence ->
                slotCount += sentence.parts?.size ?: 0
            }
        }
        if (currentQuestion.value.ptype == QuestionType.CN_PINYIN_100.value || isPinyinType()) {
            slotCount = currentQuestion.value.answers?.size ?: 0
        }
        while (draft.slotAnswers.size < slotCount) {
            draft.slotAnswers.add("")
        }
        if (draft.slotAnswers.size > slotCount) {
            draft.slotAnswers.subList(slotCount, draft.slotAnswers.size).clear()
        }
        applyDraft(draft)
    }

    /**
     * Answer window in ms. In automatic mode it is the expected duration minus two audio plays, at
     * least 2000. For example, 15000 expected and 4000 audio give 7000, while 9000 expected gives
     * 2000. Otherwise it is the stored limit, for example 30 s gives 30000.
     */
    private fun getCnTimeLimit(): Long {
        val limit = if (useExpectedDuration) {
            maxOf((currentQuestion.value.expectedDuration ?: 0L) - audioDuration * 2, 2000L)
        } else {
            timeLimitSeconds * 1000L
        }
        Logger.e("----", "-------getCnTimeLimit:::$limit----")
        return limit
    }

    /**
     * Whole-question time in ms. In automatic mode it is the larger of the expected duration and
     * two audio plays plus 2000; for example, 20000 expected and 4000 audio give max(20000, 10000)
     * = 20000. Otherwise it is the limit plus two plays, for example 30000 + 8000 = 38000.
     */
    private fun getCnTotalTime(): Long {
        val total = if (useExpectedDuration) {
            maxOf(currentQuestion.value.expectedDuration ?: 0L, audioDuration * 2 + 2000)
        } else {
            timeLimitSeconds * 1000 + audioDuration * 2
        }
        Logger.e(
            "----",
            "-------getCnTotalTime:::$total----expectedDuration:::${currentQuestion.value.expectedDuration}" +
                "----audioDuration:::$audioDuration"
        )
        return total
    }

    override fun onCleared() {
        flow.stop()
        transitionJob?.cancel()
        cancelAudioTimeout()
        clearPendingAutoNext()
        practiceTimer.cancel()
        super.onCleared()
    }

    /**
     * Restarts what the current stage needs unless paused: the player or the question audio in
     * audio stages, the answer timer when answering, the queued auto-next, or the start count-down
     * sound when idle. After that, a started count-down is resumed or started, except in
     * AUTO_NEXT.
     */
    private fun updateStage() {
        if (flow.isPaused) return
        when (flow.stage) {
            ChinesePracticeFlow.Stage.FIRST_AUDIO, ChinesePracticeFlow.Stage.REPLAY_AUDIO -> {
                if (audioPending) {
                    resumePlayback()
                } else {
                    playQuestionAudio(currentQuestion.value)
                }
            }

            ChinesePracticeFlow.Stage.ANSWERING -> {
                if (practiceTimer.isPaused) practiceTimer.resume2() else startAnswering()
            }

            ChinesePracticeFlow.Stage.AUTO_NEXT -> resumePendingAutoNext()
            ChinesePracticeFlow.Stage.IDLE -> {
                if (currentPlayedQuestionType == PlayedAudioType.START_COUNT_DOWN && currentUrl.isNotBlank()) {
                    resumePlayback()
                }
                return
            }

            else -> return
        }
        if (countDownStarted && flow.stage != ChinesePracticeFlow.Stage.AUTO_NEXT) {
            if (countDownTimer.isPaused) {
                countDownTimer.resume2()
                return
            }
            if (!countDownTimer.isRunning && !countDownTimer.isExpired) {
                countDownTimer.start()
            }
        }
    }

    /**
     * Needs a queued key and session and no pause or finish. A queue that is no longer valid is
     * dropped. Validity is checked again after the short delay, before the session is emitted.
     */
    private fun resumePendingAutoNext() {
        val key = pendingQuestionKey ?: return
        val session = pendingQuestionSession ?: return
        if (paused.value || finishing.value) return
        if (!isAutoNextValid(key, session)) {
            clearPendingAutoNext()
            return
        }
        cancelAutoNextJob()
        autoNextJob = viewModelScope.launch {
            delay(shortDelayMs)
            if (!isAutoNextValid(key, session)) return@launch
            autoNextEvents.tryEmit(session)
        }
    }

    /**
     * Toggles the user pause for the shown question. It is ignored for other keys, during a page
     * transition and after the run ends.
     */
    fun onUserPauseRequest(questionKey: String) {
        if (questionKey != currentQuestionKey.value) return
        if (pageTransitioning.value || finishing.value || flow.stage == ChinesePracticeFlow.Stage.DONE) return
        if (flow.isPausedBy(ChinesePracticeFlow.PauseReason.USER)) {
            resumePractice(ChinesePracticeFlow.PauseReason.USER)
            return
        }
        pausePractice(ChinesePracticeFlow.PauseReason.USER)
    }

    /**
     * The emitted session must equal the queued one and still be valid. Clearing the queue makes
     * one emission move at most one page.
     */
    fun consumePendingAutoNext(session: Long): Boolean {
        val key = pendingQuestionKey ?: return false
        val pendingSession = pendingQuestionSession ?: return false
        if (session != pendingSession) return false
        if (!isAutoNextValid(key, session)) return false
        clearPendingAutoNext()
        return true
    }

    /**
     * Returns true when a manual next may go ahead, and then closes the answer window and disables
     * back.
     */
    fun resumeListeningIfReady(): Boolean {
        if (!answerReady.value || !flow.onNext(true) || pageTransitioning.value) return false
        clearPendingAutoNext()
        answerReady.value = false
        backEnabled.value = false
        return true
    }

    /**
     * Returns false if the pager does not settle on the target within 1.5 s.
     */
    private suspend fun awaitPagerSettled(pagerState: PagerState, targetIndex: Int): Boolean {
        if (pagerState.settledPage == targetIndex) return true
        val settled = withTimeoutOrNull(1500L) {
            snapshotFlow { pagerState.settledPage }.first { it == targetIndex }
        }
        return settled != null
    }

    /**
     * Animates to the target with a 1.5 s limit, then waits for the settle, and then snaps
     * directly if it did not settle. A timeout or an inner cancellation is caught as
     * CancellationException and falls through to the next step; it is rethrown only when this
     * coroutine itself was cancelled.
     */
    private suspend fun reconcilePagerPosition(pagerState: PagerState, targetIndex: Int): Boolean {
        try {
            withTimeout(1500L) {
                pagerState.animateScrollToPage(targetIndex)
            }
        } catch (e: CancellationException) {
            if (!coroutineContext.isActive) throw e
            Logger.e(
                "ChinesePracticeVM",
                "page transition animation cancelled, applying direct scroll targetIndex=$targetIndex"
            )
        } catch (e: Exception) {
            Logger.e(
                "ChinesePracticeVM",
                "page transition animation failed, applying direct scroll targetIndex=$targetIndex error=${e.message}"
            )
        }
        if (awaitPagerSettled(pagerState, targetIndex)) return true
        try {
            Logger.e(
                "ChinesePracticeVM",
                "page transition not settled, snapping targetIndex=$targetIndex currentPage=${pagerState.currentPage} " +
                    "settledPage=${pagerState.settledPage}"
            )
            pagerState.scrollToPage(targetIndex)
            return awaitPagerSettled(pagerState, targetIndex)
        } catch (e: CancellationException) {
            if (!coroutineContext.isActive) throw e
        } catch (e: Exception) {
            Logger.e(
                "ChinesePracticeVM",
                "page transition direct scroll failed targetIndex=$targetIndex error=${e.message}"
            )
        }
        return false
    }

    /**
     * Reuses the question's statistics or creates new ones, and replaces the metrics each time. A
     * listen-write question gets the expected duration recorded by resetCountDownTimer, or 0 when
     * none was recorded.
     */
    private fun updateStatistics() {
        val statistics = currentQuestion.value.statistics ?: StatisticsBean(
            pid = currentQuestion.value.pid,
            qid = currentQuestion.value.qid
        )
        statistics.pid = currentQuestion.value.pid
        statistics.qid = currentQuestion.value.qid
        if (currentQuestion.value.ptype == QuestionType.CN_LISTEN_WRITE_131.value) {
            val cnMetrics = (metrics as? StatisticsCnMetrics)?.expectDuration
            statistics.metrics = StatisticsCnMetrics(cnMetrics ?: 0L)
        } else {
            statistics.metrics = StatisticsCnMetrics()
        }
        currentQuestion.value.statistics = statistics
    }

    private fun loadStatistics() {
        metrics = StatisticsUtil.createMetrics(CategoryType.CHINESE.value)
    }

    /**
     * Only one timeout is live at a time. When it fires, it skips the audio only if the same
     * listen-write question and session are still shown and the audio was not already skipped.
     */
    private fun startAudioPrepareTimeout(questionKey: String, session: Long) {
        cancelAudioTimeout()
        audioTimeoutJob = viewModelScope.launch {
            delay(audioPrepareTimeoutMs)
            if (!isListenWriteQuestion()) return@launch
            val expectedKey = buildQuestionKey(currentQuestion.value)
            if (session != questionSession || questionKey != currentQuestionKey.value || questionKey != expectedKey || audioFinished) {
                return@launch
            }
            Logger.e(
                "ChinesePracticeVM",
                "-----------audio prepare timeout questionKey::$questionKey session::$session"
            )
            skipAudioAndStartAnswer()
        }
    }

    /**
     * Does nothing unless the question is in an audio stage. Because there is no audio, the
     * count-down uses the answer window rather than the total time, for example 30 s with a 30 s
     * stored limit.
     */
    private fun skipAudioAndStartAnswer() {
        cancelAudioTimeout()
        if (!isListenWriteQuestion() || !canPlayQuestionAudio()) return
        audioFinished = true
        stopAudio()
        flow.enterAnswering()
        answerReady.value = true
        if (practiceTimer.isPaused && !flow.isPaused) {
            practiceTimer.resume2()
        } else {
            startAnswerTimer(allowReplay = false)
        }
        val timerSeconds = getCnTimeLimit() / 1000f
        resetCountDownTimer(timerSeconds)
    }

    private fun clearPendingAutoNext() {
        cancelAutoNextJob()
        pendingQuestionKey = null
        pendingQuestionSession = null
    }

    private fun cancelAutoNextJob() {
        autoNextJob?.cancel()
        autoNextJob = null
    }

    private fun cancelAudioTimeout() {
        audioTimeoutJob?.cancel()
        audioTimeoutJob = null
    }

    /**
     * This key guards callbacks. Drafts use getCurrentQuestionKey instead.
     */
    fun buildQuestionKey(question: QuestionBean): String {
        return question.resolveQuestionId()
    }

    private fun getCurrentQuestionKey(questionIndex: Int): String {
        val question = questionList.getOrNull(questionIndex) ?: return ""
        // A blank qid falls back to "${pid}_${ptype}_${index}", which keeps drafts of unnamed
        // questions apart.
        return question.qid.ifBlank { "${question.pid}_${question.ptype}_${questionIndex}" }
    }

    fun setPendingAutoNext(questionKey: String, session: Long) {
        pendingQuestionKey = questionKey
        pendingQuestionSession = session
    }

    /**
     * Returns 1 when the next page is a stroke (141) or radical (142) question; it returns 0
     * otherwise and on the last page.
     */
    fun getNextStep(questionList: List<QuestionBean>, currentPage: Int): Int {
        val nextType = questionList.getOrNull(currentPage + 1)?.ptype
        return if (nextType == QuestionType.CN_WRITE_SEQUENCE_CERTAIN_141.value ||
            nextType == QuestionType.CN_WRITE_SEQUENCE_RADICAL_142.value
        ) 1 else 0
    }

    fun isListenWriteQuestion(question: QuestionBean? = currentQuestion.value): Boolean {
        if (question == null) return false
        return question.ptype == QuestionType.CN_LISTEN_WRITE_131.value
    }

    /**
     * Maps a pause reason to the metric timer reason and tag; BACKGROUND gets no metric timer
     * change.
     */
    private fun metricReason(reason: ChinesePracticeFlow.PauseReason): Pair<PracticeItemTimer.Reason, String>? {
        return when (reason) {
            ChinesePracticeFlow.PauseReason.USER -> PracticeItemTimer.Reason.USER to "USER"
            ChinesePracticeFlow.PauseReason.RESTART_DIALOG -> PracticeItemTimer.Reason.DIALOG to "restart_dialog"
            ChinesePracticeFlow.PauseReason.EXIT_DIALOG -> PracticeItemTimer.Reason.DIALOG to "exit_dialog"
            ChinesePracticeFlow.PauseReason.BACKGROUND -> null
        }
    }
}
