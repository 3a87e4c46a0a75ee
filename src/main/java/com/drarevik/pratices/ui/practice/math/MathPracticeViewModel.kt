/*
 * Runs a maths practice session on top of PracticeBaseViewModel. startQuiz starts the page and
 * question timers. Each answer is checked by onAnswer and recorded in the question's statistics,
 * and nextItem then stores the item duration, clears the inputs and advances. A skip goes through
 * a dialog whose done and cancel callbacks are kept until the dialog is confirmed or dismissed.
 * onFinished runs once: it stops the timers and audio, pops the page and opens the report page.
 */
package com.drarevik.pratices.ui.practice.math

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.drarevik.pratices.ui.practice.PracticeBaseViewModel
import com.drarevik.pratices.ui.practice.SoundType
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.QuestionSkipReason
import com.tortetra.base.model.practice.PracticeResultInfo
import com.tortetra.base.util.StatisticsUtil
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.AnswerState
import com.tortetra.common.projectbase.model.PracticeAnswerType
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.projectbase.model.StatisticsBean
import com.tortetra.common.projectbase.model.VIPStatus
import com.tortetra.navigation.ZNavigator

/**
 * Maths practice: each question is answered on the page's keyboard and checked against the answers
 * the question carries; a question may be skipped with a reason. The last one opens the report.
 */
