/*
 * Holds the state of a photo-based dictation check. Captured photos wait in a current preview and
 * a committed list, are sent for character recognition, and the recognised characters are written
 * back into the listen-write questions before the practice report opens. Photos enter through
 * setCurrentPhoto and commitCurrentPreview; replacePhoto, removePreview and clearCurrentPreview
 * swap them out and hand the old bitmaps to a delayed recycle that skips any bitmap still
 * referenced. recognizePicsNew snapshots the photos and starts one run at a time behind the
 * isDisposed flag, which hideProgress, setRecognizing and recogFail clear and onCleared sets.
 * Replies reach applyRecognitionResults, which rebuilds each question's word units, crops each
 * character from its photo and marks it against the answer. Without photos, beginCheck and
 * runPendingCheck reset the answers to empty slots and open the report for manual grading.
 */
package com.drarevik.pratices.ui.photorecg

import Res.R
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drarevik.pratices.utils.BitmapFileUtil
import com.drarevik.pratices.utils.matchDictationAnswers
import com.drarevik.pratices.utils.PinYinUtil
import com.drarevik.pratices.views.camera.CapturedPhoto
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.practice.PracticeResultInfo
import com.tortetra.base.util.CnPracticeCacheJsonUtil
import com.tortetra.base.util.SPParamsUtil
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.AnswerState
import com.tortetra.common.projectbase.model.PRTextResultLineWordUnit
import com.tortetra.common.projectbase.model.PRWordCoordinate
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.projectbase.model.QuestionType
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.tortetra.network.model.NetWorkResponse
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Constructor values can be overwritten by init: from the cached practice when useCacheData is
 * set, otherwise from resultInfo.
 */
