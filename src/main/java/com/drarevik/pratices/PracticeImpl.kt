/*
 * Fetches practice question sets, shows the loading dialog and then the preview page, keeps the
 * last few sets in memory by session id, and downloads their speech audio into a disk cache with a
 * size limit. startPractice runs a request in the caller's scope and passes the result to
 * cacheQuestions, which stores the set and starts an audio job in the class's own scope. Each
 * request and each download gets an id from a counter. A newer request, a new download or a cancel
 * bumps the latest id, so stale coroutines return early or skip their final state write. Download
 * progress is published through cacheSessionId and cacheStateFlow, and a state read for any other
 * session reports IDLE.
 */
package com.drarevik.pratices

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.tortetra.base.deleteCacheFile
import com.tortetra.base.getQuestionsCacheDir
import com.tortetra.base.getSpeechFilePath
import com.tortetra.base.isCacheFileValid
import com.tortetra.base.markCacheFileComplete
import com.tortetra.base.model.CategoryType
import com.tortetra.base.practiceType
import com.tortetra.base.touchCacheFile
import com.tortetra.common.projectbase.IPracticeProvider
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.CacheState
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.PracticeType
import com.tortetra.common.projectbase.model.PreviewResData
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.projectbase.model.QuestionFeedback
import com.tortetra.common.projectbase.model.QuestionType
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.navigation.compose.globaldialog.GlobalDialogContent
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController
import com.tortetra.network.model.NetWorkFileDownLoadStatus
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.base.util.PracticeQuestionManager
import com.tortetra.ui.widget.showSnackBar
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.io.extension
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeout

