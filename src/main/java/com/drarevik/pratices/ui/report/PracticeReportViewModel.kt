/*
 * Builds, shows and submits the report for one finished practice session. The constructor restores
 * fields from resultInfo when one is given, pre-marks dictation for manual grading and drops
 * English read cards. It then fills reportItems with rows for the subject and, for every subject
 * except Chinese, posts the result at once. Submitting turns each question into a QuestionParam
 * plus statistics and posts them with SubmitResultCallback, which calls back into
 * continueSuccessfulSubmission. That step either opens error practice or fetches sign info and
 * returns home. Compose state fields carry loading, dialogs, audio playback and the manual
 * dictation selections to the UI.
 */
package com.drarevik.pratices.ui.report

import android.content.res.Resources
import android.media.MediaPlayer
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.drarevik.pratices.ui.practice.english.views.englishfillwidget.ClozeQuestion
import com.drarevik.pratices.utils.BitmapFileUtil
import com.tortetra.base.getSpeechFilePath
import com.tortetra.base.isDownloading
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.LocalWebContentType
import com.tortetra.base.model.LocalWebPageParams
import com.tortetra.base.model.practice.PracticeResultInfo
import com.tortetra.base.util.SPParamsUtil
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.AnswerState
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.projectbase.model.QuestionType
import com.tortetra.common.projectbase.model.SignInfo
import com.tortetra.common.projectbase.model.StatisticsBean
import com.tortetra.common.projectbase.model.StatisticsCnMetrics
import com.tortetra.common.projectbase.model.StatisticsEngMetrics
import com.tortetra.common.projectbase.model.StatisticsMetrics
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.ui.theme.appTheme
import com.tortetra.ui.theme.highlightColor
import com.tortetra.ui.theme.wrongColor
import java.util.regex.Pattern
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Most constructor values are vars because loadFromResultInfo overwrites questions, time,
 * categoryId, kidId, sessionId and planId when resultInfo is non-null, so a passed resultInfo
 * takes precedence over the other arguments.
 */