class MathPracticeViewModel(
    questions: List<QuestionBean>,
    params: PracticeParams,
) : PracticeBaseViewModel(questions, params) {

    val handwritingVisible = mutableStateOf(false)
    val startAnimationVisible = mutableStateOf(true)
    /** The current input, all blanks of the question in order, separated by [ANSWER_SEPARATOR]. */
    val inputAnswer = mutableStateOf("")
    val skipDialogVisible = mutableStateOf(false)
    /**
     * The ids are what confirmSkip receives and stores as the statistics' itemStatus.
     */
    val skipReasons = listOf(
        QuestionSkipReason(1, "没学过"),
        QuestionSkipReason(2, "不会做"),
        QuestionSkipReason(3, "看不懂题目"),
    )
    /**
     * Callbacks given to showSkipDialog; they are cleared on confirm or dismiss, so each pair runs
     * at most once.
     */
    private var skipDone: (() -> Unit)? = null
    private var skipCancel: (() -> Unit)? = null
    /**
     * Set by onFinished; it stops a second report and any question timer from starting after the
     * end.
     */
    private var finished = false

    // State of the single-answer view (PracticeMathView).
    val question: MutableState<QuestionBean> get() = currentQuestion
    val answer = mutableStateOf("")
    val buttonText: MutableState<String> get() = buttonLabel
    val confirmEnabled = mutableStateOf(false)
    val dismissed = mutableStateOf(false)
    val titleClicked = mutableStateOf(false)
    /**
     * Holds the VIP status read when the view model is built.
     */
    val isPaidUser = mutableStateOf(Interfaces.getUserProvider().getVipStatus().value == VIPStatus.VIP)

    fun getQuestionList(): List<QuestionBean> = questionList

    /**
     * JvmName gives this function its own JVM name, so it does not clash with the getter of the
     * inherited currentQuestion property.
     */
    @JvmName("currentQuestionState")
    fun getCurrentQuestion(): MutableState<QuestionBean> = currentQuestion

    override fun startQuiz() {
        // The base start runs first; then the page timer and the current question's timer start,
        // and the next button is updated.
        super.startQuiz()
        startPageTimer()
        startQuestionTimer(currentQuestion.value)
        updateNextButton()
    }

    override fun onAnswer(answer: Any?, question: QuestionBean) {
        // A null answer becomes empty; the input is split on ANSWER_SEPARATOR and each part is
        // trimmed, so "12, （3）" gives ["12", "（3）"].
        val input = answer?.toString().orEmpty()
        val userAnswers = input.split(ANSWER_SEPARATOR).map { it.trim() }
        question.userAnswer = input
        question.userAnswers = userAnswers
        val expected = expectedAnswers(question)
        // The answer is right only if there are expected answers, the counts match and each pair
        // matches after normalize: "（3）" becomes "(3)" and equals an expected "(3)". A question
        // with no expected answer is always WRONG.
        val right = expected.isNotEmpty() && expected.size == userAnswers.size &&
            expected.indices.all { normalize(expected[it]) == normalize(userAnswers[it]) }
        question.answerState().value = if (right) AnswerState.RIGHT else AnswerState.WRONG
        // Existing statistics are reused; otherwise a new StatisticsBean is made from pid and qid,
        // and answerType follows the result.
        val statistics = question.statistics ?: StatisticsBean(question.pid, question.qid)
        statistics.ptype = question.ptype ?: 0
        statistics.answerType = if (right) PracticeAnswerType.TYPE_RIGHT.type else PracticeAnswerType.TYPE_WRONG.type
        question.statistics = statistics
    }

    /** Checks the current input, records it and moves on. */
    fun submitAnswer() {
        val current = currentQuestion.value
        // onAnswer must run before nextItem, which reads the statistics that onAnswer writes.
        onAnswer(inputAnswer.value, current)
        nextItem(current)
    }

    /** Checks the answer typed in the single-answer view. */
    fun confirm() {
        // Empty input is ignored; otherwise the typed answer is copied into inputAnswer, which
        // submitAnswer checks.
        if (answer.value.isEmpty()) return
        playSound(SoundType.NEXT)
        inputAnswer.value = answer.value
        submitAnswer()
    }

    fun showSkipDialog(skipDone: () -> Unit, skipCancel: () -> Unit) {
        this.skipDone = skipDone
        this.skipCancel = skipCancel
        skipDialogVisible.value = true
        // Metric timers pause under the SKIP_DIALOG key; dismissSkipDialog and confirmSkip both
        // stop them with the same key.
        pauseMetricTimers(com.drarevik.pratices.ui.practice.PracticeItemTimer.Reason.DIALOG, SKIP_DIALOG)
    }

    fun dismissSkipDialog() {
        skipDialogVisible.value = false
        stopMetricTimers(SKIP_DIALOG)
        // Only the cancel callback runs; both callbacks are then dropped.
        skipCancel?.invoke()
        skipDone = null
        skipCancel = null
    }

    /** The question counts as skipped (a doubt) with the chosen reason, then the next one is shown. */
    fun confirmSkip(reasonId: Int) {
        skipDialogVisible.value = false
        stopMetricTimers(SKIP_DIALOG)
        val current = currentQuestion.value
        // A skip leaves the answer empty and marks the question DOUBT, with the reason id kept as
        // itemStatus.
        current.userAnswer = ""
        current.userAnswers = emptyList()
        current.answerState().value = AnswerState.DOUBT
        val statistics = current.statistics ?: StatisticsBean(current.pid, current.qid)
        statistics.ptype = current.ptype ?: 0
        statistics.answerType = PracticeAnswerType.TYPE_DOUBT.type
        statistics.itemStatus = reasonId
        current.statistics = statistics
        // skipDone runs before the next question is shown.
        skipDone?.invoke()
        skipDone = null
        skipCancel = null
        nextItem(current)
    }

    private fun nextItem(current: QuestionBean) {
        val statistics = current.statistics ?: StatisticsBean(current.pid, current.qid)
        // Math metrics are created only when absent, so existing metrics are kept.
        if (statistics.metrics == null) statistics.metrics = StatisticsUtil.createMetrics(CategoryType.MATH.value)
        current.statistics = statistics
        // When applyQuestionStats returns false, the time since lastQuestionMillis becomes both
        // timeUsed and itemDuration.
        if (!applyQuestionStats(current)) {
            current.timeUsed = System.currentTimeMillis() - lastQuestionMillis
            statistics.itemDuration = current.timeUsed
        }
        // Inputs are cleared before nextQuestion, so the next question starts empty.
        inputAnswer.value = ""
        answer.value = ""
        dismissed.value = false
        nextQuestion()
        // If nextQuestion led to onFinished, finished is set and no new question timer starts.
        if (!finished) startQuestionTimer(currentQuestion.value)
    }

    override fun onFinished() {
        if (finished) return
        finished = true
        mainTimer.cancel()
        countDownTimer.cancel()
        stopAudio()
        // The elapsed time of the current question (0 when questionStartMillis is not set) goes
        // through itemDurationOr and is reported as stepStartMillis.
        stepStartMillis = itemDurationOr(if (questionStartMillis > 0) System.currentTimeMillis() - questionStartMillis else 0)
        // The practice page is popped before the report opens; toList passes copies of the
        // question list rather than the live list.
        ZNavigator.popBackStack()
        ZNavigator.navigateWithArguments(
            "practice_report_page", mapOf(
                "questions" to questionList.toList(),
                "resultInfo" to PracticeResultInfo(
                    questionList.toList(),
                    params.categoryId,
                    stepStartMillis,
                    params.childId,
                    params.sessionId ?: "",
                    params.planId,
                    backgroundTimes,
                    backgroundDuration,
                )
            )
        )
    }

    /**
     * Non-blank entries of answers come first; if none are left, the single answer is used when it
     * is not blank; otherwise the list is empty.
     */
    private fun expectedAnswers(question: QuestionBean): List<String> =
        question.answers?.filter { it.isNotBlank() }?.ifEmpty { null }
            ?: listOfNotNull(question.answer?.takeIf { it.isNotBlank() })

    /**
     * Removes spaces and turns full-width parentheses into ASCII ones, so "( 3 )" and "（3）" both
     * become "(3)".
     */
    private fun normalize(value: String): String = value.replace(" ", "").replace("（", "(").replace("）", ")")

    companion object {
        const val ANSWER_SEPARATOR = ","
        private const val SKIP_DIALOG = "skip_dialog"
    }
}
