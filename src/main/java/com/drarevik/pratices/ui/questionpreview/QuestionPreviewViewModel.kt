/*
 * Backs a practice preview screen: it holds a session's questions, deduplicates and reorders them
 * for display, summarises their counts, and decides when the practice may start. Questions come
 * from the constructor, from the practice provider's cache for the session, or from a refetch in
 * fetchQuestions, which also replaces sessionId, questionPreview, flashcardMode and sourceParams.
 * A non-math start waits until this session's cache leaves CACHING. It then asks the server for
 * question audio through requestSpeechStatus, and either raises speechEmpty or passes the
 * questions to savePractice after popping the screen. English sessions also get a MediaPlayer for
 * question audio and a config description loaded by loadEngSettingInfo, and Compose state fields
 * carry the loading, empty and retry flags to the UI.
 */
package com.drarevik.pratices.ui.questionpreview

import Res.R
import android.media.MediaPlayer
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.drarevik.pratices.selectPracticeQuestions
import com.tortetra.base.getSpeechFilePath
import com.tortetra.base.isCacheFileValid
import com.tortetra.base.model.CategoryType
import com.tortetra.base.util.PracticeQuestionManager
import com.tortetra.base.util.SPParamsUtil
import com.tortetra.base.views.CustomSeekBarPoint
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.CacheState
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.PracticeType
import com.tortetra.common.projectbase.model.PreviewChapterBean
import com.tortetra.common.projectbase.model.PreviewResData
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.projectbase.model.QuestionType
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * sessionId, questionPreview, flashcardMode and sourceParams are mutable because a successful
 * fetchQuestions swaps in the values of a new session; initialQuestions is read only once, by
 * init.
 */
