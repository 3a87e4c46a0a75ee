/*
 * Runs an English practice session over a question list. On creation it moves reading cards to the
 * front, then either starts at once (error-word review) or pauses behind a start countdown. Each
 * answer is judged and timed, and a per-item statistics record is built from a replay count, an
 * operation serial and a keyboard mode. The pager then moves to the next question, and on finish
 * the app navigates to the report page. Pauses go through a reason-keyed gate: pauseSession
 * snapshots timer and player state, and resumeSession restores it, while `active` gates timers,
 * auto-play and every advance. onNextClick must call attachStatistics and recordItemDuration
 * before toNext, because toNext resets the metrics, the buffer and the replay count for the next
 * item.
 */
package com.drarevik.pratices.ui.practice.english

import androidx.compose.animation.core.tween
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.drarevik.pratices.ui.practice.PlayedAudioType
import com.drarevik.pratices.ui.practice.PracticeBaseViewModel
import com.drarevik.pratices.ui.practice.SoundType
import com.drarevik.pratices.ui.practice.resolveQuestionId
import com.drarevik.pratices.ui.practice.english.views.MissingPosition
import com.drarevik.pratices.ui.practice.english.views.englishfillwidget.ClozeQuestion
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.practice.PracticeResultInfo
import com.tortetra.base.util.StatisticsUtil
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.projectbase.model.AnswerState
import com.tortetra.common.projectbase.model.KeyboardType
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.projectbase.model.QuestionType
import com.tortetra.common.projectbase.model.StatisticsBean
import com.tortetra.common.projectbase.model.StatisticsEngMetrics
import com.tortetra.common.projectbase.model.StatisticsMetrics
import com.tortetra.common.util.Logger
import com.tortetra.common.util.StringUtil
import com.tortetra.navigation.ZNavigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * 英语练习。统计记录规则：
 * 1. 每个item一个统计对象，阅读卡片(301)不附带 metrics
 * 2. opSerials: 只保留最后的255个字符，多条语音输入时（部分题型除外）用|分割，
 *      用^记录播放器开始播放
 */