class PracticeReportViewModel(
    val resources: Resources,
    var questions: List<QuestionBean>,
    /** 练习闭环使用时长（毫秒），由调用方传入 */
    var time: Long = 0L,
    var categoryId: Int = CategoryType.CHINESE.value, // 默认语文
    /** Kid ID */
    var kidId: String = "",
    /** Session ID */
    var sessionId: String = "",
    /** 计划 ID（可选，如从计划中进入） */
    var planId: String? = null,
    /** 保持对原始结果信息的引用，用于 retake 流程 */
    val resultInfo: PracticeResultInfo? = null,
    /** 听写由人工判分时，默认全部判对。 */
    val needManualDictationGrading: Boolean = false,
) : ViewModel() {
    val currentIndex = mutableIntStateOf(-1)
    val loading = mutableStateOf(false)
    val submitted = mutableStateOf(false)
    val manualSubmit = mutableStateOf(false)
    val resultVisible = mutableStateOf(false)
    val dialogVisible = mutableStateOf(false)
    /**
     * Starts true and is switched to false by the coroutine launched in init, 3600 ms after
     * construction.
     */
    val sessionActive = mutableStateOf(true)
    /**
     * Driven only by the MediaPlayer listeners: set true when preparation finishes and playback
     * starts, and false on completion or error.
     */
    val isPlaying = mutableStateOf(false)
    /**
     * Filled by the getSignInfo response and read by continueWithSign to decide whether the sign
     * page follows home.
     */
    var signInfo: SignInfo? = null
    /**
     * Created only for English sessions in initMediaPlayer and released in onCleared; for other
     * subjects it stays null, so the safe calls in playQuestionAudio do nothing.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Holds the pid of the question whose audio was last requested; it is not cleared when
     * playback ends.
     */
    val currentAudioId = mutableStateOf("")

    // After submit result, true if there is a memory task
    val hasMemoryTask = mutableStateOf(false)

    // 当前问题与坐标
    var currentQuestion: QuestionBean? = null
    var focusRect: Rect? = null
    /**
     * A plain Boolean, not Compose state, used only as a re-entry guard for submitResult.
     */
    var submitting: Boolean = false
    /** The body of the last submit, kept for SubmitResultCallback. */
    var submitParams: Map<String, Any> = emptyMap()
    val busy = mutableStateOf(false)
    /**
     * Set true when a manual submit of manually graded dictation finds no word marked wrong;
     * submitResult returns without posting in that case.
     */
    val showManualConfirm = mutableStateOf(false)
    val showRetryDialog = mutableStateOf(false)
    /**
     * A Chinese submission awaits this gate after success, and openCompletionGate runs its pending
     * continuation.
     */
    val completionGate = PracticeSubmitCompletionGate()
    /**
     * Maps a "pid::qid" key to the indices of dictation words marked wrong. An empty set means the
     * question counts as right, and markDictationRight seeds an empty set for each dictation
     * question.
     */
    private val selectedOptionsByKey = mutableStateMapOf<String, Set<Int>>()

    // 拼音题型: 101-109
    val _pinyinPtypes =
        listOf(
            QuestionType.CN_PY_INITIAL_SELECT_101.value,
            QuestionType.CN_PY_FINAL_SELECT_102.value,
            QuestionType.CN_PICK_PINYIN_103.value,
            QuestionType.CN_PY_TONE_MARK_104.value,
            QuestionType.CN_PY_ZERO_INITIAL_105.value,
            QuestionType.CN_PY_TONE_RULE_106.value,
            QuestionType.CN_PY_PRONUNCIATION_107.value,
            QuestionType.CN_PY_SPELL_NORM_108.value,
            QuestionType.CN_PY_SPELL_JUDGE_109.value,
        )

    // 列表数据
    val reportItems = mutableStateListOf<ReportListItem>()

    // 拼写题型: 306-310
    val spellingPtypes = listOf(306, 307, 308, 309, 310)

    // 翻译题型: 302-305, 313
    val translatePtypes = listOf(302, 303, 304, 305, 313)

    // 汉字笔顺题型: 141, 142
    val _sequencePtypes =
        listOf(
            QuestionType.CN_WRITE_SEQUENCE_CERTAIN_141.value,
            QuestionType.CN_WRITE_SEQUENCE_RADICAL_142.value,
        )

    // 古诗 题型: 121, 122
    val _poetryPtypes =
        listOf(
            QuestionType.CN_POETRY_AUTHOR_121.value,
            QuestionType.CN_POETRY_WRITE_122.value,
        )

    // 听写 题型: 131
    val _listenWritePtypes =
        listOf(
            QuestionType.CN_LISTEN_WRITE_131.value,
        )

    /**
     * Order matters here: loadFromResultInfo must run first so questions and categoryId are
     * restored before marking, filtering, report building and submitting. Dictation is marked
     * right before the report is built so the error counts already reflect it. Read cards are
     * filtered out before building and submitting so they appear in neither.
     */
    init {
        // 从 resultInfo 恢复数据
        loadFromResultInfo()

        // With manual grading every dictation question starts RIGHT with an empty selection, so
        // allSelectionsEmpty stays true until the user toggles a word.
        if (needManualDictationGrading) markDictationRight()

        if (this.categoryId == CategoryType.ENGLISH.value) {
            // 过滤掉英语朗读卡片（301）
            this.questions = this.questions.filter { it.ptype != QuestionType.ENG_READ_CARD_301.value }
        }
        // 构建报告
        if (categoryId == CategoryType.ENGLISH.value) {
            // Each builder only appends to reportItems; a categoryId other than the three listed
            // leaves the list empty.
            buildEnglishReport()
        } else if (categoryId == CategoryType.CHINESE.value) {
            buildChineseReport()
        } else if (categoryId == CategoryType.MATH.value) {
            buildMathReport()
        }

        // Chinese sessions are not posted here; the UI has to call submitResult. Other subjects
        // are posted with isManual false, so a memory task never opens error practice from this
        // automatic path.
        if (this.categoryId != CategoryType.CHINESE.value) {
            submitResult(false)
        }

        // test start
        for (bean in this.questions) {
            Logger.error(
                "----",
                "-----question:::" +
                    bean.question +
                    "------answer count::" +
                    bean.userAnswerWords?.size,
            )
            bean.userAnswerWords?.forEach {
                Logger.error(
                    "----",
                    "-----content:::" +
                        it.content +
                        "------empty::" +
                        it.isEmpty() +
                        "-------pics:::" +
                        it.picture,
                )
            }
            // Each sub item's user answers and expected answers are serialised with a new Gson
            // instance only for this log line.
            bean.subList?.forEach { subBean ->
                val userAnswer = Gson().toJson(subBean.userAnswers)
                val answerState = subBean.answerState().value
                val rightAnswer = Gson().toJson(subBean.answers)
                Logger.error(
                    "----",
                    "-----sub content:::" +
                        subBean.content +
                        "------userAnswer::" +
                        userAnswer +
                        "----answerState:::" +
                        answerState +
                        "----answer:::" +
                        rightAnswer,
                )
            }
        }

        // test end
        viewModelScope.launch {
            // The coroutine belongs to viewModelScope, so it is cancelled if the view model is
            // cleared before the delay ends.
            delay(3600)
            sessionActive.value = false
        }

        // 初始化 MediaPlayer（仅英语）
        initMediaPlayer()
    }

    /**
     * Posts the kidId taken from Interfaces.userInfo rather than the constructor kidId, together
     * with the given sessionId. Only a manual submit goes on to continueWithSign and leaves the
     * report; an automatic one only stores the result.
     */
    private fun getSignInfo(
        sessionId: String,
        isManual: Boolean,
    ) {
        val body =
            mapOf(
                "kidId" to Interfaces.userInfo.kidId.value,
                "sessionId" to sessionId,
            )
        RetrofitUtil.postBody<SignInfo>("api/app/v1/practise/query", body = body) { info ->
            signInfo = info.data
            if (isManual) continueWithSign()
        }
    }

    /**
     * The listeners are attached once. The prepared listener starts playback itself, so
     * playQuestionAudio only has to reset, set a source and call prepareAsync.
     */
    private fun initMediaPlayer() {
        if (categoryId != CategoryType.ENGLISH.value) return

        viewModelScope.launch {
            mediaPlayer = MediaPlayer()
            // Returning false tells MediaPlayer the error was not handled, which also triggers the
            // completion listener; both paths reset isPlaying.
            mediaPlayer?.setOnErrorListener { mp, what, extra ->
                isPlaying.value = false
                false
            }
            mediaPlayer?.setOnCompletionListener {
                isPlaying.value = false
            }
            mediaPlayer?.setOnPreparedListener {
                isPlaying.value = true
                it.start()
            }
        }
    }

    /**
     * 构建完整的答案文本
     */
    fun buildAnswerText(question: QuestionBean): AnnotatedString {
        val builder = AnnotatedString.Builder()
        var contentIndex = 0
        question.content?.split("|____|")?.forEach {
            // A blank user answer, or one missing from userAnswers, shows no crossed-out span;
            // only the right answer is shown, in red.
            if (contentIndex > 0) {
                val userAnswer = question.userAnswers?.getOrNull(contentIndex - 1) ?: ""
                val rightAnswer = question.answers?.getOrNull(contentIndex - 1) ?: ""

                // 判断是否需要显示正确答案
                if (userAnswer != rightAnswer && !userAnswer.isNullOrBlankText()) {
                    // 如果答错了，显示错误的答案
                    builder.withStyle(
                        SpanStyle(
                            color = wrongColor,
                            textDecoration = TextDecoration.Underline,
                        ),
                    ) {
                        append(userAnswer)
                    }
                    builder.append(" ")
                }
                builder.withStyle(
                    SpanStyle(
                        color =
                            if (userAnswer == rightAnswer) {
                                appTheme.correctColor
                            } else {
                                Color(0xFFF14848)
                            },
                    ),
                ) {
                    append(rightAnswer)
                }
            }
            builder.append(it)
            contentIndex++
        }
        return builder.toAnnotatedString()
    }

    /**
     * 构建报告摘要文本，第一个数字高亮显示
     */
    fun buildSummaryText(): AnnotatedString {
        val pattern = Pattern.compile("\\d+")
        val text =
            when (categoryId) {
                CategoryType.ENGLISH.value ->
                    getString2(
                        Res.R.string.cb,
                        questions.count { it.answerState().value == AnswerState.RIGHT },
                        time / 1000 / 60,
                        time / 1000 % 60,
                    )
                CategoryType.MATH.value ->
                    getString2(
                        Res.R.string.db,
                        questions.count { it.answerState().value == AnswerState.RIGHT },
                        time / 1000 / 60,
                        time / 1000 % 60,
                    )
                CategoryType.CHINESE.value ->
                    getString2(
                        Res.R.string.bb,
                        questions.count { it.answerState().value == AnswerState.RIGHT },
                        time / 1000 / 60,
                        time / 1000 % 60,
                    )
                else -> ""
            }
        if (text.isNotEmpty()) {
            val matcher = pattern.matcher(text)
            val builder = AnnotatedString.Builder()
            builder.append(text)
            if (matcher.find()) {
                builder.addStyle(
                    SpanStyle(
                        color = highlightColor,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                    matcher.start(),
                    matcher.end(),
                )
            }
            return builder.toAnnotatedString()
        }
        return AnnotatedString("")
    }

    // 提交结果处理
    fun submitResult(
        isManual: Boolean = true,
        skipManualConfirmation: Boolean = false,
    ) {
        // The confirmation is asked only for a manual submit of a Chinese session that has
        // dictation under manual grading with no word marked wrong. Calling again with
        // skipManualConfirmation true bypasses it.
        if (needManualDictationGrading && hasListenWrite() && isManual && !skipManualConfirmation && allSelectionsEmpty()) {
            showManualConfirm.value = true
            return
        }
        // Blocks a second post. The flag is cleared in continueSuccessfulSubmission, or by
        // SubmitResultCallback when the submit fails.
        if (submitting) return
        submitting = true
        // Reset so that a value left from a previous submit cannot steer routing for this one.
        hasMemoryTask.value = false
        manualSubmit.value = isManual
        viewModelScope.launch {
            val itemList = buildQuestionParams(questions)
            Logger.error("PracticeReportVM", "-------submit kidId: $kidId, sessionId: $sessionId, time: $time")
            // 计算答错的数量
            val wrongCount = questions.count { it.answerState().value != AnswerState.RIGHT }

            // 构建统计数据
            val metricList =
                if (isChineseOrEnglish()) {
                    // buildSubmitStatistics pairs questions with itemList by index, so itemList
                    // must keep the same order as questions.
                    buildSubmitStatistics(questions, itemList)
                } else {
                    buildStatistics(questions)
                }

            val body =
                buildMap {
                    put("itemList", itemList.toList())
                    put("kidId", kidId)
                    put("duration", time)
                    put("sessionId", sessionId)
                    put("wrongCount", wrongCount)
                    put("metricList", metricList)
                    if (isChineseOrEnglish()) {
                        // Only Chinese and English bodies carry this marker, matching the per-item
                        // statistics shape from buildSubmitStatistics; Math sends buildStatistics
                        // output without it.
                        put("metricsVersion", 2)
                    }
                }
            // Stored before the call is enqueued so the callback can read the exact body that was
            // sent.
            submitParams = body
            val tag = "api/app/v1/practise/submit"
            val call = RetrofitUtil.apiService.post(tag, body)
            // The call is kept in RetrofitUtil.callMap under the endpoint tag; a later submit
            // replaces the entry.
            RetrofitUtil.callMap[tag] = call
            // The callback receives this view model and isManual so it can continue the flow on
            // the right instance.
            call.enqueue(SubmitResultCallback(tag, true, false, this@PracticeReportViewModel, isManual))
        }
    }

    /**
     * Reads through the read-only Map view; a question with no entry yields an empty set, which
     * elsewhere counts as all right.
     */
    @Suppress("UNCHECKED_CAST")
    private fun selectedOptions(question: QuestionBean): Set<Int> =
        (selectedOptionsByKey as Map<String, Set<Int>>)[questionKey(question)]
            ?: emptySet()

    fun isOptionSelected(
        question: QuestionBean,
        index: Int,
    ): Boolean = selectedOptions(question).contains(index)

    /**
     * Works only under manual grading and only for dictation questions. It flips one word index:
     * add returns false when the index is already present, and then it is removed. Example: {}
     * toggling 2 gives {2} and WRONG; toggling 2 again gives {} and RIGHT. An immutable copy is
     * stored so the snapshot map sees a new value.
     */
    fun toggleOption(
        question: QuestionBean,
        index: Int,
    ) {
        if (!needManualDictationGrading) return
        if (question.ptype != QuestionType.CN_LISTEN_WRITE_131.value) return
        val key = questionKey(question)
        val selected = selectedOptions(question).toMutableSet()
        if (!selected.add(index)) selected.remove(index)
        selectedOptionsByKey[key] = selected.toSet()
        question.answerState().value = if (selected.isEmpty()) AnswerState.RIGHT else AnswerState.WRONG
    }

    /**
     * Also called from init, so every dictation question has a key even if the user never toggles
     * it.
     */
    private fun markDictationRight() {
        questions.filter { it.ptype == QuestionType.CN_LISTEN_WRITE_131.value }.forEach {
            selectedOptionsByKey[questionKey(it)] = emptySet()
            it.answerState().value = AnswerState.RIGHT
        }
    }

    /**
     * Also true when the map has no entries at all.
     */
    fun allSelectionsEmpty(): Boolean = selectedOptionsByKey.values.all { it.isEmpty() }

    /**
     * Questions sharing both pid and qid share one selection entry.
     */
    private fun questionKey(question: QuestionBean) = "${question.pid}::${question.qid}"

    /**
     * True only for Chinese sessions that contain at least one dictation question.
     */
    fun hasListenWrite(): Boolean = categoryId == CategoryType.CHINESE.value && questions.any { it.ptype == QuestionType.CN_LISTEN_WRITE_131.value }

    /** 提交成功后的处理：有记忆任务时跳转错题练习，否则获取签到信息。 */
    internal fun continueSuccessfulSubmission(
        result: ResultResp?,
        isManual: Boolean,
    ) {
        try {
            isDownloading.value = true
            // A null result counts as no memory task.
            hasMemoryTask.value = result?.hasMemoryTask == true
            // The submitted session leaves the unchecked cache before either branch.
            if (categoryId == CategoryType.CHINESE.value) SPParamsUtil.clearUncheckedQuestions(Interfaces.userInfo.kidId.value, planId)
            // Only a manual submit with a memory task opens the horizontal error-practice web
            // page. It returns before submitted is set, while the finally block still clears
            // submitting.
            if (hasMemoryTask.value && isManual) {
                ZNavigator.navigateWithArguments(
                    "local_webView_Page",
                    mapOf(
                        "webContentType" to LocalWebContentType.WebTypeErrorPractice,
                        "params" to LocalWebPageParams(sessionId, orientation = Orientation.Horizontal),
                    ),
                )
                return
            }
            // The launch does not block, so submitted is set right away while the gate is awaited
            // in its own coroutine.
            if (categoryId == CategoryType.CHINESE.value) {
                viewModelScope.launch {
                    completionGate.awaitOpen()
                }
            }
            submitted.value = true
            // Sign info is requested only without a memory task; an automatic submit with a memory
            // task marks submitted and fetches nothing.
            if (!hasMemoryTask.value) {
                getSignInfo(sessionId, isManual)
            }
        } finally {
            // The finally block resets the guard even if navigation or the cache clearing throws.
            submitting = false
        }
    }

    /** 以清空的听写题重新进入拍照页。 */
    fun retakeListenWrite() {
        // Dictation questions are copied with no written words and a fresh UNANSWERED state, so
        // the original objects keep their results. Other questions are passed as the same
        // instances. The same list goes both as "questions" and inside the new PracticeResultInfo,
        // and the background counters fall back to zero when there is no resultInfo.
        if (!hasListenWrite()) return
        val retakeQuestions =
            questions.map {
                if (it.ptype == QuestionType.CN_LISTEN_WRITE_131.value) {
                    it.copy(userAnswerWords = arrayListOf(), answerState = mutableStateOf(AnswerState.UNANSWERED))
                } else {
                    it
                }
            }
        ZNavigator.navigateWithArguments(
            "practice_photo_page",
            mapOf(
                "questions" to retakeQuestions,
                "resultInfo" to
                    PracticeResultInfo(
                        questions = retakeQuestions,
                        categoryId = categoryId,
                        time = time,
                        kidId = kidId,
                        sessionId = sessionId,
                        planId = planId,
                        backgroundTimes = resultInfo?.backgroundTimes ?: 0,
                        backgroundTime = resultInfo?.backgroundTime ?: 0L,
                    ),
                "isRetake" to true,
            ),
        )
    }

    /**
     * 构建 itemList 数据
     */
    private fun buildQuestionParams(questions: List<QuestionBean>): List<QuestionParam> {
        // Produces one QuestionParam per question, in the order of questions.
        val list = mutableListOf<QuestionParam>()
        questions.forEach {
            // A positive statistics duration wins, and timeUsed is used otherwise; the toInt
            // conversion below keeps only the low 32 bits of the Long.
            val itemDuration = it.statistics?.itemDuration?.takeIf { d -> d > 0 } ?: it.timeUsed
            // Chinese dictation under manual grading is 1 with no word selected, else 2. Automatic
            // dictation is 0 when there are no words or every word is UNANSWERED, 1 when RIGHT,
            // else 2. A null word list fails both emptiness checks and falls through to the
            // question state. Other Chinese types map RIGHT to 1, WRONG to 2 and anything else to
            // 0.
            val result =
                if (categoryId == CategoryType.CHINESE.value) {
                    // 中文科目：使用 AnswerState 字段
                    // 1-正确, 0-题目未作答, 2-错误
                    if (it.ptype == QuestionType.CN_LISTEN_WRITE_131.value) {
                        if (needManualDictationGrading) {
                            if (selectedOptions(it).isEmpty()) 1 else 2
                        } else {
                            when {
                                it.userAnswerWords?.isEmpty() == true -> 0
                                it.userAnswerWords?.all { wu -> wu.answerState().value == AnswerState.UNANSWERED } == true -> 0
                                it.answerState().value == AnswerState.RIGHT -> 1
                                else -> 2
                            }
                        }
                    } else {
                        when (it.answerState().value) {
                            AnswerState.RIGHT -> 1
                            AnswerState.WRONG -> 2
                            else -> 0
                        }
                    }
                } else {
                    // Outside Chinese, a question with no answer text reports 0 whatever its
                    // answer state.
                    if (hasUserAnswer(it)) {
                        if (it.answerState().value == AnswerState.RIGHT) 1 else 2
                    } else {
                        0
                    }
                }

            // 构建 answer 字符串
            val answerStr =
                if (categoryId == CategoryType.CHINESE.value) {
                    when (it.ptype) {
                        // Dictation sends the sorted, comma-joined indices of wrong words: the
                        // selected ones under manual grading, otherwise every word that is empty
                        // or not RIGHT. Example: words [right, wrong, empty] give "1,2", and a
                        // null list gives "".
                        QuestionType.CN_LISTEN_WRITE_131.value -> (
                            if (needManualDictationGrading) {
                                selectedOptions(it)
                            } else {
                                it.userAnswerWords?.mapIndexedNotNull { i, u ->
                                    if (!u.isEmpty() && u.answerState().value == AnswerState.RIGHT) null else i
                                }.orEmpty().toSet()
                            }
                        ).sorted().joinToString(",")
                        QuestionType.CN_POETRY_WRITE_122.value -> ""
                        else -> it.userAnswers?.firstOrNull() ?: ""
                    }
                } else {
                    getUserAnswerText(it)
                }

            // Gives one entry per written word, using an empty string when the word is empty, has
            // no picture or fails to encode, so indices line up with ocrChars and with the word
            // indices in kidAnswer.
            val wordImages : List<String> =
                if (categoryId == CategoryType.CHINESE.value) {
                    // encode picture items, one entry per written word
                    (it.userAnswerWords
                        ?.map { uw ->
                            uw.takeIf { !it.isEmpty() && it.picture != null}
                                ?.picture
                                ?.let { pic ->
                                    BitmapFileUtil.encodeToDataUrl(pic) ?: ""
                                } ?: ""
                        }
                    ) ?: emptyList()
                } else {
                    emptyList()
                }
            // Word text is sent only for words that have a picture and are not empty, using the
            // same positions as imgBase64.
            val wordsText : List<String> =
                if (categoryId == CategoryType.CHINESE.value) {
                    it.userAnswerWords
                        ?.map { uw ->
                            if (!uw.isEmpty() && uw.picture != null)
                                uw.content
                            else ""
                        }.orEmpty()
                } else {
                    emptyList()
                }

            // Only stroke-order types send indices; entries that do not parse as Int are dropped,
            // which shortens the list.
            val orderValues : List<Int>? =
                if (it.ptype in _sequencePtypes) {
                    it.userAnswers?.mapNotNull { it.toIntOrNull() }
                } else {
                    null
                }
            // The mark mode is set only for Chinese dictation: "hand" under manual grading, "ocr"
            // otherwise, and empty for every other item.
            val writeMode =
                if (categoryId == CategoryType.CHINESE.value && it.ptype == QuestionType.CN_LISTEN_WRITE_131.value) {
                    if (needManualDictationGrading) "hand" else "ocr"
                } else {
                    ""
                }
            list.add(
                QuestionParam(
                    pid = it.pid,
                    qid = it.qid,
                    status = result,
                    // status值定义: 1-正确, 0-题目未作答, 2-错误
                    kidAnswer = answerStr,
                    itemDuration = itemDuration.toInt(),
                    // attach humWrite data
                    imgBase64 = wordImages,
                    ocrChars = wordsText,
                    ptype = it.ptype,
                    questionIndex = it.questionIndex,
                    kidAnswers = it.userAnswers,
                    strokeIndex = orderValues,
                    markModel = writeMode,
                ),
            )
        }
        return list
    }

    /** 题型对应的上报 itemType */
    private fun resolveDisplayType(ptype: Int): Int =
        when {
            categoryId == CategoryType.CHINESE.value -> when (ptype) {
                QuestionType.CN_LISTEN_WRITE_131.value -> 1
                else -> 0
            }
            categoryId == CategoryType.ENGLISH.value -> when {
                ptype == QuestionType.ENG_SPELL_WITH_OPTIONS_308.value -> 1
                ptype == QuestionType.ENG_SPELL_KEYBOARD_WITH_COUNT_LIMIT_309.value -> 2
                ptype == QuestionType.ENG_SPELL_KEYBOARD_FREE_310.value -> 3
                ptype in engQuestionTypes -> 10
                else -> 0
            }
            else -> 0
        }

    /**
     * 构建挖空选择题和听说挖空答案
     * @param content 题目内容，包含 |____| 占位符
     * @param answers 正确答案列表
     * @return List<Part> 用于渲染文本和填空框
     */
    fun buildClozeParts(
        content: String,
        answers: List<String>,
    ): List<ClozeQuestion.Part> {
        // Segment i after the first follows blank i, so blank ids are 1-based and take
        // answers[i-1], or "" when answers is shorter. Example: "A|____|B|____|" with ["x"] gives
        // Text("A"), Blank("1","x"), Text("B"), Blank("2",""), Text(""). Content without the
        // marker gives a single Text part.
        val parts = content.split("|____|")
        return buildList {
            parts.forEachIndexed { index, text ->
                if (index == 0) {
                    // 第一段文本
                    add(ClozeQuestion.Part.Text(text))
                } else {
                    // index 1-N: 右侧显示填空
                    val id = (index).toString()
                    val answer = answers.getOrElse(index - 1) { "" }
                    add(
                        ClozeQuestion.Part.Blank(
                            id = id,
                            answer = answer,
                            minWidth = 50,
                        ),
                    )
                    add(ClozeQuestion.Part.Text(text))
                }
            }
        }
    }

    // ============================================
    // 辅助方法
    // ============================================

    /** 播放音频 */
    fun playQuestionAudio(question: QuestionBean) {
        // Works only for English sessions; nothing happens for other subjects.
        if (categoryId == CategoryType.ENGLISH.value) {
            try {
                currentAudioId.value = question.pid
                // reset returns a reused player to its idle state, which MediaPlayer requires
                // before a new data source can be set.
                mediaPlayer?.reset()
                // A downloaded question plays the local speech file for its speechKey; any other
                // question plays speechUrl.
                mediaPlayer?.setDataSource(
                    if (question.isQuestionDownloaded == true) {
                        getSpeechFilePath(question.speechKey ?: "")
                    } else {
                        question.speechUrl
                    },
                )
                mediaPlayer?.prepareAsync()
            } catch (error: Exception) {
                Logger.logException(error)
            }
        }
    }

    /** 获取用户答案文本 */
    fun getUserAnswerText(question: QuestionBean): String {
        // The first userAnswers entry wins if it is not blank; otherwise userAnswer is used, or ""
        // when both are missing.
        val strValue = question.userAnswers?.firstOrNull()?.takeIf { !it.isNullOrBlankText() }
        if (strValue != null) return strValue

        return question.userAnswer ?: ""
    }

    /**
     * 构建统计数据（非语文、英语科目使用）
     * 收集每个题目的 statistics，并将 itemStatus 更新为实际的答题结果
     */
    private fun buildStatistics(questions: List<QuestionBean>): List<StatisticsBean?> =
        questions.map { q ->
            val stats = q.statistics ?: return@map null
            // A null ptype is sent as 0.
            stats.ptype = q.ptype ?: 0
            // 同步实际作答时间到 statistics.itemDuration
            if (stats.itemDuration <= 0) {
                // timeUsed is used only when the stored duration is not positive.
                stats.itemDuration = q.timeUsed
            }
            // 更新 itemStatus 为实际的答题结果
            stats.itemStatus =
                if (categoryId == CategoryType.CHINESE.value) {
                    // 语文科目：使用 AnswerState
                    // 0-题目未作答, 1-正确, 2-错误或半对
                    when {
                        needManualDictationGrading && q.ptype == QuestionType.CN_LISTEN_WRITE_131.value ->
                            if (selectedOptions(q).isEmpty()) 1 else 2
                        q.userAnswerWords?.isEmpty() == true -> 0
                        q.userAnswerWords?.all { it.answerState().value == AnswerState.UNANSWERED } == true -> 0
                        q.answerState().value == AnswerState.RIGHT -> 1
                        else -> 2
                    }
                } else {
                    // A question with no answer text is 0; with an answer, RIGHT is 1 and every
                    // other state is 2.
                    if (hasUserAnswer(q) == true) {
                        when (q.answerState().value) {
                            AnswerState.RIGHT -> 1
                            else -> 2
                        }
                    } else {
                        0
                    }
                }
            stats
        }

    /**
     * Returns copies, so question.statistics is left unchanged. A question without statistics
     * starts from a default StatisticsBean, and status and duration come from the matching
     * itemList entry.
     */
    private fun buildSubmitStatistics(
        questions: List<QuestionBean>,
        itemList: List<QuestionParam>,
    ): List<StatisticsBean> =
        questions.mapIndexedNotNull { index, question ->
            val ptype = question.ptype ?: 0
            // Read cards are already removed in init; skipping here still keeps index pairing
            // correct, because mapIndexedNotNull uses the original indices.
            if (categoryId == CategoryType.ENGLISH.value && ptype == QuestionType.ENG_READ_CARD_301.value) {
                return@mapIndexedNotNull null
            }

            val param = itemList.getOrNull(index)
            val statistics =
                question.statistics
                    ?: StatisticsBean()

            statistics.copy(
                pid = question.pid,
                qid = question.qid,
                itemType = resolveDisplayType(ptype),
                itemDuration = param?.itemDuration?.toLong() ?: statistics.itemDuration,
                itemStatus = param?.status ?: 0,
                ptype = ptype,
                metrics = buildMetrics(ptype, statistics.metrics),
            )
        }

    /**
     * For Chinese, dictation keeps only expectDuration from existing Chinese metrics (0 when
     * missing or of another type), and every other type gets empty metrics. Otherwise any
     * non-English metrics object is replaced by a default English one.
     */
    private fun buildMetrics(
        ptype: Int,
        metrics: StatisticsMetrics?,
    ): StatisticsMetrics =
        if (categoryId == CategoryType.CHINESE.value) {
            val cn = metrics as? StatisticsCnMetrics
            val expect = cn?.expectDuration
            if (ptype == QuestionType.CN_LISTEN_WRITE_131.value) {
                StatisticsCnMetrics(expectDuration = expect ?: 0L)
            } else {
                StatisticsCnMetrics()
            }
        } else {
            val eng = metrics as? StatisticsEngMetrics ?: StatisticsEngMetrics()
            eng.copy(opSerials = eng.opSerials.take(255)) // 最多保留 255 个字符
        }

    fun isChineseOrEnglish() = categoryId == CategoryType.CHINESE.value || categoryId == CategoryType.ENGLISH.value

    fun openCompletionGate() {
        // Runs the continuation the gate is holding.
        completionGate.runPendingContinuation()
    }

    /** Called by SubmitResultCallback on code 6002: leaves the report for home. */
    fun refreshPractice() = ZNavigator.clearAndNavigate("home")

    /**
     * Clears the back stack to home first, then pushes the sign page on top only when todayFirst
     * is 1. A null signInfo just goes home.
     */
    fun continueWithSign() {
        ZNavigator.clearAndNavigate("home")
        if (signInfo?.todayFirst == 1) {
            ZNavigator.navigateWithArguments("practice_continue_sign_page", mapOf("signInfo" to signInfo))
        }
    }

    fun setGrammarItemsExpanded(
        isExpand: Boolean,
        key: String?,
    ) {
        // Grammar item rows carry their grammar point name as titleStr, so every item of the same
        // point opens or closes together; a null key matches items with no name.
        reportItems.forEach {
            if (it.itemType == ReportItemType.GRAMMAR_ITEM && it.titleStr == key) it.isShow?.value = isExpand
        }
    }

    private fun hasUserAnswer(question: QuestionBean): Boolean = getUserAnswerText(question).isNotEmpty()

    private fun loadFromResultInfo() {
        // Without resultInfo the constructor values are kept as given.
        val info = resultInfo ?: return
        this.questions = info.questions
        this.time = info.time
        this.categoryId = info.categoryId
        this.kidId = info.kidId
        this.sessionId = info.sessionId
        this.planId = info.planId
        // 恢复运行时的字段暂不还原（如 currentQuestion 等），保持初始化逻辑
    }

    /**
     * Appends SUMMARY, then a label row and a body row for each non-empty group in a fixed order:
     * stroke order, pinyin, poetry, dictation. SPACE comes last. Chinese questions of any other
     * ptype get no row.
     */
    fun buildChineseReport() {
        reportItems.add(ReportListItem(itemType = ReportItemType.SUMMARY))
        // 笔顺题型
        val sequenceQuestions = questions.filter { it.ptype in _sequencePtypes }
        if (sequenceQuestions.isNotEmpty()) {
            reportItems.add(
                ReportListItem(
                    itemType = ReportItemType.CN_LABEL,
                    titleStr = getString2(Res.R.string.sa),
                    questions = sequenceQuestions,
                    errCount = sequenceQuestions.count { it.answerState().value != AnswerState.RIGHT },
                    totalCount = sequenceQuestions.size,
                ),
            )
            reportItems.add(
                ReportListItem(
                    itemType = ReportItemType.CN_BASE,
                    questions = sequenceQuestions,
                    errCount = sequenceQuestions.count { it.answerState().value != AnswerState.RIGHT },
                    totalCount = sequenceQuestions.size,
                ),
            )
        }
        // 拼音题型
        val connectQuestions = questions.filter { it.ptype in _pinyinPtypes }
        if (connectQuestions.isNotEmpty()) {
            reportItems.add(
                ReportListItem(
                    itemType = ReportItemType.CN_LABEL,
                    titleStr = getString2(Res.R.string.ta),
                    questions = connectQuestions,
                    errCount = connectQuestions.count { it.answerState().value != AnswerState.RIGHT },
                    totalCount = connectQuestions.size,
                ),
            )
            reportItems.add(
                ReportListItem(
                    itemType = ReportItemType.CN_PINYIN,
                    questions = connectQuestions,
                    errCount = connectQuestions.count { it.answerState().value != AnswerState.RIGHT },
                    totalCount = connectQuestions.size,
                ),
            )
        }
        // 古诗报告
        val poetryQuestions = questions.filter { it.ptype in _poetryPtypes }
        if (poetryQuestions.isNotEmpty()) {
            reportItems.add(
                ReportListItem(
                    itemType = ReportItemType.CN_LABEL,
                    titleStr = getString2(Res.R.string.ua),
                    questions = poetryQuestions,
                    errCount = poetryQuestions.count { it.answerState().value != AnswerState.RIGHT },
                    totalCount = poetryQuestions.size,
                ),
            )
            reportItems.add(
                ReportListItem(
                    itemType = ReportItemType.CN_POETRY,
                    questions = poetryQuestions,
                    errCount = poetryQuestions.count { it.answerState().value != AnswerState.RIGHT },
                    totalCount = poetryQuestions.size,
                ),
            )
        }
        // 听写详情
        val listenWriteQuestions = questions.filter { it.ptype in _listenWritePtypes }
        if (listenWriteQuestions.isNotEmpty()) {
            reportItems.add(
                ReportListItem(
                    itemType = ReportItemType.CN_LABEL,
                    titleStr = getString2(if (needManualDictationGrading) Res.R.string.za else Res.R.string.va),
                    questions = listenWriteQuestions,
                    errCount = listenWriteQuestions.count { it.answerState().value != AnswerState.RIGHT },
                    totalCount = listenWriteQuestions.size,
                ),
            )
            reportItems.add(
                ReportListItem(
                    itemType = ReportItemType.CN_WRITE,
                    questions = listenWriteQuestions,
                    errCount = listenWriteQuestions.count { it.answerState().value != AnswerState.RIGHT },
                    totalCount = listenWriteQuestions.size,
                ),
            )
        }

        reportItems.add(ReportListItem(itemType = ReportItemType.SPACE))
    }

    /**
     * Appends SUMMARY, then translation and spelling blocks when they are present, then grammar
     * questions of ptype 311, and SPACE at the end.
     */
    fun buildEnglishReport() {
        reportItems.add(ReportListItem(itemType = ReportItemType.SUMMARY))
        val central = questions.filter { it.ptype in translatePtypes }
        if (central.isNotEmpty()) {
            reportItems.add(ReportListItem(itemType = ReportItemType.TRANSLATE, questions = central, errCount = central.count { it.answerState().value != AnswerState.RIGHT }, totalCount = central.size))
        }
        questions.filter { it.ptype in spellingPtypes }.takeIf { it.isNotEmpty() }?.let { spellingQuestions ->
            reportItems.add(ReportListItem(itemType = ReportItemType.SPELLING, questions = spellingQuestions, errCount = spellingQuestions.count { it.answerState().value != AnswerState.RIGHT }, totalCount = spellingQuestions.size))
        }

        val _grammarList = questions.filter { it.ptype == 311 }

        // 添加语法知识点
        if (_grammarList.isNotEmpty()) {
            reportItems.add(
                ReportListItem(
                    itemType = ReportItemType.GRAMMAR_LABEL,
                    errCount = _grammarList.count { it.answerState().value != AnswerState.RIGHT },
                    totalCount = _grammarList.size,
                ),
            )

            // 按 grammarPointId 分组
            val groupedByGrammarPoint = _grammarList.groupBy { it.grammarPointId }

            // groupBy keeps the order in which each grammarPointId first appears, so headers
            // follow the question order.
            groupedByGrammarPoint.forEach { (_, questionInGrammarPoint) ->
                // 添加子项头部并带上汇总信息 添加统计信息
                val wrongCount = questionInGrammarPoint.count { it.answerState().value != AnswerState.RIGHT }
                // This is the size of the group and is passed as totalCount.
                val correctCount = questionInGrammarPoint.size
                val headerName = questionInGrammarPoint.firstOrNull()?.grammarPointName

                // The header takes the name of the group's first question.
                reportItems.add(
                    ReportListItem(
                        itemType = ReportItemType.GRAMMAR_HEADER,
                        titleStr = headerName,
                        errCount = wrongCount,
                        totalCount = correctCount,
                    ),
                )

                // 添加本节点下的所有问题
                questionInGrammarPoint.forEach { question ->
                    reportItems.add(
                        ReportListItem(
                            itemType = ReportItemType.GRAMMAR_ITEM,
                            question = question,
                            titleStr = question.grammarPointName,
                            isShow = mutableStateOf(false),
                        ),
                    )
                }

                // 添加子项底部（线）
                reportItems.add(ReportListItem(itemType = ReportItemType.GRAMMAR_FOOTER))
            }
        }
        reportItems.add(ReportListItem(itemType = ReportItemType.SPACE))
    }

    /**
     * Adds one row per question with its position in questions, between SUMMARY and SPACE.
     */
    fun buildMathReport() {
        reportItems.add(ReportListItem(itemType = ReportItemType.SUMMARY))
        questions.forEachIndexed { index, q ->
            reportItems.add(ReportListItem(itemType = ReportItemType.MATH_ITEM, question = q, index = index))
        }
        reportItems.add(ReportListItem(itemType = ReportItemType.SPACE))
    }

    override fun onCleared() {
        super.onCleared()
        try {
            // A failure while releasing the player is only logged, so clearing the view model goes
            // on.
            mediaPlayer?.release()
        } catch (error: Exception) {
            Logger.logException(error)
        }
    }
}