class PhotoRecogViewmodel(
    var categoryId: Int = CategoryType.CHINESE.value,
    var questions: List<QuestionBean>,
    var timeUsed: Long = 0L,
    var kidId: String = "",
    var sessionId: String = "",
    val useCacheData: Boolean = false,
    var planId: String = "",
    var resultInfo: PracticeResultInfo? = null,
    val isRetake: Boolean = false,
) : ViewModel() {
    init {
        // A blank kidId is filled from the current kid of the user provider before the cache
        // lookup, because the cache is keyed by kidId and planId.
        if (kidId.isNullOrBlankText()) {
            kidId = Interfaces.getUserProvider().getCurrentKid()?.kidId.orEmpty()
        }

        if (useCacheData) {
            // A missing or empty cache leaves the constructor values untouched.
            SPParamsUtil.getUncheckedQuestions(kidId, planId)?.let { cachedJson ->
                if (cachedJson.isNotEmpty()) {
                    // If fromJson yields null, questions still becomes an empty list, the time
                    // becomes 0, and kidId and sessionId become empty strings.
                    val cache = CnPracticeCacheJsonUtil.fromJson(cachedJson)
                    categoryId = CategoryType.CHINESE.value
                    questions = cache?.questions ?: emptyList()
                    timeUsed = cache?.time ?: 0L
                    // The cached kidId replaces the one used for the lookup above.
                    kidId = cache?.kidId ?: ""
                    sessionId = cache?.sessionId ?: ""
                    // resultInfo is rebuilt from the cache so that navigateToReport later reads
                    // the cached background count and time.
                    resultInfo = PracticeResultInfo(
                        questions,
                        categoryId,
                        timeUsed, kidId,
                        sessionId,
                        planId,
                        cache?.backgroundTimes ?: 0,
                        cache?.backgroundTime ?: 0L
                    )
                }
            }
        } else {
            // A null resultInfo resets these four fields to Chinese, 0 and empty strings, so a
            // planId passed to the constructor is overwritten too; questions and kidId are kept.
            categoryId = resultInfo?.categoryId ?: CategoryType.CHINESE.value
            timeUsed = resultInfo?.time ?: 0L
            sessionId = resultInfo?.sessionId ?: ""
            planId = resultInfo?.planId ?: ""
        }
    }

    val isLoading = mutableStateOf(false)

    // 当前正在预览/编辑的图片
    val currentPreview = mutableStateOf<PreviewBitmapBean?>(null)

    /**
     * Only written by updateRecognized.
     */
    val isRecognized = mutableStateOf(false)
    val progress = mutableIntStateOf(0)

    /**
     * True from the start of a recognition run until hideProgress, recogFail or navigateToReport
     * clears it.
     */
    val recognizing = mutableStateOf(false)
    /**
     * Committed photos in capture order; the current preview stays apart until
     * commitCurrentPreview appends it.
     */
    val previewBitmaps = mutableStateListOf<PreviewBitmapBean>()

    val showResult = mutableStateOf(false)

    /**
     * While true, recognizePicsNew does nothing; beginCheck clears it.
     */
    val isLocked = mutableStateOf(false)
    /**
     * Set by beginCheck and cleared by runPendingCheck.
     */
    val isCheckPending = mutableStateOf(false)

    /**
     * Builds a question for runTestMatch: pid and qid are random ints as strings, the title is
     * empty, and pinyin fills both pinyin fields.
     */
    private fun createQuestion(answer: String, pinyin: String) =
        QuestionBean(
            pid = Random.nextInt().toString(),
            qid = Random.nextInt().toString(),
            title = "",
            speechUrl = null,
            answer = answer,
            pinyin = pinyin,
            customPinYin = pinyin
        )


    /**
     * Leaves the capture flow and opens the report. The questions list is copied with toList for
     * both arguments, but the question objects themselves are shared.
     */
    private fun navigateToReport(needManualDictationGrading: Boolean = false) {
        recognizing.value = false
        ZNavigator.popBackStack() //返回到入口
        if (isRetake) {
            // 补测需要返回到入口的上一个页面
            ZNavigator.popBackStack()
        }
        // Background count and time come from resultInfo; every other value comes from the current
        // fields.
        ZNavigator.navigateWithArguments(
            "practice_report_page",
            mapOf(
                "questions" to questions.toList(),
                "resultInfo" to PracticeResultInfo(
                    questions.toList(),
                    categoryId,
                    timeUsed,
                    kidId,
                    sessionId,
                    planId,
                    resultInfo?.backgroundTimes ?: 0,
                    resultInfo?.backgroundTime ?: 0L
                ),
                "needManualDictationGrading" to needManualDictationGrading
            ))
    }

    /**
     * Snaps consecutive words of one handwritten line, in place, to a shared top and bottom edge
     * over words[start until start + lineLength]. Corners are indexed 0 top-left, 1 top-right, 2
     * bottom-right and 3 bottom-left, which is the order applyRecognitionResults writes them in.
     */
    private fun alignWordLines(
        words: MutableList<PRTextResultLineWordUnit>,
        start: Int,
        lineLength: Int
    ) {
        // A range that leaves the list returns without changing anything.
        if (start < 0 || start + lineLength > words.size) {
            return
        }
        val end = start + lineLength
        try {
            var firstIndex = start
            var last = words[firstIndex]
            var minY = last.coord[0].y
            var maxY = last.coord[2].y
            // A word joins the current run when it has the same non-empty picture id, starts at or
            // right of the previous word's right edge, and its top lies above the midpoint of that
            // edge. Example: a right edge running from y 10 to y 40 has midpoint 25, so a word
            // with top 15 joins, while a word with top 60 starts a new run.
            for (current in start + 1 until end) {
                val now = words[current]
                if (!now.oriPicId.isNullOrEmpty() &&
                    now.oriPicId == last.oriPicId &&
                    now.coord[0].x >= last.coord[1].x &&
                    now.coord[0].y < (last.coord[1].y + last.coord[2].y) / 2
                ) {
                    minY = minOf(now.coord[0].y, minY)
                    maxY = maxOf(now.coord[2].y, maxY)
                    last = now
                } else {
                    if (current - firstIndex > 1) { // 对多行及以上的数据进行行校正
                        // A run of two or more words gets the run's minimum top on corners 0 and 1
                        // and its maximum bottom on corners 2 and 3. A single word keeps its own
                        // box.
                        while (firstIndex < current) {
                            words[firstIndex].coord[0].y = minY
                            words[firstIndex].coord[1].y = minY
                            words[firstIndex].coord[2].y = maxY
                            words[firstIndex].coord[3].y = maxY
                            firstIndex++
                        }
                    }
                    // The word that broke the run starts the next run with its own bounds.
                    last = words[current]
                    minY = last.coord[0].y
                    maxY = last.coord[2].y
                    firstIndex = current
                }
            }
            // 最后一段同样进行行校正
            if (end - firstIndex > 1) {
                // Inside the loop a run is only flushed when a later word breaks it, so the final
                // run is written here.
                while (firstIndex < end) {
                    words[firstIndex].coord[0].y = minY
                    words[firstIndex].coord[1].y = minY
                    words[firstIndex].coord[2].y = maxY
                    words[firstIndex].coord[3].y = maxY
                    firstIndex++
                }
            }
        } catch (e: Exception) {
            // Any exception, such as a word with fewer than four corners, is logged; words
            // adjusted before it keep their new values.
            Logger.e(e)
        }
    }

    /**
     * Resets the run flag and the recognizing state at once, then drops the committed photos on
     * viewModelScope's main dispatcher. currentPreview is left as it is.
     */
    private fun recogFail() {
        isDisposed.set(false)
        recognizing.value = false
        viewModelScope.launch {
            isDisposed.set(false)
            previewBitmaps.clear()
            recognizing.value = false
        }
    }

    /**
     * Starts recognition of every committed photo plus the uncommitted preview. compareAndSet lets
     * only the call that flips isDisposed from false to true start a run, so repeated calls during
     * a run, or any call after onCleared, do nothing.
     */
    fun recognizePicsNew() {
        if(isLocked.value){
            return
        }

        // A snapshot: changes to previewBitmaps during the run do not reach this run.
        val bitmaps = previewBitmaps.toList() + listOfNotNull(currentPreview.value)
        if (bitmaps.isEmpty()) {
            return
        }
        val disposable = isDisposed.compareAndSet(false, true)
        if (disposable) {
            recognizing.value = true

            // Hands the snapshot to the list overload on the default dispatcher.
            viewModelScope.launch(Dispatchers.Default) {
                recognizePicsNew(bitmaps)
            }
        }
    }

    /**
     * After 500 ms, recycles the item's bitmap and previewBitmap unless a bitmap is already
     * recycled or some photo in the list or the current preview still holds the same object,
     * compared with ==. The check uses the lists as they are at that later time.
     */
    private fun recycleUnusedBitmaps(item: PreviewBitmapBean) {
        viewModelScope.launch {
            delay(500)
            val bitmaps = previewBitmaps.toList() + listOfNotNull(currentPreview.value)
            listOf(item.bitmap, item.previewBitmap).filterNotNull().forEach { bitmap ->
                if (!bitmap.isRecycled && bitmaps.none { it.bitmap == bitmap || it.previewBitmap == bitmap }) {
                    bitmap.recycle()
                }
            }
        }
    }

    /**
     * Source of picture ids "1", "2" and so on in capture order; an id is never reused within this
     * ViewModel, even after its photo is removed.
     */
    var picIdCounter = 1

    /**
     * True while a recognition run is active and after onCleared.
     */
    private val isDisposed = AtomicBoolean(false)

    /**
     * Swaps the bitmaps of the photo with this picId while keeping its id and position. The
     * current preview is checked first, then the committed list.
     */
    fun replacePhoto(picId: String, photo: CapturedPhoto) {
        val current = currentPreview.value
        if (current?.picId == picId) {
            currentPreview.value = PreviewBitmapBean(photo.bitmap, picId, photo.previewBitmap)
            recycleUnusedBitmaps(current)
            return
        }

        val index = previewBitmaps.indexOfFirst { it.picId == picId }
        // An unknown id leaves nothing to own the new photo, so its bitmaps are recycled at once.
        if (index < 0) {
            photo.recycleBitmaps()
            return
        }

        val old = previewBitmaps[index]
        previewBitmaps[index] = PreviewBitmapBean(photo.bitmap, picId, photo.previewBitmap)
        recycleUnusedBitmaps(old)
    }

    /**
     * 将当前预览图片加入已拍图片列表
     */
    fun commitCurrentPreview() {
        // The bean moves into the list as it is, so no bitmaps are recycled.
        currentPreview.value?.let {
            previewBitmaps.add(it)
        }
        currentPreview.value = null
    }

    /**
     * 设置当前预览图片，返回新的图片ID
     */
    fun setCurrentPhoto(photo: CapturedPhoto): String {
        // Post-increment: the first call returns "1" and leaves the counter at 2. An earlier
        // uncommitted preview is replaced here without recycling.
        val picId = picIdCounter++.toString()
        currentPreview.value =
            PreviewBitmapBean(photo.bitmap, picId, photo.previewBitmap)
        return picId
    }

    /**
     * Writes one recognition reply into the listen-write questions. Each recognised character
     * carries the picture id it was found in, and that id selects both the snapshot used for
     * cropping and the scale that maps its corners back onto the full bitmap.
     */
    private fun applyRecognitionResults(
        result: PicRecogResultBean,
        snapshots: List<PreviewBitmapBean>,
        coordinateScales: Map<String, Pair<Float, Float>>
    ) {
        val snapshotMap = snapshots.associateBy { it.picId }
        result.results.orEmpty().forEach { recognition ->
            val question = questions.firstOrNull {
                // Replies with an unknown pid or for another question type are skipped.
                it.pid == recognition.pid && it.ptype == QuestionType.CN_LISTEN_WRITE_131.value
            } ?: return@forEach
            val answer = question.answers?.firstOrNull().orEmpty()
            // The question's existing list is reused and refilled; a null list is replaced by a
            // new one.
            val words = question.userAnswerWords ?: arrayListOf<PRTextResultLineWordUnit>().also {
                question.userAnswerWords = it
            }
            // Crops from an earlier reply are recycled before their units are dropped.
            words.forEach { unit ->
                unit.picture?.takeIf { !it.isRecycled }?.recycle()
            }
            words.clear()

            // Units are appended in reply order, so unit i is compared with answer character i.
            recognition.chars.orEmpty().forEachIndexed { index, charResult ->
                if (charResult.character?.isNullOrBlankText() == true) {
                    words.add(PRTextResultLineWordUnit.empty())
                } else {
                    val snapshot = snapshotMap[charResult.id]
                    val scale = coordinateScales[charResult.id]
                    // Points are given in the space of the scaled upload, so dividing by the scale
                    // returns them to the snapshot bitmap, clamped to its size. Example: scale 0.5
                    // and x 300 give 600, capped at the width. A missing location falls back to
                    // four corners at (0, 0).
                    val coordinates = charResult.location?.let { location ->
                        val sourceWidth = snapshot?.bitmap?.width ?: 0
                        val sourceHeight = snapshot?.bitmap?.height ?: 0
                        if (scale != null && sourceWidth > 0 && sourceHeight > 0) {
                            listOf(
                                location.topLeft, location.topRight,
                                location.rightBottom, location.leftBottom
                            ).map { point ->
                                PRWordCoordinate(
                                    (point.x / scale.first).roundToInt()
                                        .coerceIn(0, sourceWidth),
                                    (point.y / scale.second).roundToInt()
                                        .coerceIn(0, sourceHeight)
                                )
                            }
                        } else {
                            // Without a scale or a known bitmap size, the points are used
                            // unscaled.
                            listOf(
                                location.topLeft, location.topRight,
                                location.rightBottom, location.leftBottom
                            )
                        }
                    } ?: List(4) { PRWordCoordinate(0, 0) }
                    // direction counts quarter turns, so 1 becomes an angle of 90 degrees, which
                    // is used later when cropping.
                    words.add(
                        PRTextResultLineWordUnit(
                            coordinates,
                            charResult.character.orEmpty(),
                            0f,
                            PRWordCoordinate(0, 0),
                            (charResult.direction ?: 0) * 90f,
                            null,
                            oriPicId = charResult.id
                        ).apply {
                            // A character is RIGHT only when it equals the answer character at the
                            // same index. A character past the answer's end is compared against
                            // null and is WRONG.
                            answerState().value =
                                if (answer.getOrNull(index)?.toString() == charResult.character) {
                                    AnswerState.RIGHT
                                } else {
                                    AnswerState.WRONG
                                }
                        }
                    )
                }
            }

            // Alignment runs once every unit exists, so it sees the whole line; a single unit
            // needs none.
            if (words.size > 1) {
                alignWordLines(words, 0, words.size)
            }
            // Empty units, and units whose picture id has no snapshot or bitmap, get no crop.
            words.forEach { word ->
                if (!word.isEmpty()) {
                    snapshotMap[word.oriPicId]?.let { snapshot ->
                        val bitmap = snapshot.bitmap ?: return@forEach
                        val imageWidth = bitmap.width
                        val imageHeight = bitmap.height
                        // Only y is clamped here, because alignment can move tops and bottoms; x
                        // was clamped only on the scaled path.
                        word.coord.forEach { coordinate ->
                            coordinate.y = coordinate.y.coerceIn(0, imageHeight)
                        }
                        word.picture = BitmapFileUtil.cropByCorners(
                            bitmap,
                            word.coord,
                            imageWidth.toFloat(),
                            imageHeight.toFloat(),
                            word.angle
                        )
                    }
                }
            }
            // Missing characters are padded with empty units so that each answer character has a
            // slot; extra recognised characters are kept.
            while (words.size < answer.length) {
                words.add(PRTextResultLineWordUnit.empty())
            }
            // With no units at all, as with an empty answer and an empty reply, any is false and
            // the question is RIGHT.
            question.answerState().value =
                if (words.any { it.answerState().value != AnswerState.RIGHT }) {
                    AnswerState.WRONG
                } else {
                    AnswerState.RIGHT
                }
        }
    }

    /**
     * 删除指定图片
     */
    fun removePreview(item: PreviewBitmapBean,showToast:Boolean = true) {
        // Removal uses the bean's equality. Only an actual removal recycles bitmaps and shows the
        // string-resource toast.
        val removed = previewBitmaps.remove(item)
        if (removed) {
            recycleUnusedBitmaps(item)
            if(showToast){
                showShortAppText(getString2(R.string.d0))
            }
        }
    }

    fun clearCurrentPreview() {
        // Without a current preview, nothing happens.
        val current = currentPreview.value ?: return
        currentPreview.value = null
        recycleUnusedBitmaps(current)
    }

    /**
     * 重置听写字位置信息
     */
    private fun resetListenWriteAnswers() {
        // Each listen-write question loses its crops, which are recycled, and gets one empty unit
        // per character of its first answer, or none if there is no answer. It is then marked
        // unanswered.
        val listenWriteQuestions =
            questions.filter { it.ptype == QuestionType.CN_LISTEN_WRITE_131.value }
        listenWriteQuestions.forEach { question ->
            val answer = question.answers?.firstOrNull()
            val len = answer?.length ?: 0
            if (question.userAnswerWords == null) {
                question.userAnswerWords = arrayListOf()
            }
            question.userAnswerWords?.forEach {
                it.picture?.takeIf { bitmap -> !bitmap.isRecycled }?.recycle()
            }
            question.userAnswerWords?.clear()

            repeat(len) {
                question.userAnswerWords?.add(PRTextResultLineWordUnit.empty())
            }

            question.answerState().value = AnswerState.UNANSWERED
        }
    }

    /**
     * 设置等待检查标志
     */
    fun beginCheck() {
        // Clearing isLocked lets recognizePicsNew run again; isCheckPending is the flag the check
        // dialog clears before it calls runPendingCheck.
        isLocked.value = false
        isCheckPending.value = true
    }

    /**
     * 执行等待中的检查
     */
    fun runPendingCheck() {
        // Called by the check dialog, which clears isCheckPending (its showDialog) before calling back.
        // 重置状态
        resetListenWriteAnswers()
        isCheckPending.value = false
        // Without a photo the dictation is marked by hand in the report, on the empty slots set above.
        navigateToReport(needManualDictationGrading = true)
    }

    /**
     * Runs matchDictationAnswers on eleven fixed questions and a fixed student string with its
     * pinyin. The questions built here are local, and the questions field is not changed.
     */
    fun runTestMatch() {
        viewModelScope.launch {
            val newQuestions = mutableListOf<QuestionBean>().apply {


                add(
                    createQuestion(
                        answer = "第一题",
                        pinyin = toPinyin("第一题")
                    )
                )
                add(
                    createQuestion(
                        answer = "高兴",
                        pinyin = toPinyin("高兴")
                    )
                )
                add(
                    createQuestion(
                        answer = "花朵",
                        pinyin = toPinyin("花朵")
                    )
                )
                add(
                    createQuestion(
                        answer = "国家",
                        pinyin = toPinyin("国家")
                    )
                )
                add(
                    createQuestion(
                        answer = "好孩子",
                        pinyin = toPinyin("好孩子")
                    )
                )
                add(
                    createQuestion(
                        answer = "红领巾",
                        pinyin = toPinyin("红领巾")
                    )
                )
                add(
                    createQuestion(
                        answer = "动物园",
                        pinyin = toPinyin("动物园")
                    )
                )
                add(
                    createQuestion(
                        answer = "高高兴兴",
                        pinyin = toPinyin("高高兴兴")
                    )
                )
                add(
                    createQuestion(
                        answer = "自言自语",
                        pinyin = toPinyin("自言自语")
                    )
                )

                add(
                    createQuestion(
                        answer = "大",
                        pinyin = toPinyin("大")
                    )
                )
                add(
                    createQuestion(
                        answer = "老师",
                        pinyin = toPinyin("老师")
                    )
                )
            }

            val stuAnswer =
                "这是第题高兴兴花多国家好子中红页巾云物源自言自语太学生"

            matchDictationAnswers(
                newQuestions, stuAnswer, toPinyin(stuAnswer)
            )
        }
    }

    /**
     * Converts each character separately with PinYinUtil and joins the results with single spaces,
     * leaving none after the last. Three characters give three results and two spaces; an empty
     * string gives an empty string.
     */
    private fun toPinyin(answer: String): String {
        return buildString {
            answer.forEachIndexed { index, char ->
                append(PinYinUtil.toPinyin(char.toString()))
                if (index < answer.length - 1) {
                    append(" ")
                }
            }
        }
    }

    /** Posts the prepared images to the recognition endpoint (recognizePicsMatch). */
    internal fun sendOcrRequest(
        images: List<PicRecogImagePram>,
        snapshots: List<PreviewBitmapBean>,
        coordinateScales: HashMap<String, Pair<Float, Float>>
    ) {
        // Launched on viewModelScope's main dispatcher.
        viewModelScope.launch { recognizePicsMatch(images, snapshots, coordinateScales) }
    }

    /** Applies one recognition reply off the main thread (applyRecognitionResult). */
    internal fun handleRecognitionResponse(
        result: NetWorkResponse<PicRecogResultBean>,
        snapshots: List<PreviewBitmapBean>,
        coordinateScales: HashMap<String, Pair<Float, Float>>
    ) {
        // Runs on the default dispatcher, so handling the reply stays off the main thread; this
        // ViewModel is passed to the handler.
        viewModelScope.launch(Dispatchers.Default) {
            applyRecognitionResult(result, this@PhotoRecogViewmodel, snapshots, coordinateScales)
        }
    }

    /**
     * Module-visible entry to applyRecognitionResults; it changes questions and bitmaps on
     * whatever thread calls it.
     */
    internal fun applyOcrResult(
        result: PicRecogResultBean,
        snapshots: List<PreviewBitmapBean>,
        coordinateScales: Map<String, Pair<Float, Float>>
    ) = applyRecognitionResults(result, snapshots, coordinateScales)

    fun updateRecognized(recognized: Boolean) {
        isRecognized.value = recognized
    }

    /** Recognition ended without a result: the pictures stay, a new run may start. */
    fun hideProgress() {
        recognizing.value = false
        isDisposed.set(false)
    }

    /** Recognition ended with its result applied: the report opens with the recognised marks. */
    fun setRecognizing() {
        isDisposed.set(false)
        navigateToReport()
    }

    internal suspend fun finishRecognition() {
        // Switches to the main dispatcher, because setRecognizing changes Compose state and
        // navigates.
        withContext(Dispatchers.Main) { setRecognizing() }
    }

    internal fun reportOutOfMemory() {
        // Both failure reports act alike: recogFail resets the run and drops the committed photos,
        // and the failure snackbar is then shown from viewModelScope.
        recogFail()
        viewModelScope.launch { showRecogFailSnackBar() }
    }

    internal fun reportPrepareFailure() {
        recogFail()
        viewModelScope.launch { showRecogFailSnackBar() }
    }

    override fun onCleared() {
        // Once this flag is set, every later recognizePicsNew call fails compareAndSet.
        isDisposed.set(true)
        // Each photo's bitmaps are recycled through CapturedPhoto before the list and the preview
        // are emptied.
        previewBitmaps.forEach {
            CapturedPhoto(it.bitmap, it.previewBitmap).recycleBitmaps()
        }
        previewBitmaps.clear()
        currentPreview.value?.let {
            CapturedPhoto(it.bitmap, it.previewBitmap).recycleBitmaps()
        }
        currentPreview.value = null
        super.onCleared()
    }

}