class EnglishPracticeViewModel(
    questions: List<QuestionBean>,
    params: PracticeParams,
    /** `true` 用本地桩题目替换 [questions]。默认取 [PracticeParams.useEnglishMockQuestions]。 */
    val useMockQuestions: Boolean = params.useEnglishMockQuestions,
) : PracticeBaseViewModel(
    if (useMockQuestions) EnglishPracticeMockData.buildQuestions() else questions,
    params
) {
    /** 暂停门：合并暂停原因，避免层叠恢复误恢复。 */
    private val pauseGate = PracticePauseGate()

    /** 是否处于可作答状态。暂停/退出中置 false，下一步与音频播放将被拦截。 */
    val active = mutableStateOf(false)

    /** 上次计时器是否在运行，用于 resume 时恢复；由 [pauseSession] 在第一个暂停原因生效时记录 */
    private var wasTimerRunning = false

    /** 上次倒计时计时器是否在运行，用于 resume 时恢复 */
    private var wasOtherTimerRunning = false

    /** 暂停时是否有当前音频地址（决定是否恢复播放器），暂停时记录 */
    private var wasInputNonEmpty = false

    /**
     * Reassigned by resetStatistics at quiz start and on every advance; attachStatistics casts it
     * and hands that instance to the current question's statistics.
     */
    var metrics: StatisticsMetrics? = null
    /**
     * Collects speech text and "^" play markers for the current item; attachStatistics stores only
     * its last 255 characters as opSerials.
     */
    val answerBuffer = StringBuilder()
    /**
     * Counts onTimerHook calls for the current item and is copied into replayTimes.
     */
    var replayCount = 0

    /** 是否已进入结果页的不可逆收尾态；用于拦截后台 next 等异步导航 */
    private var finished = false

    /** 已处理过的题目（题目 id + 页码），同一题只自动跳过一次 */
    private val visitedKeys = mutableSetOf<String>()

    /**
     * 当前题目是否处于切题过渡阶段：切下一题时置 `true`，
     * Pager 滑到当前题（[onPageSelected]）时清 `false`。
     */
    val transitioning = mutableStateOf(false)

    /** 当前题在同类题目（阅读卡片 / 其它题）中的位置（从 0 起算），由 [updateFilteredCounters] 写入。 */
    val filteredIndex = mutableIntStateOf(0)

    /** 同类题目总数（与 [filteredIndex] 同步写入）。 */
    val filteredCount = mutableIntStateOf(0)

    /** 313：当前题已提交，显示作答结果；切题时复位 */
    val isSubmitted get() = answerVisible

    /** 切题过渡中锁住输入 */
    val isInputLocked get() = transitioning

    /** 记忆卡片：当前题单词的拆分片段（与卡片上的拆分相同），随当前题更新 */
    val questionKeys: Flow<List<String>> = questionKeyFlow.map { key ->
        val question = questionList.firstOrNull { it.resolveQuestionId() == key } ?: return@map emptyList()
        // Option contents become the fragments, with a null content turning into ""; a question
        // without options yields a single fragment holding its target.
        question.options?.map { it.content ?: "" } ?: listOf(question.target ?: "")
    }

    /** 没有题目 */
    val noQuestions = mutableStateOf(false)

    /** 倒计时期间请求了退出，倒计时结束后再弹退出框 */
    var needFinishInBetween = false

    /**
     * The timer gates are set before anything can start a timer, so neither timer runs while
     * inactive. The partition runs before the counters because the counters index into the
     * reordered list. An empty list only sets noQuestions, error-word review starts and activates
     * at once, and every other case goes through the countdown, which pauses under the START
     * reason.
     */
    init {
        /** 计时器仅在可作答时运行 */
        mainTimer.setGate { active.value }
        countDownTimer.setGate { active.value }
        /** 阅读卡片同步到队列最前面 */
        partitionReadCardsFirst()
        if (!params.isViewErrorWords) updateFilteredCounters(0)
        if (questionList.isEmpty()) {
            noQuestions.value = true
        } else if (params.isViewErrorWords) {
            startQuiz()
            active.value = true
        } else {
            showStartCountdown()
        }
    }

    /**
     * Flashcard mode holds only when params.flashcardMode equals 2.
     */
    fun isFlashcardMode(): Boolean = params.flashcardMode == 2

    /** 启动练习与计时 */
    override fun startQuiz() {
        // The guard makes repeated calls no-ops, so statistics are not wiped mid-session;
        // statistics are reset before super.startQuiz so the first item starts with fresh metrics.
        if (started.value) return
        resetStatistics()
        super.startQuiz()
        startPageTimer()
        startQuestionTimer(currentQuestion.value)
        /**
         * 待复习表初始统计
         */
        if (!params.isViewErrorWords) updateFilteredCounters(currentIndex.intValue)
    }

    override fun onPlayerReady() {
        super.onPlayerReady()
        /* 通过^表示开始播放 */
        answerBuffer.append("^")
    }

    override fun onSpeechChanged(content: String?) {
        super.onSpeechChanged(content)
        // Listed types concatenate speech with no separator; for other types entries are joined by
        // "|", so "^" followed by speech "cat" then "cap" gives "^|cat|cap".
        if (allQuestionTypes.contains(currentQuestion.value.ptype)) answerBuffer.append(content ?: "")
        else if (answerBuffer.isEmpty()) answerBuffer.append(content ?: "")
        else answerBuffer.append("|").append(content ?: "")
    }

    override fun onTimerHook() {
        super.onTimerHook()
        // Each timer hook counts as one replay of the current item.
        replayCount++
    }

    /** 退出对话框弹出时暂停 */
    fun onExitDialogShow() {
        pauseSession(PracticePauseGate.Reason.EXIT_DIALOG)
    }

    /** 退出对话框关闭时恢复 */
    fun onExitDialogDismiss() {
        resumeSession(PracticePauseGate.Reason.EXIT_DIALOG)
    }

    override fun requestExit() {
        // Visibility is read before the base handler runs, so the session pauses only when this
        // request actually opened the dialog.
        val wasDialogVisible = exitDialogVisible.value
        super.requestExit()
        if (!wasDialogVisible && exitDialogVisible.value) onExitDialogShow()
    }

    /**
     * Auto-play is refused whenever the session is paused, exiting or finished.
     */
    override fun canAutoPlay(audioType: PlayedAudioType): Boolean = active.value

    /**
     * 记录作答用时并判定对错
     * */
    override fun onAnswer(answer: Any?, question: QuestionBean) {
        // The elapsed time is recorded even when the answer is neither a List nor a String, in
        // which case userAnswers and the answer state stay unchanged.
        question.timeUsed = System.currentTimeMillis() - lastQuestionMillis
        if (answer is List<*>) {
            question.userAnswers = answer as List<String>
            // List equality is element by element and order-sensitive, so ["a","b"] against
            // ["b","a"] is WRONG; a list answer never yields UNANSWERED.
            val newValue = if (question.userAnswers == question.answers) AnswerState.RIGHT else AnswerState.WRONG
            question.answerState().value = newValue
        } else if (answer is String) {
            question.userAnswers = listOf(answer)
            // The match check comes first, so a blank string is UNANSWERED only when it does not
            // equal the expected answers.
            val newValue =
                if (question.userAnswers == question.answers) AnswerState.RIGHT else if (answer.isNullOrBlankText()) AnswerState.UNANSWERED else AnswerState.WRONG
            question.answerState().value = newValue
        }

        // attachStatistics later replaces the statistics bean, so recordItemDuration runs after it
        // to copy the duration again.
        question.statistics?.apply { itemDuration = question.timeUsed }
    }

    /**
     * On confirm, the gate is cleared and the session is deactivated before the base handler runs,
     * so no pending reason can reactivate it. On cancel, the EXIT_DIALOG pause is released only
     * after the base handler has closed the dialog.
     */
    override fun onExitDialogResult(exit: Boolean) {
        if (exit) {
            pauseGate.reset()
            active.value = false
        }
        super.onExitDialogResult(exit)
        if (!exit) onExitDialogDismiss()
    }

    /** 重置计数 */
    private fun resetStatistics() {
        // Zeroing here makes the replay count and the operation serial per item, because toNext
        // calls this after the previous item's values were attached.
        metrics = StatisticsUtil.createMetrics(CategoryType.ENGLISH.value)
        answerBuffer.clear()
        replayCount = 0
    }

    /** questionBean的statistics必须有数据；metrics没有数据或阅读卡片时不附带 metrics。 */
    private fun attachStatistics() {
        // Every advance gets a fresh bean carrying pid and qid, reading cards included; only the
        // metrics part is conditional.
        currentQuestion.value.statistics = StatisticsBean(
            pid = currentQuestion.value.pid,
            qid = currentQuestion.value.qid,
        )
        if (currentQuestion.value.ptype != QuestionType.ENG_READ_CARD_301.value && metrics != null) {
            val statistics = currentQuestion.value.statistics
            if (statistics != null) {
                // The cast relies on the ENGLISH category producing StatisticsEngMetrics.
                // opSerials is copied out as a String, so clearing the buffer later does not alter
                // it.
                statistics.metrics = (metrics as StatisticsEngMetrics).apply {
                    this.replayTimes = replayCount
                    /**  取最后255位 */
                    this.opSerials = answerBuffer.toString().takeLast(255)
                    // Only typing types get a keyboard mode: ENG_COLOR maps to 1, ENG_YUAN to 2,
                    // ENG_WHITE to 3, and any other step value falls back to 1; all other types
                    // get null.
                    this.kbdMode =
                        if (currentQuestion.value.ptype in typingQuestionTypes) stepState.intValue.let {
                            when (it) {
                                KeyboardType.ENG_COLOR.value -> 1
                                KeyboardType.ENG_YUAN.value -> 2
                                KeyboardType.ENG_WHITE.value -> 3
                                else -> 1
                            }
                        } else null
                }
            }
        }
    }

    /**
     * 313 结果展示：按空格拆分题干，空位处给出用户错答（删除线）与正确答案，
     * 题目目标词单独标出，其余为普通内容。
     */
    fun buildEng313ResultPieces(question: QuestionBean): List<Eng313ResultPiece> {
        // The content is split on single spaces, so punctuation stuck to a word is handled through
        // the parts that matchKeyword returns.
        val words = question.content?.split(" ") ?: emptyList()
        val questionTarget = question.questionTarget ?: ""
        val pieces = mutableListOf<Eng313ResultPiece>()
        var blankIndex = 0
        for (word in words) {
            val blankMatch = StringUtil.matchKeyword(word, placeholder)
            if (blankMatch != null) {
                // blankIndex pairs the n-th placeholder with the n-th user answer and the n-th
                // correct answer; missing entries become "".
                val userAnswer = question.userAnswers?.getOrNull(blankIndex) ?: ""
                // A non-empty wrong answer is emitted as a struck-through DELETE piece just before
                // the correct ANSWER piece, and an empty answer shows only the correct one. For
                // example, answer "have" with user answer "has" gives DELETE "has" then ANSWER
                // "have".
                if (userAnswer.isNotEmpty() && userAnswer != question.answers?.getOrNull(blankIndex)) {
                    pieces.add(Eng313ResultPiece(userAnswer, Eng313ResultPieceType.DELETE))
                }
                // Position 0 reads the text after the match from part 1, and position 1 reads the
                // parts before and after from parts 0 and 2; any other position adds no piece, but
                // the blank is still counted.
                when (blankMatch.second) {
                    0 -> pieces.add(
                        Eng313ResultPiece(
                            question.answers?.getOrNull(blankIndex) ?: "",
                            Eng313ResultPieceType.ANSWER,
                            afterStr = blankMatch.first.getOrNull(1) ?: "",
                        )
                    )

                    1 -> pieces.add(
                        Eng313ResultPiece(
                            question.answers?.getOrNull(blankIndex) ?: "",
                            Eng313ResultPieceType.ANSWER,
                            aheadStr = blankMatch.first.getOrNull(0) ?: "",
                            afterStr = blankMatch.first.getOrNull(2) ?: "",
                        )
                    )
                }
                blankIndex++
                continue
            }
            // Target matching is skipped when questionTarget is empty, and every non-matching word
            // becomes a CONTENT piece.
            if (questionTarget.isNotEmpty()) {
                val targetMatch = StringUtil.matchKeyword(word, questionTarget)
                if (targetMatch != null) {
                    when (targetMatch.second) {
                        // At position 0 the displayed target is part 0 of the match, and at
                        // position 1 it is part 1, framed by parts 0 and 2.
                        0 -> pieces.add(
                            Eng313ResultPiece(
                                targetMatch.first[0],
                                Eng313ResultPieceType.TARGET,
                                afterStr = targetMatch.first.getOrNull(1) ?: "",
                            )
                        )

                        1 -> pieces.add(
                            Eng313ResultPiece(
                                targetMatch.first.getOrNull(1) ?: "",
                                Eng313ResultPieceType.TARGET,
                                aheadStr = targetMatch.first.getOrNull(0) ?: "",
                                afterStr = targetMatch.first.getOrNull(2) ?: "",
                            )
                        )
                    }
                    continue
                }
                pieces.add(Eng313ResultPiece(word, Eng313ResultPieceType.CONTENT))
                continue
            }
            pieces.add(Eng313ResultPiece(word, Eng313ResultPieceType.CONTENT))
        }
        return pieces
    }

    /** 按占位符把题干拆成文本段与填空段 */
    fun buildClozeParts(content: String, answers: List<String>): List<ClozeQuestion.Part> {
        // n placeholders give n+1 segments, so the output alternates as Text, Blank "1", Text,
        // Blank "2", Text. Edge segments may be empty strings, and a blank whose answer is missing
        // gets "".
        val segments = content.split(placeholder)
        val parts = mutableListOf<ClozeQuestion.Part>()
        segments.forEachIndexed { index, segment ->
            if (index == 0) {
                parts.add(ClozeQuestion.Part.Text(segment))
            } else {
                val answer = if (index - 1 < answers.size) answers[index - 1] else ""
                parts.add(ClozeQuestion.Part.Blank(index.toString(), answer = answer, minWidth = 60))
                parts.add(ClozeQuestion.Part.Text(segment))
            }
        }
        return parts
    }

    /** 把正确答案依次填入题干占位符，前后补空格 */
    fun fillAnswersIntoContent(question: QuestionBean): String {
        val builder = StringBuilder()
        var start = 0
        var answerIndex = 0
        while (true) {
            // Each pass looks for the next placeholder from start, and when none is left the
            // remaining tail is appended.
            val index = question.content?.indexOf(placeholder, start) ?: -1
            if (index == -1) {
                return builder.append(question.content?.substring(start)).toString()
            }
            builder.append(question.content?.substring(start, index))
            if (!builder.endsWith(" ")) builder.append(" ")
            // This needs at least as many answers as placeholders, which isAnswerable checks for
            // the cloze types.
            builder.append(question.answers?.get(answerIndex++))
            start = index + placeholder.length
            if (start < (question.content?.length ?: 0)) {
                if (question.content?.get(start) != ' ') builder.append(" ")
            }
        }
    }

    /** 占位符在题干中的位置 */
    fun getMissingPosition(content: String): MissingPosition {
        // Only the first and last segments are inspected. A leading placeholder gives Start, a
        // trailing one gives End, otherwise Middle carries the first placeholder's index, and
        // content without any placeholder also gives Start.
        val segments = content.split(placeholder)
        if (segments.size > 1) {
            if (segments[0].isEmpty()) return MissingPosition.Start
            if (segments[segments.size - 1].isEmpty()) return MissingPosition.End
            return MissingPosition.Middle(content.indexOf(placeholder))
        }
        return MissingPosition.Start
    }

    /**
     * 提交/下一步：可按需播放提示音；需要展示结果且答错时，先展示正确答案，
     * 计时器到点后再切到下一题。
     */
    fun onNextClick(
        pagerState: PagerState,
        scope: CoroutineScope,
        needVoice: Boolean = true,
        needShowResult: Boolean = true,
    ) {
        // backEnabled acts as a per-question lock: it is set false here and re-enabled only by
        // toNext's delayed coroutine, so repeated taps during an advance are ignored.
        if (!active.value || exitDialogVisible.value || !backEnabled.value) return
        if (needVoice) playSound(SoundType.NEXT)
        // Without result display the item is recorded and the pager advances immediately, with no
        // correct-answer pause.
        if (!needShowResult) {
            backEnabled.value = false
            attachStatistics()
            recordItemDuration()
            transitioning.value = true
            audioReady.value = false
            toNext(pagerState, scope)
            return
        }
        // audioReady here marks "not answered right"; only in that case is the correct answer
        // shown before moving on.
        audioReady.value = currentQuestion.value.answerState().value != AnswerState.RIGHT
        backEnabled.value = false
        // The order matters: attachStatistics replaces the bean, and recordItemDuration then
        // writes itemDuration into the new one.
        attachStatistics()
        recordItemDuration()
        if (audioReady.value) {
            // For these listed types the question audio is replayed while the correct answer is
            // displayed.
            if (currentQuestion.value.ptype in listOf(303, 304, 306, 307, 308, 309, 310)) {
                playQuestionAudio(currentQuestion.value)
            }
            mainTimer.reset()
            mainTimer.setTrigger(0f) {
                // The trigger fires later, so it rechecks pause, dialog and finish state; if any
                // of these blocks it, the question stays on its result.
                if (active.value && !exitDialogVisible.value && !finished) {
                    /** 进入过渡阶段：禁止倒计时到点回调撞上新题。 */
                    transitioning.value = true
                    audioReady.value = false
                    toNext(pagerState, scope)
                }
            }
            mainTimer.start()
            return
        }
        // A right answer advances at once; toNext itself sets the transition lock.
        toNext(pagerState, scope)
    }

    /** 滑到无效题时自动跳过；到最后一题时结束练习。 */
    fun autoSkipInvalidQuestion(
        index: Int, pagerState: PagerState, scope: CoroutineScope
    ) {
        val question = questionList.getOrNull(index) ?: return
        // Combining the id with the page index lets the same question at two positions be skipped
        // independently.
        val key = question.resolveQuestionId() + "_" + (index)
        // Only the page currently shown is processed, and only while active with no exit dialog.
        if (!active.value || pagerState.currentPage != index || exitDialogVisible.value) return
        // SET 去重：同一题只处理一次。
        if (!visitedKeys.add(key)) return
        currentIndex.intValue = index
        currentQuestion.value = question
        updateCurrentQuestion(index, true)
        // 到最后一题时结束练习。
        if (index >= questionList.lastIndex) {
            onFinished()
            return
        }
        // 进入过渡：锁住，等动画到位后由 onPageSelected 清 false 解锁。
        transitioning.value = true
        nextQuestion()
        /**  记录开始时间戳 */
        startQuestionTimer(currentQuestion.value)
        updateCurrentQuestion(currentIndex.intValue, true)
        // The scroll target is whatever currentIndex holds after nextQuestion, and the lock set
        // above is released by onPageSelected when the pager lands there.
        scope.launch { pagerState.animateScrollToPage(currentIndex.intValue, animationSpec = tween(300)) }
    }

    suspend fun awaitActiveFlow(): Boolean {
        // Polls every 50 ms and returns true only when activation, not exit or finish, ended the
        // wait.
        while (!active.value && !isExiting && !finished) delay(50)
        return active.value && !isExiting && !finished
    }

    /** 暂停：记录计时/音频是否在跑，停计时、停音频，禁用交互。 */
    fun pauseSession(reason: PracticePauseGate.Reason) {
        // The snapshot and timer pauses happen only when the gate accepts this reason; otherwise
        // the earlier snapshot is kept. Deactivation and the player pause happen on every call.
        if (pauseGate.shouldPause(reason)) {
            wasTimerRunning = mainTimer.isRunning
            wasOtherTimerRunning = countDownTimer.isRunning
            // This records whether an audio URL was set, which resumeSession uses to decide on
            // restarting playback.
            wasInputNonEmpty = !currentUrl.isBlank()
            if (wasTimerRunning) mainTimer.pause()
            if (wasOtherTimerRunning) countDownTimer.pause()
        }
        active.value = false
        pausePlayer()
    }

    /**
     * 阅读卡片(301)置于题目序列最前面。整体移动，其余题目保持原有顺序。
     */
    fun partitionReadCardsFirst() {
        // Skipped in error-word review. The partition is stable: types [302, 301, 303, 301] become
        // [301, 301, 302, 303].
        if (params.isViewErrorWords) return
        val readCards = questionList.filter { isReadCard(it) }
        val others = questionList.filter { !isReadCard(it) }
        questionList.clear()
        questionList.addAll(readCards)
        questionList.addAll(others)
    }

    /** 是否为阅读卡片(301)题型。 */
    fun isReadCard(question: QuestionBean): Boolean =
        question.ptype == QuestionType.ENG_READ_CARD_301.value

    /** 恢复交互、条件化恢复计时/音频、复位“上次状态”记录。 */
    fun resumeSession(reason: PracticePauseGate.Reason) {
        // Resuming is refused while the gate still holds another reason, so, for example, closing
        // the exit dialog during the start countdown does not reactivate the session.
        if (!pauseGate.shouldResume(reason)) return
        active.value = true
        if (wasTimerRunning) mainTimer.resume2()
        if (wasOtherTimerRunning) countDownTimer.resume2()
        // Playback restarts only if a URL is set now and either one was set at pause time or
        // playbackState is 3.
        if ((wasInputNonEmpty || playbackState == 3) && currentUrl.isNotBlank()) {
            resumePlayback()
        }
        // The snapshot is cleared so that a resume without a matching pause restores nothing.
        wasTimerRunning = false
        wasOtherTimerRunning = false
        wasInputNonEmpty = false
    }

    /** 进入后台时暂停 */
    fun pauseInBackground() {
        pauseSession(PracticePauseGate.Reason.BACKGROUND)
    }

    /** 回到前台时恢复 */
    fun resumeFromBackground() {
        resumeSession(PracticePauseGate.Reason.BACKGROUND)
    }

    /**
     * 滑动完成。
     * 1. 非待复习表时，滑到阅读卡片(301)即把它设为当前题并更新计数。
     * 2. 滑到当前题时解除过渡锁。
     */
    fun onPageSelected(pageIndex: Int) {
        // Outside error-word review, swiping onto a reading card makes it current and refreshes
        // the counters; other types are not made current by swiping.
        if (!params.isViewErrorWords && pageIndex in questionList.indices) {
            val question = questionList[pageIndex]
            if (isReadCard(question)) {
                currentIndex.intValue = pageIndex
                currentQuestion.value = question
                updateFilteredCounters(pageIndex)
            }
        }
        // The transition lock is released only when the pager settles on the current index, not on
        // an intermediate page.
        if (pageIndex == currentIndex.intValue) transitioning.value = false
    }

    /** 按当前题是否为阅读卡片，统计同类题目的数量与当前位置 */
    fun updateFilteredCounters(index: Int) {
        // An out-of-range index leaves both counters unchanged. Example: types [301, 301, 302,
        // 303] at index 2 give count 2 and position 0 among non-reading cards.
        val currentItem = questionList.getOrNull(index) ?: return
        val currentOne = isReadCard(currentItem)
        val condition: (QuestionBean) -> Boolean = {
            if (currentOne) isReadCard(it) else !isReadCard(it)
        }
        filteredCount.intValue = questionList.filter(condition).size
        filteredIndex.intValue = questionList.filter(condition).indexOf(currentItem).coerceAtLeast(0)
    }

    fun recordItemDuration() {
        val value = currentQuestion.value
        // When applyQuestionStats returns true the duration is left to it; otherwise itemDuration
        // is copied from timeUsed.
        if (applyQuestionStats(value)) return
        value.statistics?.apply { itemDuration = value.timeUsed }
    }

    fun toNext(pagerState: PagerState, scope: CoroutineScope) {
        // The finished guard stops a delayed trigger or a late tap from navigating after the
        // report page has opened.
        if (!active.value || exitDialogVisible.value || finished) return
        transitioning.value = true
        answerVisible.value = false
        // Safe to reset here because onNextClick has already attached this item's metrics and
        // serial.
        resetStatistics()
        // On every advance each question's text, answers, state and metrics are logged as JSON.
        questionList.forEach {
            val content = it.displayText
            val userAns = Gson().toJson(it.userAnswers)
            val isRight = it.answerState().value.name
            val statistics = Gson().toJson(it.statistics?.metrics)
            Logger.error(
                "----", "----question  content: $content---userAns: ${userAns}---isRight:${isRight}\n" + "---statistics: ${statistics}"
            )
        }

        /** 下一题 */
        nextQuestion()
        /** 没有下一题时已结束 */
        if (finished) return
        /** 记录开始时间戳 */
        startQuestionTimer(currentQuestion.value)
        /** 同步待复习计数 */
        if (!params.isViewErrorWords) updateFilteredCounters(currentIndex.intValue)
        /** 停止音频 */
        stopAudio()

        val targetIndex = currentIndex.intValue
        // A target outside the pager's pages skips both the scroll and the coroutine that
        // re-enables backEnabled.
        if (targetIndex !in 0..<pagerState.pageCount) return

        scope.launch { pagerState.animateScrollToPage(targetIndex, animationSpec = tween(300)) }

        /** 延迟后等待恢复可作答；仍停留在该题时才允许继续下一步。 */
        viewModelScope.launch {
            // After 1.5 s the coroutine waits until the session is active again, and re-enables
            // input only if no other advance has moved currentIndex meanwhile.
            delay(1500)
            if (awaitActiveFlow() && targetIndex == currentIndex.intValue) backEnabled.value = true
        }
    }

    /** 题目数据是否完整、可作答 */
    fun isAnswerable(question: QuestionBean): Boolean {
        // A null ptype, or any type not listed below, counts as not answerable.
        val ptype = question.ptype ?: return false
        val answers = question.answers ?: emptyList()
        return when (ptype) {
            QuestionType.ENG_READ_CARD_301.value -> !question.target.isNullOrBlankText()
            /** 302~308：选择类题型，需有答案和选项。 */
            QuestionType.ENG_CN2ENG_302.value,
            QuestionType.ENG_ENG2CN_303.value,
            QuestionType.ENG_LISTEN_ENG_PICK_CN_304.value,
            QuestionType.ENG_CN_PICK_ENG_VOICE_305.value,
            QuestionType.ENG_CHOOSE_RIGHT_SPELL_306.value,
            QuestionType.ENG_CHOOSE_SPLIT_307.value,
            QuestionType.ENG_SPELL_WITH_OPTIONS_308.value ->
                answers.isNotEmpty() && (!question.options.isNullOrEmpty())
            /** 309/310：键盘拼写，最后一个答案不能为空。 */
            QuestionType.ENG_SPELL_KEYBOARD_WITH_COUNT_LIMIT_309.value,
            QuestionType.ENG_SPELL_KEYBOARD_FREE_310.value -> !answers.lastOrNull().isNullOrBlankText()
            /** 311：题干含占位符，答案数不少于空位数，且有选项。 */
            QuestionType.ENG_CLOZE_WITH_OPTIONS_311.value -> {
                // Split size minus one is the number of placeholders: two placeholders give three
                // segments and require at least two answers.
                question.content != null &&
                        question.content!!.contains(placeholder) &&
                        answers.size >= question.content!!.split(placeholder).size - 1 &&
                        !(question.options ?: listOf()).isEmpty()
            }

            /** 312/313：题干含占位符，答案数不少于空位数。 */
            QuestionType.ENG_CLOZE_312.value, QuestionType.ENG_CLOZE_STUDY_313.value -> {
                question.content != null && question.content!!.contains(placeholder) &&
                        answers.size >= question.content!!.split(placeholder).size - 1
            }

            else -> {
                false
            }
        }
    }

    /** 没有题目时直接结束 */
    fun finishIfEmpty() {
        // Finishes at once when there are no questions.
        if (questionList.isEmpty()) onFinished()
    }

    override fun onFinished() {
        // The flag makes finishing one-shot and is checked by toNext, autoSkip triggers and
        // awaitActiveFlow.
        if (finished) return
        finished = true
        // The gate is cleared and both timers are cancelled, not paused, so nothing can resume
        // after the report page opens.
        pauseGate.reset()
        active.value = false
        mainTimer.cancel()
        countDownTimer.cancel()

        stopAudio()
        /** 结束当前记录，跳转结果页*/
        stepStartMillis = (itemDurationOr(if (questionStartMillis > 0) System.currentTimeMillis() - questionStartMillis else 0))
        // The practice page is popped before the report is pushed, and toList passes copies of the
        // question list.
        ZNavigator.popBackStack()
        ZNavigator.navigateWithArguments(
            "practice_report_page", mapOf(
                // 传递题目列表和结果信息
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

    /** 开始倒计时：倒计时期间暂停，结束后由 [clearPauseForBusyIfNeeded] 恢复 */
    fun showStartCountdown() {
        // Pauses under the START reason for the whole countdown animation.
        pauseSession(PracticePauseGate.Reason.START)
        startCountDownLottie()
    }

    /** force：倒计时结束，解除开始前的暂停 */
    fun clearPauseForBusyIfNeeded(force: Boolean = false) {
        // A call with force false does nothing; only the countdown's end should pass true.
        if (force) resumeSession(PracticePauseGate.Reason.START)
    }

    fun resetCurrentContainer() = startQuestionTimer(currentQuestion.value)

    fun dismissOverlaysAndPlayStartTones() = playQuestionAudio(currentQuestion.value)

    /** 组件提交作答 */
    fun submitAnswer(answer: Any?, question: QuestionBean) = onAnswer(answer, question)

    /**
     * List overload; list answers are judged by order-sensitive equality and never count as
     * UNANSWERED.
     */
    fun submitAnswers(answers: List<String>, question: QuestionBean) = onAnswer(answers, question)

    /** 页面提交/下一步：超时不播提示音；isTopbar 为 false 时不展示结果 */
    fun submitAnswer(pagerState: PagerState, scope: CoroutineScope, isTimeout: Boolean = false, isTopbar: Boolean = true) =
        onNextClick(pagerState, scope, needVoice = !isTimeout, needShowResult = isTopbar)

    /** 错词查看：最后一页结束，否则翻到下一页 */
    suspend fun finishMemoryCardPracticeAndMoveNext(pagerState: PagerState, page: Int) =
        goToNextQuestionOrFinish(this, pagerState, page)
}