class PracticeImpl(
    // 当前缓存关联的 sessionId，空字符串表示无
    private val cacheSessionId: MutableState<String> = mutableStateOf("")
) : IPracticeProvider {
    /**
     * Id of the newest fetch; a running fetch whose id no longer matches drops its result. Besides
     * startPractice, cancelQuestionRequest also reassigns it to make the running fetch stale.
     */
    private var latestRequestId: Long = 0
    /**
     * Id of the newest audio job. launchBulkDownload and cancelAudioCache bump it so an older job
     * cannot overwrite the state of a newer one.
     */
    private var latestDownloadId: Long = 0
    private var requestJob: Job? = null
    private var downloadJob: Job? = null
    /**
     * Scope for the background downloads started by cacheQuestions. SupervisorJob keeps one failed
     * child from cancelling the others, and these jobs outlive the caller's scope.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // 音频缓存状态
    private val cacheStateFlow = MutableStateFlow(CacheState.IDLE)
    // 缓存状态
    private var cacheState: StateFlow<CacheState> = cacheStateFlow

    private val requestCounter = AtomicLong(0)
    private val downloadCounter = AtomicLong(0)

    // 用户在答的题缓存：最多保留 [MAX_CACHED_SESSIONS] 套，FIFO 淘汰，按 sessionId 取用
    private val sessionCache = LinkedHashMap<String, List<QuestionBean>>()

    override fun observeCacheState(flow: StateFlow<CacheState>) {
        this.cacheState = flow
    }

    override fun init() {
        Interfaces.getUserProvider().init()
    }

    override fun cacheState(): StateFlow<CacheState> = cacheState

    /**
     * Returns null when the session was never cached or has already been evicted.
     */
    override fun getQuestions(sessionId: String): List<QuestionBean>? {
        synchronized(sessionCache) { return sessionCache[sessionId] }
    }

    override fun cacheQuestions(
        sessionId: String,
        categoryId: Int,
        questions: List<QuestionBean>,
        questionPreview: PreviewResData?
    ) {
        // A blank session or an empty set changes no state, so the previous session's cache status
        // stays as it was.
        if (sessionId.isBlank() || questions.isEmpty()) return
        // 题目先存入缓存，供页面读取；语音后台下载，不阻塞调用方
        cacheSession(sessionId, questions)
        if (categoryId == CategoryType.MATH.value) {
            // 数学题不下载音频
            cancelAudioCache(markCancelled = false)
            cacheSessionId.value = sessionId
            cacheStateFlow.value = CacheState.CACHED
        } else {
            // Runs in the class scope, so this call returns right away while the audio downloads.
            launchBulkDownload(sessionId, categoryId, questions, questionPreview, scope)
        }
    }

    override suspend fun saveQuestions(sessionId: String, categoryId: Int, questions: List<QuestionBean>): Boolean? {
        // Stores the set for the session and waits for its speech; null for a blank session.
        if (sessionId.isBlank()) return null
        cacheSession(sessionId, questions)
        return downloadSpeech(sessionId, categoryId, questions)
    }

    override suspend fun downloadSpeech(
        sessionId: String,
        categoryId: Int,
        questions: List<QuestionBean>
    ): Boolean = coroutineScope {
        if (sessionId.isBlank()) return@coroutineScope false
        // The job is a child of this coroutineScope, so the call suspends until the download ends.
        // If a later download or cancel supersedes it, the session or state no longer matches and
        // the result is false.
        val job = launchBulkDownload(sessionId, categoryId, questions, null, this)
        job.join()
        getSessionCache(sessionId) == CacheState.CACHED
    }

    override fun sessionId(): MutableState<String> = cacheSessionId

    override fun getSessionCache(sessionId: String): CacheState {
        // Only the session that currently owns the cache state reports it; any other id reads
        // IDLE.
        if (sessionId.isBlank() || cacheSessionId.value != sessionId) return CacheState.IDLE
        return cacheState().value
    }

    // 写入题目缓存并按上限淘汰最旧的套数
    private fun cacheSession(sessionId: String, questions: List<QuestionBean>) {
        synchronized(sessionCache) {
            sessionCache[sessionId] = questions
            // LinkedHashMap keeps insertion order, so the first key is the oldest, and re-putting
            // an existing id keeps its original slot. With the limit of 3, holding A, B, C and
            // adding D removes A.
            while (sessionCache.size > MAX_CACHED_SESSIONS) {
                val firstKey = sessionCache.keys.first()
                sessionCache.remove(firstKey)
            }
        }
    }

    override fun startPractice(params: PracticeParams, scope: CoroutineScope) {
        // 错题本请求进行中时忽略重复请求
        if (params.practiceType == PracticeType.ERROR_BOOK_RANGE && requestJob?.isActive == true) {
            return
        }
        // Each call gets a fresh id, and it becomes the latest before the old job is cancelled.
        // The old job's completion handler then sees itself as stale and leaves the new dialog
        // alone.
        val requestId = requestCounter.incrementAndGet()
        val requestTag = "practice-question-$requestId"
        latestRequestId = requestId
        // 取消上一轮请求与音频下载，重置缓存状态
        requestJob?.cancel(CancellationException("新的取题请求已开始"))
        cancelAudioCache(markCancelled = false)
        cacheSessionId.value = ""
        cacheStateFlow.value = CacheState.IDLE
        // Runs in the caller's scope. The completion handler attached below cleans up only when
        // the job ends by cancellation.
        requestJob = scope.launch {
            val start = System.currentTimeMillis()
            GlobalDialogController.show(
                GlobalDialogContent.PracticeDialogContent {
                    // The dialog's cancel action captures this request's id, so cancelling after a
                    // newer request has begun does nothing.
                    cancelQuestionRequest(requestId, requestTag)
                }
            )
            val requestTime = System.currentTimeMillis()
            val questionFeedback = PracticeQuestionManager.getPracticeQuestions(params, requestTag)
            Logger.error("PracticeImpl", "getQuestionList cost time: ${System.currentTimeMillis() - requestTime}")
            // A newer request or a user cancel may have changed the latest id while the fetch ran.
            // The stale result is then dropped without touching the UI.
            if (!isRequestCurrent(requestId)) {
                return@launch
            }
            if (questionFeedback == null || !questionFeedback.isSuccess) {
                GlobalDialogController.dismiss()
                // The server message is shown only for plan practice or error-book requests that
                // got a response. In every other case, or when the message is blank, a fixed
                // string resource is shown instead.
                val msg = if ((params.practiceType.isPlanPractice() || params.practiceType == PracticeType.ERROR_BOOK_RANGE) && questionFeedback != null) {
                    questionFeedback.msg
                } else {
                    null
                }
                showSnackBar(msg?.takeIf { it.isNotBlank() } ?: getString2(Res.R.string.ha))
                return@launch
            }
            // 英语非计划练习、非错题本时，读卡题不计入有效题数
            val questions = questionFeedback.questions ?: emptyList()
            // For example, an English free practice holding only read-card items counts as empty
            // and shows the no-questions message.
            val hasQuestions = if (params.categoryId == CategoryType.ENGLISH.value && !params.practiceType.isPlanPractice() && params.practiceType != PracticeType.ERROR_BOOK_RANGE) {
                questions.any { it.ptype != QuestionType.ENG_READ_CARD_301.value }
            } else {
                questions.isNotEmpty()
            }
            if (!hasQuestions) {
                GlobalDialogController.dismiss()
                showSnackBar(getString2(Res.R.string.B9))
                return@launch
            }
            val sessionId = questionFeedback.sessionId
            if (sessionId.isNullOrBlank()) {
                GlobalDialogController.dismiss()
                showSnackBar(getString2(Res.R.string.ha))
                return@launch
            }
            params.sessionId = sessionId
            // 缓存题目并在后台下载语音
            cacheQuestions(sessionId, params.categoryId, questions, questionFeedback.questionPreview)
            val cost = System.currentTimeMillis() - start
            // Keeps the dialog up for at least MIN_LOADING_MS: a fetch that took 300 ms waits
            // another 900 ms.
            if (cost < MIN_LOADING_MS) {
                delay(MIN_LOADING_MS - cost)
            }
            // Checked again because the user may cancel during the delay.
            if (!isRequestCurrent(requestId)) {
                return@launch
            }
            practiceType.value = params.practiceType
            if (params.practiceType == PracticeType.UNIT) {
                ZNavigator.popToRoute("home")
            }
            showPreviewPage(params, questionFeedback)
        }.also { job ->
            job.invokeOnCompletion { throwable ->
                handleRequestCancellation(requestTag, requestId, throwable)
            }
        }
    }

    override fun savePractice(params: PracticeParams, questions: List<QuestionBean>) {
        // A category other than these three navigates nowhere.
        when (params.categoryId) {
            CategoryType.ENGLISH.value -> ZNavigator.navigateWithArguments("practice_eng_page", mapOf("params" to params, "questions" to questions))
            CategoryType.CHINESE.value -> ZNavigator.navigateWithArguments("practice_chinese_page", mapOf("params" to params, "questions" to questions))
            CategoryType.MATH.value -> ZNavigator.navigateWithArguments("practice_math_page", mapOf("params" to params, "questions" to questions))
        }
    }

    // 取消取题请求
    private fun cancelQuestionRequest(requestId: Long, requestTag: String) {
        // A stale dialog's callback returns here without effect.
        if (!isRequestCurrent(requestId)) return
        // Bumping the id before cancelling makes the running job's checks and its completion
        // handler treat it as stale.
        latestRequestId = requestCounter.incrementAndGet()
        RetrofitUtil.cancel(requestTag)
        requestJob?.cancel(CancellationException("用户取消取题"))
        // The default markCancelled=true leaves CANCELLED in the state when a session is attached.
        cancelAudioCache()
        GlobalDialogController.dismiss()
    }

    private fun isRequestCurrent(requestId: Long): Boolean = latestRequestId == requestId

    private fun isDownloadCurrent(downloadId: Long, sessionId: String): Boolean {
        // A download writes state only if no newer job has started and the cache still belongs to
        // its session.
        return latestDownloadId == downloadId && cacheSessionId.value == sessionId
    }

    // 启动一次音频缓存任务（目标 session，状态写到 [cacheSessionId]/[cacheStateFlow]），返回下载 Job
    private fun launchBulkDownload(
        sessionId: String,
        categoryId: Int,
        questions: List<QuestionBean>,
        preview: PreviewResData?,
        scope: CoroutineScope
    ): Job {
        val downloadId = downloadCounter.incrementAndGet()
        // The new id is set before the old job is cancelled, so the old job's catch block sees
        // itself as stale and does not write CANCELLED over this job's CACHING.
        latestDownloadId = downloadId
        downloadJob?.cancel(CancellationException("新的音频缓存任务已开始"))
        cacheSessionId.value = sessionId
        cacheStateFlow.value = CacheState.CACHING
        val job = scope.launch {
            try {
                val ok = downloadAll(questions, categoryId, preview, DOWNLOAD_CONCURRENCY)
                // isActive covers a cancellation that arrives after downloadAll has returned.
                if (isActive && isDownloadCurrent(downloadId, sessionId)) {
                    cacheStateFlow.value = if (ok) CacheState.CACHED else CacheState.ERROR
                }
            } catch (cancelled: CancellationException) {
                if (isDownloadCurrent(downloadId, sessionId)) {
                    cacheStateFlow.value = CacheState.CANCELLED
                }
                // Rethrown so the job completes as cancelled and join or the parent scope sees it
                // that way.
                throw cancelled
            }
        }.also { downloadJob = it }
        return job
    }

    // 停止音频下载；markCancelled 为 false 时不残留取消状态
    private fun cancelAudioCache(markCancelled: Boolean = true) {
        val runningJob = downloadJob
        // Bumping the id without starting a job makes every running job stale, so none of them
        // writes a final state.
        latestDownloadId = downloadCounter.incrementAndGet()
        if (runningJob?.isActive == true) {
            runningJob.cancel(CancellationException("音频缓存任务已停止"))
        }
        if (markCancelled && cacheSessionId.value.isNotBlank()) {
            cacheStateFlow.value = CacheState.CANCELLED
        }
    }

    // 跳转到预览页
    private fun showPreviewPage(params: PracticeParams, questionFeedback: QuestionFeedback) {
        GlobalDialogController.dismiss()
        if (params.isReplacePage) {
            ZNavigator.popBackStack()
        }
        ZNavigator.navigateWithArguments(
            "practice_preview_page",
            buildMap {
                put("kidId", params.childId)
                put("sessionId", questionFeedback.sessionId)
                put("categoryId", params.categoryId)
                put("title", params.title)
                // needBackUp is true only for Chinese with DAILY or REVIEW_PLAN practice.
                put("needBackUp", params.categoryId == CategoryType.CHINESE.value && params.practiceType in listOf(PracticeType.DAILY, PracticeType.REVIEW_PLAN))
                put("questions", (questionFeedback.questions ?: emptyList()).toMutableList())
                put("params", params.copy())
                put("planId", params.planId)
                put("questionPreview", questionFeedback.questionPreview)
                put("flashcardMode", questionFeedback.flashcardMode ?: 1)
            }
        )
    }

    private suspend fun downloadAll(
        questions: List<QuestionBean>,
        categoryId: Int,
        preview: PreviewResData?,
        concurrency: Int
    ): Boolean {
        val neededQuestions = questions.selectPracticeQuestions(categoryId, preview)
        // An empty selection counts as success.
        if (neededQuestions.isEmpty()) return true
        // Set for questions that can never get audio, either because the speech key is blank or
        // because no question sharing the key has a URL. Such questions make the result false
        // without any download.
        var hasStableFailure = false
        // 按 speechKey 分组，同一音频只下载一次
        val neededByAudio = linkedMapOf<String, List<QuestionBean>>()
        // Example: 20 questions sharing 5 keys, 2 of them already valid on disk, give 3 downloads.
        // Each result is then copied onto every question with that key.
        neededQuestions.groupBy { it.speechKey.orEmpty() }.forEach { (speechKey, sameAudioQuestions) ->
            if (speechKey.isBlank()) {
                sameAudioQuestions.forEach { it.isQuestionDownloaded = false }
                hasStableFailure = true
                return@forEach
            }
            val cachePath = getSpeechFilePath(speechKey)
            if (isCacheFileValid(cachePath)) {
                touchCacheFile(cachePath)
                sameAudioQuestions.forEach { it.isQuestionDownloaded = true }
            } else {
                // An invalid file at the path is removed before the file is downloaded again.
                deleteCacheFile(cachePath)
                if (sameAudioQuestions.any { !it.speechUrl.isNullOrBlank() }) {
                    neededByAudio[speechKey] = sameAudioQuestions
                } else {
                    sameAudioQuestions.forEach { it.isQuestionDownloaded = false }
                    hasStableFailure = true
                }
            }
        }
        if (neededByAudio.isEmpty()) return !hasStableFailure
        // At most `concurrency` downloads run at once. The timeout starts only after a permit is
        // held, so waiting for a permit does not count toward the 30 seconds.
        val semaphore = Semaphore(concurrency)
        val downloadResults = coroutineScope {
            neededByAudio.map { (speechKey, sameAudioQuestions) ->
                async(Dispatchers.Default) {
                    // Always finds a question, because a key enters neededByAudio only when one of
                    // its questions has a URL.
                    val question = sameAudioQuestions.first { !it.speechUrl.isNullOrBlank() }
                    val cachePath = getSpeechFilePath(speechKey)
                    val success = try {
                        semaphore.withPermit {
                            withTimeout(SPEECH_DOWNLOAD_TIMEOUT_MS) {
                                downloadFileSuspending(
                                    url = question.speechUrl!!,
                                    cacheTag = speechKey,
                                    cachePath = cachePath
                                )
                            }
                        }
                        true
                    } catch (e: TimeoutCancellationException) {
                        deleteCacheFile(cachePath)
                        Logger.error("PracticeAudioCache", "音频下载超时 qid=${question.qid} pid=${question.pid}: ${e.message}")
                        false
                    } catch (e: CancellationException) {
                        // Any other cancellation is rethrown so the whole download stops.
                        throw e
                    } catch (e: Exception) {
                        deleteCacheFile(cachePath)
                        Logger.error("PracticeAudioCache", "音频下载失败 qid=${question.qid} pid=${question.pid}: ${e.message}")
                        false
                    }
                    sameAudioQuestions.forEach { it.isQuestionDownloaded = success }
                    success
                }
            }.awaitAll()
        }
        // Every file the current set needs is protected from trimming, whether or not it
        // downloaded. This point is reached only when at least one download was attempted.
        trimAudioCache(neededQuestions.mapNotNull { it.speechKey }.mapTo(linkedSetOf()) { getSpeechFilePath(it) })
        // True only when there was no stable failure and every download succeeded.
        return !hasStableFailure && downloadResults.all { it }
    }

    private suspend fun downloadFileSuspending(url: String, cacheTag: String, cachePath: String) {
        // The parent directory is created first so the download has somewhere to write.
        if (url.isBlank()) throw IOException("音频地址为空")
        File(cachePath).parentFile?.mkdirs()
        suspendCancellableCoroutine<Unit> { continuation ->
            val requestTag = "practice-audio-$cacheTag-${UUID.randomUUID()}"
            val call = RetrofitUtil.download(
                url,
                cachePath,
                requestTag
            ) { response ->
                if (!continuation.isActive) return@download
                // Any other status leaves the coroutine suspended until success, failure,
                // cancellation or the caller's timeout.
                when (response.networkFileStatus) {
                    NetWorkFileDownLoadStatus.DownLoadSuccess -> {
                        // The file is accepted into the cache only if markCacheFileComplete
                        // succeeds; otherwise it is deleted and the call fails.
                        if (markCacheFileComplete(cachePath)) {
                            continuation.resume(Unit)
                        } else {
                            deleteCacheFile(cachePath)
                            continuation.resumeWithException(IOException("下载后的音频文件无效"))
                        }
                    }
                    NetWorkFileDownLoadStatus.DownLoadFailure -> {
                        deleteCacheFile(cachePath)
                        continuation.resumeWithException(
                            IOException("下载失败: ${response.errorMsg} (code: ${response.code})")
                        )
                    }
                    else -> Unit
                }
            }
            // Cancellation, including the caller's timeout, stops the network call both through
            // its handle and through its tag.
            continuation.invokeOnCancellation {
                call.cancel()
                RetrofitUtil.cancel(requestTag)
            }
        }
    }

    // 清理音频缓存目录，保留受保护文件，从最早修改的文件开始删除，总大小最大256MB.
    private fun trimAudioCache(protectedPaths: Set<String>) {
        // Only files whose extension ends with mp3, ignoring case, are counted. A missing
        // directory yields an empty list, which is under the limit.
        val files = File(getQuestionsCacheDir()).listFiles()
            ?.filter { it.isFile && it.extension.endsWith("mp3", true) }
            .orEmpty()
        var totalSize = files.sumOf { it.length() }
        if (totalSize <= MAX_AUDIO_CACHE_BYTES) return
        // Files are deleted oldest first by modification time, skipping protected ones. If the
        // protected files alone exceed the cap, the total stays above it. The return inside
        // forEach ends the whole function. Example: with 300 MB in total, deleting an unprotected
        // 50 MB oldest file leaves 250 MB and stops.
        files.sortedBy { it.lastModified() }.forEach { file ->
            if (totalSize <= MAX_AUDIO_CACHE_BYTES) return
            if (file.absolutePath !in protectedPaths) {
                totalSize -= file.length()
                deleteCacheFile(file.absolutePath)
            }
        }
    }

    // 处理取题请求的取消
    private fun handleRequestCancellation(requestTag: String, requestId: Long, throwable: Throwable?) {
        // Normal completion passes null and needs no cleanup here.
        if (throwable !is CancellationException) return
        RetrofitUtil.cancel(requestTag)
        // If a newer request now owns the dialog, only that request dismisses it.
        if (isRequestCurrent(requestId)) {
            GlobalDialogController.dismiss()
        }
    }

    private companion object {
        /**
         * Minimum time the loading dialog stays visible.
         */
        const val MIN_LOADING_MS = 1_200L
        /**
         * Timeout for each single file, counted from the moment its permit is taken.
         */
        const val SPEECH_DOWNLOAD_TIMEOUT_MS = 30_000L
        /**
         * 256 MiB, that is 268,435,456 bytes, summed over the cached mp3 files.
         */
        const val MAX_AUDIO_CACHE_BYTES = 256L * 1024 * 1024
        // 题目缓存最多保留套数（FIFO 淘汰）
        const val MAX_CACHED_SESSIONS = 3
        // 音频下载并发数
        const val DOWNLOAD_CONCURRENCY = 8
    }
}
