/*
 * Drives a practice session's shared state: the question list and current question, Compose state
 * for the buttons and dialogs, a countdown and a main timer, the metric timers, and one ExoPlayer
 * for question speech and cue audio. Each audio request gets a rising id that is stored as the
 * media item's tag. Player listener events are acted on only when the playing item's URI and tag
 * still match currentUrl and activeRequestId, so a newer request or stopAudio silences callbacks
 * from older items. The player is built in a coroutine, and requests wait on playerReady before
 * touching it. Subclasses supply onAnswer and onFinished and can hook into audio, countdown and
 * timer events.
 */
package com.drarevik.pratices.ui.practice

import android.net.Uri
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.annotation.RawRes
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import com.google.gson.Gson
import com.drarevik.pratices.utils.PrecisionTimer
import com.tortetra.base.getSpeechFilePath
import com.tortetra.base.isCacheFileValid
import com.tortetra.base.util.SoundPlayer
import com.tortetra.common.extension.getAppContext
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.projectbase.model.KeyboardType
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.projectbase.model.StatisticsBean
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Base for practice screens, built from the question list and the practice parameters; init starts
 * building the audio player immediately.
 */
abstract class PracticeBaseViewModel(
    val questions: List<QuestionBean>,
    val params: PracticeParams
) : ViewModel() {
    /**
     * Marker string that subclasses may substitute into question text; it is not read anywhere in
     * this class.
     */
    val placeholder = "|____|"

    /**
     * Snapshot-state copy of questions, so Compose observes later additions or removals without
     * the constructor list changing.
     */
    val questionList = mutableStateListOf<QuestionBean>().apply {
        addAll(questions)
    }
    /**
     * Placeholder question with ids "-1" and empty text fields, shown until startQuiz or
     * showQuestionAt assigns a real question.
     */
    val currentQuestion = mutableStateOf(
        QuestionBean(
            null, "-1", "-1", 0, null, null, null, "",
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null,
            "", "", "", null, null, emptyList()
        )
    )

    val currentIndex = mutableIntStateOf(0)

    val buttonLabel = mutableStateOf(getString2(Res.R.string.practice_next))

    val nextEnabled = mutableStateOf(true)

    val backEnabled = mutableStateOf(true)

    val countDownLottieVisible = mutableStateOf(false)

    val started = mutableStateOf(false)

    val hintVisible = mutableStateOf(false)

    val answerVisible = mutableStateOf(false)

    val exitDialogVisible = mutableStateOf(false)

    val playing = mutableStateOf(false)

    val stepState = mutableIntStateOf(KeyboardType.ENG_COLOR.value)

    /**
     * -1 means no background period is open; endBackground only adds time while this is
     * non-negative.
     */
    var backgroundStartMillis = -1L
    var backgroundDuration = 0L
    var backgroundTimes = 0
    var questionStartMillis = 0L
    var lastQuestionMillis = 0L
    var stepStartMillis = 0L
    /**
     * Guards startBackground so that repeated background callbacks count only once until
     * endBackground runs.
     */
    private var inBackground: Boolean = false

    val questionTimer = PracticeItemTimer()
    private val itemTimer = PracticeItemTimer()

    /**
     * Item duration captured by the first itemDurationOr call that finds a timer result; once it
     * is non-negative, startPageTimer and startQuestionTimer do nothing.
     */
    private var cachedItemDuration: Long = -1L
    /**
     * Id of the question whose background stats were last seeded into questionTimer; applying
     * stats clears it so the same question can be seeded again.
     */
    private var timedQuestionKey: String? = null

    /**
     * Completed once initAudioPlayer has built the player and loaded the sounds, or completed
     * exceptionally on release or init failure so that waiting requests stop.
     */
    private val playerReady = CompletableDeferred<Unit>()
    private var audioInitJob: Job? = null
    private var released = false
    var playbackState = Player.STATE_IDLE
    private val soundPlayer = SoundPlayer(getAppContext())
    var currentUrl = ""
    var currentPlayedQuestionType = PlayedAudioType.UNKNOWN
    private var currentUrlQuestionKey = ""
    /**
     * requestCounter only grows; activeRequestId is the id whose player events are still honoured.
     * stopAudio and release bump the counter, which invalidates every request made before.
     */
    private var requestCounter = 0L
    private var activeRequestId = 0L
    private val questionKeyMutable = MutableStateFlow("")
    val questionKeyFlow = questionKeyMutable.asStateFlow()
    /**
     * Load status of the current question's speech; updateAudioStatus writes it only while the
     * active audio type is QUESTION_SPEECH.
     */
    private val audioPlayStatus = MutableStateFlow(QuestionAudioPlayStatus.WAIT)
    val audioPlayStatusStateFlow = audioPlayStatus.asStateFlow()
    private val pageIndexMutable = MutableStateFlow(currentIndex.intValue)
    val pageIndexFlow = pageIndexMutable.asStateFlow()
    val initialTime = 3f
    val audioReady = mutableStateOf(false)
    val mainTimer = PrecisionTimer(3f, 100L, viewModelScope)
    private var mainTimerWasRunning = false
    private var countDownWasRunning = false
    private var audioWasPlaying = false
    /**
     * Set by pauseEverything. The READY handler checks it so that audio which finishes preparing
     * during a pause stays paused.
     */
    private var isPaused = false
    val totalTime = mutableFloatStateOf(10f)
    val countDownProgress = mutableFloatStateOf(10f)
    /**
     * Built with the initial 10-second total; resetCountDownTimer later resets it to the length
     * the caller passes in.
     */
    val countDownTimer = PrecisionTimer(totalTime.floatValue, 100L, viewModelScope)
    /**
     * One-shot latch: after the first resetCountDownTimer call, later calls return without
     * restarting the countdown.
     */
    var countDownStarted = false
    private var exiting = false
    var countDownJob: Job? = null
    private lateinit var exoPlayer: ExoPlayer

    companion object {
        const val EXIT_DIALOG = "exit_dialog"

        // 最小缓冲时间（准备播放所需的最小缓冲）
        const val MIN_BUFFER_MS = 1500 // 1.5秒
        // 最大缓冲时间（保持缓冲的最大内容）
        const val MAX_BUFFER_MS = 5000 // 5秒
        // 开始播放所需的缓冲时间
        const val BUFFER_FOR_PLAYBACK_MS = 250 // 播放开始前需要缓冲0.25秒
        // 重新缓冲后继续播放所需的缓冲时间
        const val BUFFER_FOR_REBUFFER_MS = 500 // 重新缓冲后需要缓冲0.5秒再播放
    }

    init {
        initAudioPlayer()
    }

    /**
     * Prefers the downloaded speech file when the question is marked downloaded, has a speech key
     * and the cached file passes isCacheFileValid; otherwise it falls back to the remote
     * speechUrl.
     */
    open fun playQuestionAudio(question: QuestionBean) {
        val speechUrl =
            if (question.isQuestionDownloaded == true && !question.speechKey.isNullOrBlank()) {
                getSpeechFilePath(question.speechKey!!).takeIf { filePath ->
                    isCacheFileValid(filePath)
                } ?: question.speechUrl
            } else {
                question.speechUrl
            }
        val questionKey = question.resolveQuestionId()
        // The type is set to QUESTION_SPEECH after stopAudio has reset it to UNKNOWN. That order
        // lets updateAudioStatus publish ERROR, which its type filter would otherwise drop.
        if (speechUrl.isNullOrBlankText()) {
            stopAudio()
            currentPlayedQuestionType = PlayedAudioType.QUESTION_SPEECH
            currentUrlQuestionKey = questionKey
            currentUrl = ""
            playing.value = false
            updateAudioStatus(QuestionAudioPlayStatus.ERROR)
            onAudioError(PlayedAudioType.QUESTION_SPEECH)
            return
        }
        // Requests again only when the URL or question changed or nothing is playing. The same URL
        // for the same question while it plays is left alone.
        if (currentUrl != speechUrl || currentUrlQuestionKey != questionKey || !playing.value) {
            if (speechUrl == null) return
            requestAudio(
                speechUrl,
                PlayedAudioType.QUESTION_SPEECH,
                questionIdentity = questionKey
            )// 请求播放
        }
    }

    abstract fun onAnswer(answer: Any?, question: QuestionBean)

    fun playQuestionSpeech(url: String) {
        playAudio(url, PlayedAudioType.QUESTION_SPEECH)

    }

    /**
     * Plays an arbitrary URL with an empty question identity. A blank URL stops the current audio
     * instead of raising an error, and after release the call is ignored.
     */
    fun playAudio(url: String, audioType: PlayedAudioType = PlayedAudioType.UNKNOWN) {
        if (released) return
        if (url.isNullOrBlankText()) {
            stopAudio()
            return
        }
        if (currentUrl != url || !playing.value) {
            requestAudio(url, audioType, "")
        }
    }

    fun playSound(type: SoundType) {
        when (type) {
            SoundType.NEXT -> {
                // Short effects go through SoundPlayer rather than ExoPlayer, so they can sound
                // over the question speech.
                soundPlayer.playSound(
                    Res.R.raw.sound_next,
                    200,30
                )
            }

            SoundType.CLICK -> {
                soundPlayer.playSound(
                    Res.R.raw.sound_click,
                    100,
                    10
                )
            }

            SoundType.DELETE -> {
                soundPlayer.playSound(
                    Res.R.raw.sound_delete,
                    100,
                    10
                )
            }
        }
    }

    /**
     * Plays the bundled countdown cue through the main player. It replaces any speech that is in
     * progress, because each request supersedes the previous one.
     */
    fun playStartCountDown() {
        val uri = rawResourceUri(Res.R.raw.start_count_down).toString()
        requestAudio(uri, PlayedAudioType.START_COUNT_DOWN, questionIdentity = "")
    }

    /**
     * Bumping the counter and setting the active id to it matches no queued request or loaded
     * media item, so pending coroutines exit and later listener events are ignored.
     */
    fun stopAudio() {
        requestCounter += 1
        activeRequestId = requestCounter
        currentUrl = ""
        currentUrlQuestionKey = ""
        currentPlayedQuestionType = PlayedAudioType.UNKNOWN
        playbackState = Player.STATE_IDLE
        playing.value = false
        if (released.not() && ::exoPlayer.isInitialized) {
            exoPlayer.stop()
        }
    }

    /**
     * Marks the view model released and bumps the counter so queued requests abort. It then frees
     * both players and fails playerReady for anything still waiting. Exceptions from the players
     * are logged rather than thrown.
     */
    fun release() {
        released = true
        requestCounter += 1
        audioInitJob?.cancel()
        try {
            if (::exoPlayer.isInitialized) {
                exoPlayer.release()
            }
            soundPlayer.release()
        } catch (e: Exception) {
            Logger.logException(e)
        }
        if (!playerReady.isCompleted) {
            playerReady.completeExceptionally(IllegalStateException("Audio player released"))
        }
    }

    /**
     * Records the request as active right away on the calling thread, so playing state and
     * isCurrentAudioPlaying refer to it even before the player exists.
     */
    private fun requestAudio(
        url: String,
        audioType: PlayedAudioType,
        questionIdentity: String
    ) {
        // Example: with requestCounter at 4 this request becomes 5. If playAudio runs again before
        // the coroutine resumes, the counter reaches 6 and this request returns without loading
        // anything.
        val requestId = requestCounter + 1
        requestCounter = requestId
        currentPlayedQuestionType = audioType
        currentUrlQuestionKey = questionIdentity
        activeRequestId = requestId

        currentUrl = url
        if (audioType == PlayedAudioType.QUESTION_SPEECH) {
            updateAudioStatus(QuestionAudioPlayStatus.WAIT)
        }
        viewModelScope.launch {
            // Suspends until the player is built; returns when init failed or release happened
            // first.
            val player = awaitPlayer() ?: return@launch
            // A newer request supersedes this one
            if (released || requestId != requestCounter) return@launch
            try {
                // Stops playback from starting on its own when the subclass disallows autoplay for
                // this type. The READY handler also pauses in that case.
                if (!canAutoPlay(audioType)) {
                    player.playWhenReady = false
                }
                player.volume = 1f
                player.setMediaItem(
                    MediaItem.Builder().setUri(url).setTag(requestId).build()
                )
                Logger.error("playAudio", "--------------start prepare url: $url")
                player.prepare()
            } catch (e: Exception) {
                // Only the still-current request resets state, so a failed stale request cannot
                // clear a newer URL.
                if (requestId == requestCounter) {
                    onAudioError(audioType)
                    playing.value = false
                    currentUrl = ""
                    updateAudioStatus(QuestionAudioPlayStatus.ERROR)
                }
                Logger.logException(e)
            }

        }
    }

    /**
     * Mirrors the countdown timer's progress into Compose state and forwards each finish to
     * onCountDownFinished. Each call starts two more collectors, so a subclass should call it
     * once.
     */
    open fun initCountDownTimer() {
        viewModelScope.launch {
            countDownTimer.progress.collect { value ->
                Logger.error(
                    "----",
                    "-------countDown count::::----::${value}" + "----total:::${totalTime.floatValue}"
                )
                countDownProgress.floatValue = value

            }
        }
        viewModelScope.launch {
            countDownTimer.finishedFlow.collect {
                onCountDownFinished()
                Logger.error("----", "-------countDown finish---11111111111-")
            }
        }
    }

    open fun onCountDownFinished() {

    }

    /**
     * Example: totalTime 10 makes the progress start at 10 while the timer runs for 9.95 seconds.
     */
    open fun resetCountDownTimer(totalTime: Float) {
        if (countDownStarted) return
        countDownStarted = true
        viewModelScope.launch {
            this@PracticeBaseViewModel.totalTime.floatValue = totalTime
            countDownProgress.floatValue = totalTime
            countDownTimer.reset(newTotalTimeSeconds = totalTime - 0.05f)
            countDownTimer.start()
        }
    }

    open fun pauseCountDownTimer() {
        countDownTimer.pause()
    }

    open fun resumeCountDownTimer() {
        countDownTimer.resume2()
    }

    /**
     * Copies only the background count and duration from questionTimer into the question's
     * statistics, creating a StatisticsBean from pid and qid if none exists. It returns early when
     * the timer has no snapshot.
     */
    fun applyBackgroundStats(question: QuestionBean) {
        val (times, duration) = questionTimer.backgroundSnapshot() ?: return
        timedQuestionKey = null
        val statistics = question.statistics ?: StatisticsBean(question.pid, question.qid)
        statistics.bgTimes = times
        statistics.bgDuration = duration
        question.statistics = statistics
    }

    /**
     * Returns false and leaves the question untouched when questionTimer has no result. Otherwise
     * it copies all six metrics, also sets timeUsed to the item duration, and returns true.
     */
    fun applyQuestionStats(question: QuestionBean): Boolean {
        val result = questionTimer.result() ?: return false
        timedQuestionKey = null
        val statistics = question.statistics ?: StatisticsBean(question.pid, question.qid)
        statistics.itemDuration = result.itemDuration
        statistics.wallDuration = result.wallDuration
        statistics.bgTimes = result.bgTimes
        statistics.bgDuration = result.bgDuration
        statistics.pauseTimes = result.pauseTimes
        statistics.pauseDuration = result.pauseDuration
        question.statistics = statistics
        question.timeUsed = result.itemDuration
        return true
    }

    /**
     * On exit, stops timers and audio for good. On staying, hides the dialog, stops the
     * metric-timer pause opened under the EXIT_DIALOG source and restores whatever pauseEverything
     * recorded.
     */
    open fun onExitDialogResult(exit: Boolean) {
        if (exit) {
            exiting = true
            mainTimer.cancel()
            countDownTimer.cancel()
            stopAudio()
        } else {
            exiting = false
            exitDialogVisible.value = false
            stopMetricTimers(EXIT_DIALOG)
            resumeEverything()
        }
    }

    open fun requestExit() {
        // When reviewing error words, leaves straight for the home route with no dialog and no
        // timer pause.
        if (params.isViewErrorWords) {
            ZNavigator.popToRoute("home")
            return
        }
        if (exitDialogVisible.value) return
        exitDialogVisible.value = true
        // Pauses both metric timers under the EXIT_DIALOG source, which onExitDialogResult later
        // stops with the same source.
        pauseMetricTimers(PracticeItemTimer.Reason.DIALOG, EXIT_DIALOG)
    }

    /**
     * Records what was running before pausing it, so resumeEverything restarts only those things.
     */
    open fun pauseEverything() {
        isPaused = true
        mainTimerWasRunning = mainTimer.isRunning
        countDownWasRunning = countDownTimer.isRunning
        // A non-blank URL counts as playing, so audio that is still preparing is also resumed.
        audioWasPlaying = playing.value || currentUrl.isNotBlank()
        if (mainTimerWasRunning) {
            mainTimer.pause()
        }
        if (countDownWasRunning) {
            countDownTimer.pause()
        }
        if (audioWasPlaying) {
            pausePlayer()
        }
    }

    /**
     * The recorded flags are cleared after use, so a second resume without a new pause does
     * nothing.
     */
    open fun resumeEverything() {
        isPaused = false
        if (mainTimerWasRunning) {
            mainTimer.resume2()
        }
        if (countDownWasRunning) {
            countDownTimer.resume2()
        }
        if (audioWasPlaying && currentUrl.isNotBlank()) {
            resumePlayback()
        }
        mainTimerWasRunning = false
        countDownWasRunning = false
        audioWasPlaying = false
    }

    /**
     * Resets the session to the first question and stamps both question clocks with the current
     * wall time. An empty list leaves the placeholder question in place.
     */
    open fun startQuiz() {
        started.value = true
        val currentTime = System.currentTimeMillis()
        lastQuestionMillis = currentTime
        questionStartMillis = currentTime
        currentIndex.intValue = 0
        val question = questionList.getOrNull(currentIndex.intValue) ?: return
        currentQuestion.value = question
        // true stops leftover audio when the first question's key differs from the key shown
        // before.
        updateCurrentQuestion(0, true)
    }

    open fun onAudioStarted(audioType: PlayedAudioType) {
    }

    open fun onAudioError(audioType: PlayedAudioType) {

    }

    override fun onCleared() {
        super.onCleared()
        release()
        countDownTimer.cancel()
        mainTimer.cancel()
    }

    val isExiting: Boolean
        get() = exiting

    open fun onPlayerReady() {}

    open fun onAudioPrepared(audioType: PlayedAudioType, duration: Long) {
    }

    open fun canAutoPlay(audioType: PlayedAudioType): Boolean = true

    open fun onTimerHook() {}

    fun updateNextButton() {
        // Example: with 5 questions, index 4 shows the finish label and disables next; index 3
        // shows next.
        if (currentIndex.intValue >= (questionList.size - 1)) {
            buttonLabel.value = getString2(Res.R.string.practice_finish)
            nextEnabled.value = false
        } else {
            buttonLabel.value = getString2(Res.R.string.practice_next)
            nextEnabled.value = true
        }
    }

    /**
     * Starts the page timer only once per page and never after a duration has been cached.
     */
    fun startPageTimer() {
        if (!itemTimer.isRunning() && cachedItemDuration < 0L) {
            itemTimer.start()
        }
    }

    /**
     * Does nothing once a duration is cached or while this same question is already being timed.
     * Otherwise it seeds questionTimer with the background count and time saved on the question, 0
     * when absent.
     */
    fun startQuestionTimer(question: QuestionBean) {
        if (cachedItemDuration >= 0L) return
        val key = question.resolveQuestionId()
        if (questionTimer.isRunning() && timedQuestionKey == key) {
            return
        }
        timedQuestionKey = key
        questionTimer.setBackgroundStats(
            times = question.statistics?.bgTimes ?: 0,
            durationMs = question.statistics?.bgDuration ?: 0L
        )
    }

    /**
     * Returns the cached duration. If none is cached, it caches and returns the item timer's
     * result, or returns the fallback uncached when the timer has no result.
     */
    fun itemDurationOr(fallback: Long): Long {
        val cached = cachedItemDuration
        if (cached >= 0L) return cached
        val snapshot = itemTimer.result()
        return snapshot?.itemDuration?.also { cachedItemDuration = it } ?: fallback
    }

    /**
     * Publishes the question key and resets the speech status to WAIT, so observers wait for the
     * new question's audio. An index out of range changes nothing.
     */
    fun updateCurrentQuestion(
        index: Int,
        stopCurrentAudio: Boolean = false
    ) {
        val question = questionList.getOrNull(index) ?: run {
            return
        }
        val key = question.resolveQuestionId()
        if (stopCurrentAudio && questionKeyMutable.value != key) {
            stopAudio()
        }
        audioPlayStatus.value = QuestionAudioPlayStatus.WAIT
        questionKeyMutable.value = key
        showQuestionAt(index)
    }

    open fun onSpeechChanged(
        content: String?,
    ) {

    }

    /**
     * Cue sounds and other audio types never touch the question speech status.
     */
    private fun updateAudioStatus(status: QuestionAudioPlayStatus) {
        if (currentPlayedQuestionType != PlayedAudioType.QUESTION_SPEECH) return
        audioPlayStatus.value = status
    }

    /**
     * Builds the player inside a coroutine and completes playerReady only after the listener and
     * the three sounds are set up.
     */
    @OptIn(markerClass = [UnstableApi::class])
    fun initAudioPlayer() {
        audioInitJob = viewModelScope.launch {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build()
            // Small buffer limits from the companion constants, which keep the wait before short
            // speech clips start low.
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    MIN_BUFFER_MS,
                    MAX_BUFFER_MS,
                    BUFFER_FOR_PLAYBACK_MS,
                    BUFFER_FOR_REBUFFER_MS
                )
                .build()


            exoPlayer = ExoPlayer.Builder(getAppContext())
                .setLoadControl(loadControl)
                .setAudioAttributes(audioAttributes, false)
                .build()
            exoPlayer.playWhenReady = true
            exoPlayer.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    Logger.error("initExoPlayer", "-----------playbackState: $playbackState")
                    // Events from a superseded or stopped item are dropped before any state
                    // changes.
                    if (!isCurrentAudioPlaying()) return
                    this@PracticeBaseViewModel.playbackState = playbackState
                    when (playbackState) {
                        Player.STATE_IDLE -> {
                            playing.value = false
                        }

                        Player.STATE_READY -> {
                            Logger.error("initExoPlayer", "-----------playbackState: PREPARED")

                            onAudioPrepared(currentPlayedQuestionType, exoPlayer.duration)
                            updateAudioStatus(QuestionAudioPlayStatus.PREPARED)
                            // Plays only when not paused and the subclass allows autoplay for this
                            // type; otherwise it holds the prepared item paused.
                            if (!isPaused && canAutoPlay(currentPlayedQuestionType)) {
                                exoPlayer.play()
                                playing.value = true
                            } else {
                                exoPlayer.pause()
                                playing.value = false
                            }
                        }

                        Player.STATE_ENDED -> {
                            onAudioStarted(currentPlayedQuestionType)
                            updateAudioStatus(QuestionAudioPlayStatus.ENDED)

                            // Reset playing state
                            playing.value = false
                            // Clear current audio
                            currentUrl = ""
                            // Clearing the URL makes the finished item no longer current, so later
                            // events from it are ignored and the same URL can be requested again.
                            currentUrlQuestionKey = ""
                            currentPlayedQuestionType = PlayedAudioType.UNKNOWN
                        }
                    }

                }

                override fun onPlayerError(error: PlaybackException) {
                    super.onPlayerError(error)
                    if (isCurrentAudioPlaying().not()) return

                    onAudioError(currentPlayedQuestionType)
                    updateAudioStatus(QuestionAudioPlayStatus.ERROR)

                    // Reset playing state on error
                    playing.value = false
                    // Clear current audio on error
                    currentUrl = ""
                    currentUrlQuestionKey = ""
                }

                // Keeps playing in step with the player's own start and stop, for example audio
                // focus loss, but only for the current item.
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    super.onIsPlayingChanged(isPlaying)
                    if (!isCurrentAudioPlaying()) return
                    playing.value = isPlaying
                }
            })
            soundPlayer.loadSound(getAppContext(), Res.R.raw.sound_next)
            soundPlayer.loadSound(getAppContext(), Res.R.raw.sound_click)
            soundPlayer.loadSound(getAppContext(), Res.R.raw.sound_delete)
            playerReady.complete(Unit)
        }
        // If the init coroutine is cancelled or throws before completing playerReady, waiting
        // requests fail instead of hanging.
        audioInitJob?.invokeOnCompletion { throwable ->
            if (throwable != null && !playerReady.isCompleted) {
                playerReady.completeExceptionally(throwable)
            }
        }
    }

    open fun pausePlayer() {
        if (released) return
        if (::exoPlayer.isInitialized) {
            exoPlayer.pause()
            playing.value = false
        }
    }

    /**
     * Falls back to pausing when autoplay is disallowed for the current type, so a resume cannot
     * start audio that should wait.
     */
    open fun resumePlayback() {
        if (!canAutoPlay(currentPlayedQuestionType)) {
            pausePlayer()
            return
        }
        if (released) return
        if (::exoPlayer.isInitialized) {
            exoPlayer.play()
            playing.value = true
        }
    }

    /**
     * Returns null when init failed or release came first, including a release that happens after
     * the await succeeds.
     */
    private suspend fun awaitPlayer(): ExoPlayer? {
        try {
            playerReady.await()
        } catch (e: Exception) {
            return null
        }
        return if (released || !::exoPlayer.isInitialized) null else exoPlayer
    }

    /**
     * Pauses both the question timer and the page timer with the same reason and source.
     */
    fun pauseMetricTimers(reason: PracticeItemTimer.Reason, source: String = reason.name) {
        questionTimer.pause(reason, source)
        itemTimer.pause(reason, source)
    }

    /**
     * The source should match the one given to pauseMetricTimers, as with EXIT_DIALOG and BG in
     * this class.
     */
    fun stopMetricTimers(source: String) {
        questionTimer.stop(source)
        itemTimer.stop(source)
    }

    /**
     * Builds an android.resource URI from the package name and resource id, which ExoPlayer can
     * load like any other URI.
     */
    private fun rawResourceUri(@RawRes resId: Int): Uri =
        Uri.parse("android.resource://${getAppContext().packageName}/${resId}")

    /**
     * Uses elapsedRealtime, so the measured background span is not affected by wall-clock changes.
     */
    fun startBackground() {
        Logger.error("startBackground", "-------------backgroundTimes:::$backgroundTimes")
        if (inBackground) return
        backgroundTimes++
        backgroundStartMillis = SystemClock.elapsedRealtime()
        inBackground = true
        pauseMetricTimers(PracticeItemTimer.Reason.BG, source = PracticeItemTimer.Reason.BG.name)
    }

    fun endBackground() {
        Logger.error(
            "startBackground",
            "-------------backgroundTimes:::$backgroundTimes------startTime:::$backgroundStartMillis"
        )
        if (backgroundStartMillis >= 0 && inBackground) {
            // Example: entering the background at 10000 ms and returning at 13500 ms adds 3500 ms
            // to backgroundDuration.
            backgroundDuration += SystemClock.elapsedRealtime() - backgroundStartMillis
            backgroundStartMillis = -1L
            inBackground = false
            stopMetricTimers("BG")
        }
    }

    /**
     * Starts the countdown cue 60 ms after the call and shows the animation 20 ms after that.
     */
    fun startCountDownLottie() {
        viewModelScope.launch {
            delay(60)
            playStartCountDown()
            delay(20)
            countDownLottieVisible.value = true
        }
    }

    fun showQuestionAt(
        pageIndex: Int,
    ) {
        // Acts only in error-word review mode; for other modes this call changes nothing.
        if (params.isViewErrorWords) {
            val question = questionList.getOrNull(pageIndex) ?: return
            currentIndex.intValue = pageIndex
            currentQuestion.value = question
            pageIndexMutable.update { pageIndex }
        }
    }

    /**
     * An empty list finishes at once. On the last question it finishes and logs each answer with
     * its statistics; otherwise it advances one question.
     */
    open fun nextQuestion() {
        if (questionList.isEmpty()) {
            onFinished()
            return
        }
        val currentTime = System.currentTimeMillis()
        lastQuestionMillis = currentTime
        if (currentIndex.intValue >= (questionList.size - 1)) {
            onFinished()
            questionList.forEach {
                val answer = it.answer
                val statistics = it.statistics
                Logger.error(
                    "nextQuestion",
                    "---------question::::" + "$answer" + "-------statistics: " + Gson().toJson(statistics)
                )
            }
        } else {
            // The modulo leaves the value unchanged here, because this branch runs only when index
            // + 1 is at most size - 1.
            currentIndex.intValue = (currentIndex.intValue + 1) % questionList.size
            val question = questionList.getOrNull(currentIndex.intValue) ?: return
            currentQuestion.value = question
            updateNextButton()
        }

    }

    /**
     * True only when the player's current item has both the URL and the request id most recently
     * requested. Any stopAudio, release or newer request makes this false for older items.
     */
    private fun isCurrentAudioPlaying(): Boolean {
        if (released) return false
        if (!::exoPlayer.isInitialized) return false
        val player = exoPlayer
        val mediaItem = player.currentMediaItem ?: return false
        val config = mediaItem.localConfiguration ?: return false
        val currentStreamingUrl = config.uri?.toString() ?: return false
        val requestId = config.tag as? Long ?: return false
        return currentStreamingUrl == currentUrl && requestId == activeRequestId
    }

    abstract fun onFinished()

}