class QuestionPreviewViewModel(
    val kidId: String,
    var sessionId: String,

    val categoryId: Int,
    val title: String,
    private val planId: String?,

    var questionPreview: PreviewResData? = null,
    var flashcardMode: Int = 1,

    initialQuestions: List<QuestionBean> = emptyList(),

    private var sourceParams:PracticeParams,
) : ViewModel() {

    /**
     * Read from sourceParams on every access, so after fetchQuestions replaces the params it
     * reflects the new ones; every plan-practice check in this class goes through it.
     */
    val practiceType: PracticeType
        get() = sourceParams.practiceType

    /**
     * The deduplicated list shown to the user, which reorderSingleCharAnswers rearranges in place;
     * allQuestions keeps the raw list used for counts, chapter lookups, speech requests and
     * starting the practice.
     */
    val previewQuestions = mutableStateListOf<QuestionBean>()

    val allQuestions = mutableListOf<QuestionBean>()
    /**
     * Set to the deduplicated size each time setQuestions runs.
     */
    val visibleCount = mutableIntStateOf(0)

    val emptyState = mutableStateOf(false)
    /**
     * Shared busy flag: fetchQuestions returns early while it is true, and startWhenReady and
     * startPracticeImmediately raise it while they wait on the cache or the network.
     */
    val loading = mutableStateOf(false)
    /**
     * Changed only by loadEngSettingInfo, and only when a reply carries setting data.
     */
    val configDescription = mutableStateOf("")
    /**
     * showRetry only ever turns this on; nothing in this class turns it back off.
     */
    val retryVisible = mutableStateOf(false)

    /**
     * autoPlay and startIndex are read from preferences once, at construction; startIndex is 0 in
     * automatic mode, matching the initial value of answerTimeState.
     */
    var autoPlay = SPParamsUtil.isChineseAutomatic()
    val seekBarPoints = mutableStateListOf<CustomSeekBarPoint>()
    var startIndex = if (autoPlay)0 else SPParamsUtil.getChineseAnswerTime()
    val speechEmpty = mutableStateOf(false)

    /**
     * Deferred start built by startWhenReady. observeCacheState runs it once caching ends, and the
     * action clears the field itself, so it runs at most once whichever side invokes it.
     */
    var pendingAction: (() -> Unit)? = null
    /**
     * True while a startWhenReady or startPracticeImmediately sequence is in progress. Both return
     * at once while it is set, and observeCacheState fires pendingAction only while it holds.
     */
    var started = false
    /**
     * Last known cache state for this session. It is read from the provider in init and again
     * after a successful refetch, then kept current by observeCacheState.
     */
    var cacheState = CacheState.IDLE

    var mediaPlayer: MediaPlayer? = null

    /**
     * readingTypes and writingTypes share no type, so the remaining count in getQuestionCountText
     * cannot go negative.
     */
    val readingTypes = listOf(306, 307, 308, 309, 310)
    val writingTypes = listOf(302, 303, 304, 305, 313)

    val speakingTypes = listOf(302, 303, 313)

    val pronunciationTypes = listOf(304, 305)

    // 传给章节构建和题目查找的题型
    val chapterTypes = listOf(311, 312, 313)

    /** Answer time chosen on the seek bar: 0 for automatic, otherwise seconds. */
    private val answerTimeState = mutableIntStateOf(
        if (SPParamsUtil.isChineseAutomatic()) 0 else SPParamsUtil.getChineseAnswerTime()
    )

    fun getAnswerTime(): Int = answerTimeState.intValue

    fun setAnswerTime(value: Int) {
        answerTimeState.intValue = value
    }

    /**
     * cacheState is read before observeCacheState starts collecting, so startWhenReady has a value
     * to test even before the flow's first emission.
     */
    init {
        val initialList = initialQuestions.ifEmpty {
            Interfaces.practiceProvider.getQuestions(sessionId).orEmpty()
        }
        setQuestions(initialList)
        emptyState.value = initialList.isEmpty()
        // The five points map slider positions to answer seconds: 0 at the left end, the automatic
        // setting as in answerTimeState, then 8, 10, 12 and 15 at each quarter. The first label
        // comes from its own string; the others format their seconds value into a shared string.
        seekBarPoints.add(CustomSeekBarPoint(0f, 0, R.string.c9.getString2()))
        seekBarPoints.add(CustomSeekBarPoint(0.25f, 8, R.string.vb.getString2(8)))
        seekBarPoints.add(
            CustomSeekBarPoint(
                0.5f,
                10,
                R.string.vb.getString2(10)
            )
        )
        seekBarPoints.add(
            CustomSeekBarPoint(
                0.75f,
                12,
                R.string.vb.getString2(12)
            )
        )
        seekBarPoints.add(CustomSeekBarPoint(1f, 15, R.string.vb.getString2(15)))
        // Returns at once for anything but English, so mediaPlayer stays null in other categories.
        initMediaPlayer()
        cacheState = Interfaces.practiceProvider.getSessionCache(sessionId)
        observeCacheState()
    }

    override fun onCleared() {
        // The player exists only for English sessions, hence the safe call; clearing the field
        // keeps later playQuestionSpeech calls from touching a released player.
        mediaPlayer?.release()
        mediaPlayer = null
        super.onCleared()
    }

    /**
     * 缓存状态变更时记录状态，缓存结束后执行等待中的操作
     * */
    fun observeCacheState() {
        // The collector runs in viewModelScope, so it stops when the ViewModel is cleared.
        // Emissions are skipped while the provider's current session is a different one, which
        // keeps another session's state out of cacheState.
        viewModelScope.launch {
            Interfaces.practiceProvider.cacheState().collect { state ->
                if (Interfaces.practiceProvider.sessionId().value != sessionId) return@collect
                cacheState = state
                // Fires only when a start is waiting and caching has ended in any way. On ERROR or
                // CANCELLED a short toast appears first, but the action still runs. pendingAction
                // is cleared before the call so a later emission cannot repeat it.
                if (started && pendingAction != null && state != CacheState.CACHING) {
                    if (state == CacheState.ERROR || state == CacheState.CANCELLED) {
                        R.string.s3.getString2().showShortAppText()
                    }
                    val action = pendingAction
                    pendingAction = null
                    action?.invoke()
                }
            }
        }
    }

    fun showRetry() {
        if (!retryVisible.value) retryVisible.value = true
    }

    /**
     * Replaces both lists wholesale, which also discards any order that reorderSingleCharAnswers
     * had applied to previewQuestions.
     */
    fun setQuestions(questions: List<QuestionBean>) {
        allQuestions.clear()
        allQuestions.addAll(questions)
        previewQuestions.clear()
        previewQuestions.addAll(dedupeQuestions(questions))
        visibleCount.intValue = previewQuestions.size
    }


    /**
     * Counts come from allQuestions, so duplicates that dedupeQuestions dropped from the preview
     * are still counted, and English read-card type 301 is excluded. For example, 10 questions
     * with two of type 301, three of 306 and one of 302 give 3 reading, 1 writing and 4 select.
     */
    fun getQuestionCountText(): String {
        val filteredList = allQuestions.filter {
            !(it.ptype == QuestionType.ENG_READ_CARD_301.value)
        }
        // takeIf with the ?: 0 fallback yields the same 0 that count would return on an empty
        // list.
        val readTypeCount = filteredList.takeIf { it.isNotEmpty() }?.count {
            readingTypes.contains(it.ptype)
        } ?: 0
        val writeTypeCount = filteredList.takeIf { it.isNotEmpty() }?.count {
            it.ptype in writingTypes
        } ?: 0
        // Anything that is neither a reading type nor a writing type counts as select.
        val selectTypeCount = filteredList.size - readTypeCount - writeTypeCount
        val text = StringBuilder()

        // Each non-zero count adds one formatted piece, separated by single spaces; the result is
        // an empty string when all three counts are zero.
        if (readTypeCount > 0) {
            text.append(
                R.string.p9.getString2(
                    readTypeCount,
                )
            )
        }

        if (writeTypeCount > 0) {
            if (text.isNotEmpty()) {
                text.append(" ")
            }
            text.append(
                R.string.r9.getString2(
                    writeTypeCount,
                )
            )
        }
        if (selectTypeCount > 0) {
            if (text.isNotEmpty()) {
                text.append(" ")
            }
            text.append(
                R.string.o9.getString2(
                    selectTypeCount,
                )
            )
        }
        return text.toString()
    }

    /**
     * Chapters come from questionPreview.first, narrowed against the raw question list with the
     * category, chapterTypes and the plan-practice flag; without a preview, null is passed on.
     */
    fun getPreviewChapters(): List<PreviewChapterBean> {
        return filterChaptersByQuestions(
            questionPreview?.first,
            allQuestions,
            categoryId,
            chapterTypes,
            practiceType.isPlanPractice()
        )
    }

    /**
     * Looks the pid up in allQuestions with the same category, chapter types and plan flag used
     * for chapters.
     */
    fun findQuestion(pid: String): QuestionBean? {
        return findQuestionForPid(allQuestions, categoryId, pid, chapterTypes, practiceType.isPlanPractice())
    }

    fun containsQuestions(pidList: List<String>?): Boolean {
        return hasMatchingQuestion(allQuestions, categoryId, pidList, chapterTypes, practiceType.isPlanPractice())
    }

    /**
     * False without a preview. Math additionally needs at least one knowledge group; any other
     * category only needs a preview.
     */
    fun hasPreviewData(): Boolean {
        val preview = questionPreview ?: return false
        if (categoryId == CategoryType.MATH.value) {
            return !preview.knowledgeGroups.isNullOrEmpty()
        }
        return true
    }

    /**
     * Returns false when no question lacks audio, without any request, and true when the status
     * request fails. Otherwise it writes the returned URLs onto the questions, starts their
     * download and reports whether any still lack audio. startWhenReady treats true as speech
     * being unavailable.
     */
    suspend fun checkSpeechStatus(): Boolean {
        val list = getQuestionsWithSpeech()
        if (list.isEmpty()) return false
        val statusList = requestSpeechStatus(
            endpoint = "api/app/v1/practise/audio/status",
            questions = list,
        ) ?: return true
        applySpeechStatus(statusList)
        uploadPendingSpeech(statusList)
        return getQuestionsWithSpeech().isNotEmpty()
    }

    /**
     * Reverse sense of checkSpeechStatus: true when nothing lacks audio, either before or after
     * the request, and false when the request fails.
     */
    suspend fun fetchPendingAudio(): Boolean {
        val list = getQuestionsWithSpeech()
        if (list.isEmpty()) return true
        val statusList = requestSpeechStatus(
            endpoint = "api/app/v1/practise/audio/get",
            questions = list,
        ) ?: return false
        applySpeechStatus(statusList)
        uploadPendingSpeech(statusList)
        return getQuestionsWithSpeech().isEmpty()
    }

    /**
     * Downloads only practice questions whose key appears in the reply and whose speechUrl is now
     * set, whether applySpeechStatus just filled it or it was already there; with no match, the
     * provider is not called.
     */
    suspend fun uploadPendingSpeech(statusList: List<SpeechStatusBean>) {
        val keys = statusList.mapNotNull { it.speechKey?.takeIf(String::isNotBlank) }.toSet()
        val questions = getPracticeQuestions().filter {
            it.speechKey in keys && !it.speechUrl.isNullOrBlank()
        }
        if (questions.isNotEmpty()) {
            Interfaces.practiceProvider.downloadSpeech(sessionId, categoryId, questions)
        }
    }

    @Suppress("DEPRECATION")
    suspend fun requestSpeechStatus(
        endpoint: String,
        questions: List<QuestionBean>,
    ): List<SpeechStatusBean>? {
        // Empty input returns an empty list with no network call; callers then see no statuses to
        // apply.
        if (questions.isEmpty()) return emptyList()
        // Bridges the Retrofit callback into a suspend call. Every branch below checks isActive
        // before resuming, so the continuation resumes at most once and never after cancellation.
        // Each branch resumes with the built response's data only when that response reports
        // success. Callers treat a null result as a failed request.
        return suspendCancellableCoroutine { continuation ->
            val apiTag = "practice-speech-${System.nanoTime()}"
            RetrofitUtil.api().postBody(
                endpoint,
                mapOf("idList" to questions.map { it.pid }.distinct())
            ).also {
                RetrofitUtil.callMap()[apiTag] = it
            }.enqueue(object : Callback<ResponseBody> {
                // Transport failure: the tag is removed and a Failure response with a
                // network-module message is built.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    if (RetrofitUtil.callMap() != null) RetrofitUtil.callMap().remove(apiTag)
                    val netWorkResponse = NetWorkResponse<List<SpeechStatusBean>>(
                        code = "-1000",
                        msg = com.tortetra.network.R.string.a.getString2(),
                        status = NetWorkStatus.Failure,
                    )
                    if (!continuation.isActive) return
                    continuation.resume(
                        if (netWorkResponse.isSuccess) netWorkResponse.data else null
                    )
                }

                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>,
                ) {
                    if (RetrofitUtil.callMap() != null) RetrofitUtil.callMap().remove(apiTag)
                    // HTTP error status: the response code and message go into a Failure response.
                    if (!response.isSuccessful) {
                        val netWorkResponse = NetWorkResponse<List<SpeechStatusBean>>(
                            code = response.code().toString(),
                            msg = response.message() ?: "",
                            status = NetWorkStatus.Failure,
                        )
                        if (!continuation.isActive) return
                        continuation.resume(
                            if (netWorkResponse.isSuccess) netWorkResponse.data else null
                        )
                        return
                    }
                    // A successful status with no body is handled like a transport failure.
                    val body = response.body() ?: run {
                        val netWorkResponse = NetWorkResponse<List<SpeechStatusBean>>(
                            code = "-1000",
                            msg = com.tortetra.network.R.string.a.getString2(),
                            status = NetWorkStatus.Failure,
                        )
                        if (!continuation.isActive) return
                        continuation.resume(
                            if (netWorkResponse.isSuccess) netWorkResponse.data else null
                        )
                        return
                    }
                    var msg = ""
                    var code = ""
                    try {
                        // The body can be read only once. The first parse uses the raw
                        // NetWorkResponse class, so data comes back as a generic JSON tree that is
                        // converted to the typed list further down.
                        val jsonStr = body.string()
                        val responseTag = apiTag
                        val clearLoginOnError = true
                        val keepOriginalData = false
                        val gson = Gson()
                        val response: NetWorkResponse<*> = gson.fromJson(
                            jsonStr, NetWorkResponse::class.java
                        )
                        // The server date is stored before any code check, so error replies update
                        // it too.
                        ServerDateStore.setServerDate(response.serverDate)
                        Logger.error("-----", "---tag:::${responseTag}---code::::${response.code}")
                        when {
                            // Code 1001 clears the login state and resumes with null, because data
                            // is null.
                            response.code == "1001" -> {
                                if (clearLoginOnError) Interfaces.userProvider.clearLoginState()
                                val netWorkResponse = NetWorkResponse<List<SpeechStatusBean>>(
                                    code = response.code,
                                    msg = response.msg ?: "",
                                    data = null,
                                    status = NetWorkStatus.Failure,
                                    serverDate = response.serverDate,
                                )
                                if (!continuation.isActive) return
                                continuation.resume(
                                    if (netWorkResponse.isSuccess) netWorkResponse.data else null
                                )
                                return
                            }

                            (response.code == "103" || response.code == "105") &&
                                    responseTag != "api/app/v1/user/signIn" -> {
                                // For 103 or 105 the coroutine resumes with null before the login
                                // state is cleared. responseTag always starts with
                                // practice-speech-, so it never equals the sign-in path and these
                                // codes always take this branch.
                                val netWorkResponse = NetWorkResponse<List<SpeechStatusBean>>(
                                    code = response.code,
                                    msg = response.msg ?: "",
                                    data = null,
                                    status = NetWorkStatus.Failure,
                                    serverDate = response.serverDate,
                                )
                                if (continuation.isActive) {
                                    continuation.resume(
                                        if (netWorkResponse.isSuccess) netWorkResponse.data else null
                                    )
                                }
                                if (clearLoginOnError) Interfaces.userProvider.clearLoginState()
                                return
                            }

                            response.code == "2007" -> {
                                // Code 2007 asks the user provider to show its login prompt, then
                                // resumes with null.
                                Interfaces.userProvider.showLoginRequired()
                                val netWorkResponse = NetWorkResponse<List<SpeechStatusBean>>(
                                    code = "2007",
                                    msg = response.msg ?: "",
                                    data = null,
                                    status = NetWorkStatus.Failure,
                                    serverDate = response.serverDate,
                                )
                                if (!continuation.isActive) return
                                continuation.resume(
                                    if (netWorkResponse.isSuccess) netWorkResponse.data else null
                                )
                                return
                            }

                            // A badge extra replaces the shared medal list and refreshes it. There
                            // is no return here, so execution continues into the data handling
                            // below.
                            response.extra != null && response.extra.type == "badge" -> {
                                if (!response.extra.data.isNullOrEmpty()) {
                                    Interfaces.userProvider.medals.clear()
                                    Interfaces.userProvider.medals.addAll(response.extra.data!!)
                                    Interfaces.userProvider.refreshMedals()
                                }
                            }
                        }
                        // msg and code are recorded only here, so the catch block can report them
                        // if the typed conversion fails. The data is serialised back to JSON and
                        // parsed with a TypeToken to obtain List<SpeechStatusBean>.
                        if (response.data != null) {
                            msg = response.msg
                            code = response.code
                            val type = object : TypeToken<List<SpeechStatusBean>>() {}.type
                            val speechStatuses = gson.fromJson<List<SpeechStatusBean>>(
                                gson.toJson(response.data), type
                            )!!
                            // keepOriginalData is false in this method, so the else branch builds
                            // the response and the raw-JSON extraction is skipped.
                            val netWorkResponse = if (keepOriginalData) {
                                val jsonObject =
                                    JsonParser.parseString(jsonStr).asJsonObject
                                        .get("data")
                                var jsonElement = ""
                                if (jsonObject.isJsonObject) {
                                    jsonElement =
                                        Gson().toJson(jsonObject.asJsonObject)
                                } else if (jsonObject.isJsonArray) {
                                    jsonElement =
                                        Gson().toJson(jsonObject.asJsonArray)
                                } else if (jsonObject.isJsonPrimitive) {
                                    jsonElement = jsonObject.asString
                                } else if (jsonObject.isJsonNull) {
                                    jsonElement = ""
                                }
                                NetWorkResponse<List<SpeechStatusBean>>(
                                    code = response.code ?: "-1000",
                                    msg = response.msg ?: "",
                                    data = speechStatuses,
                                    stringData = jsonElement,
                                    status = NetWorkStatus.Success,
                                    serverDate = response.serverDate,
                                )
                            } else {
                                NetWorkResponse<List<SpeechStatusBean>>(
                                    code = response.code ?: "-1000",
                                    msg = response.msg ?: "",
                                    data = speechStatuses,
                                    status = NetWorkStatus.Success,
                                    serverDate = response.serverDate,
                                )
                            }
                            if (!continuation.isActive) return
                            continuation.resume(
                                if (netWorkResponse.isSuccess) netWorkResponse.data else null
                            )
                            return
                        }
                        // A reply without data resumes with null, because data is null here.
                        val netWorkResponse = NetWorkResponse<List<SpeechStatusBean>>(
                            code = response.code ?: "-1000",
                            msg = response.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Success,
                            serverDate = response.serverDate,
                        )
                        if (!continuation.isActive) return
                        continuation.resume(
                            if (netWorkResponse.isSuccess) netWorkResponse.data else null
                        )
                    } catch (e: Exception) {
                        // Any parsing or conversion exception ends up here. code and msg are
                        // non-empty only if the data branch was reached; otherwise -1001 and a
                        // network-module message are used.
                        Logger.error(
                            "RetrofitUtil",
                            e.message ?: ""
                        )
                        val netWorkResponse = NetWorkResponse<List<SpeechStatusBean>>(
                            code = code.ifEmpty { "-1001" },
                            msg = msg.ifEmpty { com.tortetra.network.R.string.a.getString2() },
                            status = NetWorkStatus.Failure,
                        )
                        if (!continuation.isActive) return
                        continuation.resume(
                            if (netWorkResponse.isSuccess) netWorkResponse.data else null
                        )
                    }
                }
            })
            // Cancelling the waiting coroutine also cancels the in-flight call registered under
            // apiTag.
            continuation.invokeOnCancellation { RetrofitUtil.cancel(apiTag) }
        }
    }

    /**
     * Statuses missing either a URL or a key are skipped, which leaves their questions counted as
     * lacking audio. For the rest, both values are written onto every practice question that
     * filterQuestionsBySpeech matches to that status.
     */
    fun applySpeechStatus(statusList: List<SpeechStatusBean>) {
        val questions = getPracticeQuestions()
        statusList.forEach { status ->
            val url = status.speechUrl?.takeIf(String::isNotBlank) ?: return@forEach
            val key = status.speechKey?.takeIf(String::isNotBlank) ?: return@forEach
            filterQuestionsBySpeech(questions, status).forEach {
                it.speechUrl = url
                it.speechKey = key
            }
        }
    }

    /**
     * Keeps the practice questions whose speechUrl passes isNullOrBlankText; checkSpeechStatus and
     * fetchPendingAudio treat these as the questions still lacking audio.
     */
    fun getQuestionsWithSpeech(): List<QuestionBean> {
        return getPracticeQuestions().filter { it.speechUrl.isNullOrBlankText() }
    }

    /**
     * Recomputed on each call from allQuestions and questionPreview, so it follows a refetch
     * without any caching here.
     */
    fun getPracticeQuestions(): List<QuestionBean> {
        return allQuestions.selectPracticeQuestions(categoryId, questionPreview)
    }

    /**
     * True when index ends a run of consecutive single-character answers of odd length. It is
     * false for an empty list, for a non-Chinese category, at the last index, or when the next
     * answer is also a single character. The count starts at 1 for the item at index itself;
     * reorderSingleCharAnswers asks only about single-character items. Because index+1 is known
     * not to be single, the forward loop stops at once. Example: with answers a, b, c, xy, index 2
     * gives a run of 3, which is odd, so the result is true.
     */
    fun isUnpairedSingleChar(index: Int): Boolean {
        if (previewQuestions.isEmpty() || categoryId != CategoryType.CHINESE.value || index == previewQuestions.lastIndex) return false
        if (previewQuestions[index + 1].answer.isSingleChar()) return false

        var singleCount = 1
        var pos = index - 1
        while (pos > -1 && previewQuestions[pos].answer.isSingleChar()) {
            singleCount++
            pos--
        }
        for (i in (index + 1) until previewQuestions.size) {
            if (previewQuestions[i].answer.isSingleChar()) singleCount++ else break
        }
        return singleCount % 2 > 0
    }

    /**
     * Returns the first index after the given one whose answer is a single character, or -1. The
     * parameter shadows the startIndex property.
     */
    fun findNextSingleCharIndex(startIndex: Int): Int {
        for (i in startIndex + 1 until previewQuestions.size) {
            if (previewQuestions[i].answer.isSingleChar()) return i
        }
        return -1
    }

    /**
     * Null gives false. length counts UTF-16 units, so a character outside the Basic Multilingual
     * Plane has length 2 and does not count as single.
     */
    private fun String?.isSingleChar():Boolean = this?.length == 1

    /**
     * Makes every run of single-character answers even in length. Each pass finds the first odd
     * run in a snapshot and either pulls the next single-character item up to follow it, or moves
     * the item to the end if none follows. It then recurses on a fresh snapshot and breaks,
     * because the indices have shifted. Example: a, b, c, xy, d becomes a, b, c, d, xy; the next
     * pass finds the run of 4 even and stops.
     */
    fun reorderSingleCharAnswers() {
        if (previewQuestions.isEmpty() || categoryId != CategoryType.CHINESE.value) return
        val snapshot = previewQuestions.toList()
        for (index in snapshot.indices) {
            if (!snapshot[index].answer.isSingleChar()) continue
            if (!isUnpairedSingleChar(index)) continue
            val matchIndex = findNextSingleCharIndex(index)
            if (matchIndex != -1) {
                val item = previewQuestions.removeAt(matchIndex)
                previewQuestions.add(index + 1, item)
            } else {
                val item = previewQuestions.removeAt(index)
                previewQuestions.add(item)
            }
            reorderSingleCharAnswers()
            break
        }
    }

    /**
     * Math starts at once: no speech check, no started flag and no wait on the cache. For other
     * categories, started blocks repeat taps until the action finishes. While caching is in
     * progress only loading is raised, and observeCacheState runs the stored action later;
     * otherwise the action runs immediately.
     */
    fun startWhenReady(needBackUp:Boolean) {
        if (started) return
        if (categoryId == CategoryType.MATH.value) {
            startPractice(needBackUp)
            return
        }
        started = true
        val action: () -> Unit = {
            pendingAction = null
            viewModelScope.launch {
                // loading and started are reset before the outcome is handled, so after
                // speechEmpty is raised the user can start again, for example through
                // startPracticeImmediately.
                loading.value = true
                val isEmpty = checkSpeechStatus()
                loading.value = false
                started = false
                if (isEmpty) {
                    speechEmpty.value = true
                } else {
                    startPractice(needBackUp)
                }
            }
        }
        pendingAction = action
        if (cacheState == CacheState.CACHING) {
            loading.value = true
        } else {
            action()
        }
    }

    /**
     * For Chinese, one item is kept per pid. groupBy keeps pids in first-seen order, and the fold
     * keeps the earliest duplicate unless a later one wins isPreferredDuplicate. Example: pid A
     * appearing with types X, 131, Y keeps the 131 item.
     */
    fun dedupeQuestions(questions: List<QuestionBean>): List<QuestionBean> {
        val list = if (categoryId == CategoryType.CHINESE.value) {
            questions.groupBy { it.pid }.mapNotNull { (_, duplicates) ->
                duplicates.fold<QuestionBean, QuestionBean?>(null) { current, candidate ->
                    if (current == null) candidate else if (isPreferredDuplicate(
                            current,
                            candidate
                        )
                    ) candidate else current
                }
            }
        } else {
            // For other categories, English read cards of type 301 are dropped unless this is a
            // plan practice and no other entry with the same pid has another type. distinctBy then
            // keeps the first item per pid. Example: English outside a plan, A/301 and A/302 leave
            // A/302; in a plan, a lone B/301 stays.
            questions.filter {
                categoryId != CategoryType.ENGLISH.value
                        || it.ptype != QuestionType.ENG_READ_CARD_301.value
                        || practiceType.isPlanPractice() && questions.none { item -> item.pid == it.pid && item.ptype != QuestionType.ENG_READ_CARD_301.value }
            }.distinctBy { it.pid }
        }
        return list
    }

    /**
     * Skips the cache wait and the speech check. For non-math categories it fetches pending audio
     * but ignores the result, so the practice always starts. Clearing speechEmpty first dismisses
     * whatever the UI shows for it.
     */
    fun startPracticeImmediately(needBackUp:Boolean) {
        if (started) return
        speechEmpty.value = false
        started = true
        loading.value = true
        viewModelScope.launch {
            if (categoryId != CategoryType.MATH.value) {
                fetchPendingAudio()
            }
            loading.value = false
            started = false
            startPractice(needBackUp)
        }
    }

    /**
     * Falls back to the provider's stored questions when allQuestions is empty. toList hands
     * savePractice a separate list, so later changes to allQuestions do not reach it. An empty
     * source or a blank sessionId raises emptyState without navigating. Otherwise the params copy
     * carries the current session, flashcard mode and backup flag, and the screen is popped before
     * the practice is saved.
     */
    fun startPractice(needBackUp: Boolean) {
        val source = (allQuestions.takeIf { it.isNotEmpty() }
            ?: Interfaces.practiceProvider.getQuestions(sessionId).orEmpty()).toList()
        if (source.isEmpty() || sessionId.isBlank()) {
            emptyState.value = true
            return
        }

        val params= sourceParams.copy(
            needBackUp = needBackUp,
            sessionId = sessionId,
            flashcardMode = flashcardMode,
        )
        ZNavigator.popBackStack()
        Interfaces.practiceProvider.savePractice(params,source)
    }

    /**
     * The loading guard drops calls while another fetch or start is busy; emptyState is cleared so
     * the empty view hides during the request.
     */
    fun fetchQuestions() {
        if (loading.value) {
            return
        }
        loading.value = true
        emptyState.value = false
        viewModelScope.launch {
            // The finally block cancels any call still registered under this tag, even when
            // getPracticeQuestions throws or the coroutine is cancelled.
            val fetchTag = "practice-preview-retry-${System.nanoTime()}"
            val params = sourceParams.copy(sessionId = sessionId)
            val feedback =
                try {
                    PracticeQuestionManager.getPracticeQuestions(params, fetchTag)
                } finally {
                    RetrofitUtil.cancel(fetchTag)
                }
            val newSessionId = feedback?.sessionId.orEmpty()
            val list = feedback?.questions.orEmpty()
            // A result is accepted only when it reports success, has a non-blank session and has
            // at least one question. All session state is then replaced together: sourceParams
            // gets the new session and flashcard mode for practiceType and startPractice, and
            // cacheState is re-read for the new session after the questions are cached.
            if (feedback?.isSuccess == true && newSessionId.isNotBlank() && list.isNotEmpty()) {
                sessionId = newSessionId
                questionPreview = feedback.questionPreview
                feedback.flashcardMode?.let { flashcardMode = it }
                sourceParams = params.copy(
                    sessionId = newSessionId,
                    flashcardMode = flashcardMode,
                )
                setQuestions(list)
                Interfaces.practiceProvider.cacheQuestions(
                    sessionId,
                    categoryId,
                    list,
                    feedback.questionPreview
                )
                cacheState = Interfaces.practiceProvider.getSessionCache(sessionId)
            } else {
                emptyState.value = true
                // Only plan practice shows a message, using the server text or a default string.
                // For the listed codes the screen is also popped.
                if (practiceType.isPlanPractice()) {
                    (feedback?.msg?.takeIf { it.isNotBlank() }
                        ?: R.string.ha.getString2()).showShortAppText()
                    if (feedback?.code in listOf(
                            "6005",
                            "8014",
                            "8018",
                            "8031",
                            "8032",
                            "8033",
                        )
                    ) {
                        ZNavigator.popBackStack()
                    }
                }
            }
            // loading is reset only when the coroutine completes normally.
            loading.value = false
        }
    }

    /**
     * True only when the candidate is CN_LISTEN_WRITE_131 and the current item is not, so among
     * several 131 duplicates the first one stays.
     */
    fun isPreferredDuplicate(current: QuestionBean, candidate: QuestionBean): Boolean {
        val target = QuestionType.CN_LISTEN_WRITE_131.value
        return current.ptype != target && candidate.ptype == target
    }

    /**
     * Only English plays audio. reset returns the player to its idle state so a new data source
     * can be set even during playback. A cached local file is used when the question has a key and
     * the file passes isCacheFileValid; otherwise speechUrl is used. prepareAsync hands over to
     * the prepared listener, which starts playback. Before initMediaPlayer's coroutine has run,
     * mediaPlayer is null and the call does nothing; exceptions are only logged.
     */
    fun playQuestionSpeech(question: QuestionBean) {
        if (categoryId == CategoryType.ENGLISH.value) {
            try {
                mediaPlayer?.reset()
                val localPath = question.speechKey?.takeIf(String::isNotBlank)?.let { key ->
                    getSpeechFilePath(key)?.takeIf { path -> isCacheFileValid(path) }
                }
                mediaPlayer?.setDataSource(localPath ?: question.speechUrl)
                mediaPlayer?.prepareAsync()
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
    }

    /**
     * The player is created inside a viewModelScope coroutine, so it exists only once that
     * coroutine has run, and onCleared releases it. An error listener that returns false makes
     * MediaPlayer go on to call the completion listener, which does nothing here.
     */
    fun initMediaPlayer() {
        if (categoryId != CategoryType.ENGLISH.value) return
        viewModelScope.launch {
            mediaPlayer = MediaPlayer()
            mediaPlayer?.setOnErrorListener { _, _, _ -> false }
            mediaPlayer?.setOnCompletionListener {}
            mediaPlayer?.setOnPreparedListener {
                it.start()
            }
        }
    }

    /**
     * Runs only for English practices of type DAILY or REVIEW_PLAN. DAILY uses the regular-plan
     * endpoint and also sends the subject; REVIEW_PLAN uses the v2 endpoint.
     */
    fun loadEngSettingInfo() {
        if (categoryId != CategoryType.ENGLISH.value) return
        // 英语课才调用
        val type= practiceType
        val hasPlanType = type in listOf(
            PracticeType.DAILY,
            PracticeType.REVIEW_PLAN
        )
        if (!hasPlanType) return

        val url = if (type==PracticeType.DAILY) {
            "api/app/v1/plan/regular/english/config"
        } else {
            "api/app/v2/plan/english/config"
        }

        val body = buildMap<String, Any?> {
            // An empty kidId falls back to the logged-in user's current kid id.
            put("kidId", kidId.ifEmpty { Interfaces.userProvider.kidIdState.value })
            put("planId", planId)
            if (type==PracticeType.DAILY) {
                put("subject", categoryId)
            }
        }

        // The call is registered in callMap under the URL itself, and each callback removes it.
        RetrofitUtil.api().postBody(url, body)
            .also { RetrofitUtil.callMap()[url] = it }
            .enqueue(object : Callback<ResponseBody> {
                // Failure paths build Failure responses. configDescription changes only if a built
                // response reports success with non-null data, so an error leaves the previous
                // description in place.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    if (RetrofitUtil.callMap() != null) RetrofitUtil.callMap().remove(url)
                    val netWorkResponse = NetWorkResponse<EngSettingBean>(
                        code = "-1000",
                        msg = com.tortetra.network.R.string.a.getString2(),
                        status = NetWorkStatus.Failure,
                    )
                    if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                        configDescription.value = netWorkResponse.data!!.configDescription.orEmpty()
                    }
                }

                @Suppress("DEPRECATION")
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    if (RetrofitUtil.callMap() != null) {
                        RetrofitUtil.callMap().remove(url)
                    }
                    if (!response.isSuccessful) {
                        val netWorkResponse = NetWorkResponse<EngSettingBean>(
                            code = response.code().toString(),
                            msg = response.message() ?: "",
                            status = NetWorkStatus.Failure,
                        )
                        if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                            configDescription.value =
                                netWorkResponse.data!!.configDescription.orEmpty()
                        }
                        return
                    }
                    val body = response.body() ?: run {
                        val netWorkResponse = NetWorkResponse<EngSettingBean>(
                            code = "-1000",
                            msg = com.tortetra.network.R.string.a.getString2(),
                            status = NetWorkStatus.Failure,
                        )
                        if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                            configDescription.value =
                                netWorkResponse.data!!.configDescription.orEmpty()
                        }
                        return
                    }
                    var msg = ""
                    var code = ""
                    try {
                        val data = body.string()
                        val tag: String = url
                        val clearLoginOnError = true
                        val keepOriginalData = false
                        val gson = Gson()
                        val netWorkResponse: NetWorkResponse<*> =
                            gson.fromJson(data, NetWorkResponse::class.java)
                        // Handles codes the same way requestSpeechStatus does: the server date is
                        // stored, 1001 and 103/105 clear the login state, and 2007 shows the login
                        // prompt, each returning without setting data. tag is one of the two
                        // config URLs, so the sign-in exclusion never applies.
                        ServerDateStore.setServerDate(netWorkResponse.serverDate)
                        Logger.error("-----", "---tag:::$tag---code::::${netWorkResponse.code}")
                        if (netWorkResponse.code == "1001") {
                            if (clearLoginOnError) {
                                // 退出登录
                                Interfaces.userProvider.clearLoginState()
                            }
                            val settingResponse = NetWorkResponse<EngSettingBean>(
                                code = netWorkResponse.code,
                                msg = netWorkResponse.msg.orEmpty(),
                                data = null,
                                status = NetWorkStatus.Failure,
                                serverDate = netWorkResponse.serverDate,
                            )
                            if (settingResponse.isSuccess && settingResponse.data != null) {
                                configDescription.value =
                                    settingResponse.data!!.configDescription.orEmpty()
                            }
                            return
                        } else if ((netWorkResponse.code == "103" || netWorkResponse.code == "105") && tag != "api/app/v1/user/signIn") {
                            val settingResponse = NetWorkResponse<EngSettingBean>(
                                code = netWorkResponse.code,
                                msg = netWorkResponse.msg.orEmpty(),
                                data = null,
                                status = NetWorkStatus.Failure,
                                serverDate = netWorkResponse.serverDate,
                            )
                            if (settingResponse.isSuccess && settingResponse.data != null) {
                                configDescription.value =
                                    settingResponse.data!!.configDescription.orEmpty()
                            }
                            if (clearLoginOnError) {
                                // 退出登录
                                Interfaces.userProvider.clearLoginState()
                            }
                            return
                        } else if (netWorkResponse.code == "2007") {
                            Interfaces.userProvider.showLoginRequired()
                            val settingResponse = NetWorkResponse<EngSettingBean>(
                                code = "2007",
                                msg = netWorkResponse.msg.orEmpty(),
                                data = null,
                                status = NetWorkStatus.Failure,
                                serverDate = netWorkResponse.serverDate,
                            )
                            if (settingResponse.isSuccess && settingResponse.data != null) {
                                configDescription.value =
                                    settingResponse.data!!.configDescription.orEmpty()
                            }
                            return
                        } else if (netWorkResponse.extra != null && netWorkResponse.extra.type == "badge") {
                            if (!netWorkResponse.extra.data.isNullOrEmpty()) {
                                Interfaces.userProvider.medals.clear()
                                Interfaces.userProvider.medals.addAll(netWorkResponse.extra.data!!)
                                Interfaces.userProvider.refreshMedals()
                            }
                        }
                        // The generic data is round-tripped through JSON into EngSettingBean.
                        // keepOriginalData is false, so the plain response is built, and
                        // configDescription becomes the bean's text, or empty when that field is
                        // null.
                        if (netWorkResponse.data != null) {
                            msg = netWorkResponse.msg
                            code = netWorkResponse.code
                            val listType = object : TypeToken<EngSettingBean>() {}.type
                            val settingBean: EngSettingBean = gson.fromJson<EngSettingBean>(
                                gson.toJson(netWorkResponse.data),
                                listType
                            )!!
                            val settingResponse: NetWorkResponse<EngSettingBean> =
                                if (keepOriginalData) {
                                    val jsonObject =
                                        JsonParser.parseString(data).asJsonObject
                                            .get("data")
                                    val originalData: String = if (jsonObject.isJsonObject) {
                                        Gson().toJson(jsonObject.asJsonObject)
                                    } else if (jsonObject.isJsonArray) {
                                        Gson().toJson(jsonObject.asJsonArray)
                                    } else if (jsonObject.isJsonPrimitive) {
                                        jsonObject.asString
                                    } else if (jsonObject.isJsonNull) {
                                        ""
                                    } else ""
                                    NetWorkResponse<EngSettingBean>(
                                        code = netWorkResponse.code ?: "-1000",
                                        msg = netWorkResponse.msg.orEmpty(),
                                        data = settingBean,
                                        stringData = originalData,
                                        status = NetWorkStatus.Success,
                                        serverDate = netWorkResponse.serverDate,
                                    )
                                } else {
                                    NetWorkResponse<EngSettingBean>(
                                        code = netWorkResponse.code ?: "-1000",
                                        msg = netWorkResponse.msg.orEmpty(),
                                        data = settingBean,
                                        status = NetWorkStatus.Success,
                                        serverDate = netWorkResponse.serverDate,
                                    )
                                }
                            if (settingResponse.isSuccess && settingResponse.data != null) {
                                configDescription.value =
                                    settingResponse.data!!.configDescription.orEmpty()
                            }
                            return
                        }
                        // A reply without data leaves configDescription unchanged, because data is
                        // null.
                        val settingResponse = NetWorkResponse<EngSettingBean>(
                            code = netWorkResponse.code ?: "-1000",
                            msg = netWorkResponse.msg.orEmpty(),
                            data = null,
                            status = NetWorkStatus.Success,
                            serverDate = netWorkResponse.serverDate,
                        )
                        if (settingResponse.isSuccess && settingResponse.data != null) {
                            configDescription.value =
                                settingResponse.data!!.configDescription.orEmpty()
                        }
                    } catch (e: Exception) {
                        // Parsing failures are only logged. code and msg are non-empty only if the
                        // data branch was reached, and configDescription keeps its previous value.
                        Logger.error(
                            "RetrofitUtil",
                            e.message.orEmpty()
                        )
                        val settingResponse = NetWorkResponse<EngSettingBean>(
                            code = code.ifEmpty { "-1001" }, // 解析异常自己定义异常码
                            msg = msg.ifEmpty { com.tortetra.network.R.string.a.getString2() }, // 解析异常自己定义异常信息
                            status = NetWorkStatus.Failure,
                        )
                        if (settingResponse.isSuccess && settingResponse.data != null) {
                            configDescription.value =
                                settingResponse.data!!.configDescription.orEmpty()
                        }
                    }
                }
            })
    }
}
