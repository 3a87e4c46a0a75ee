/*
 * Fetches practice questions for a child from the server and turns the replies into
 * QuestionFeedback objects. getPracticeQuestions picks a fetcher by PracticeType. Each fetcher
 * suspends the coroutine, posts to a subject-specific path through RetrofitUtil.requestServiceAPI,
 * stores the Call in RetrofitUtil.callMap under a request tag, and enqueues a callback that holds
 * the continuation. The top-level extensions do the shared shaping: toFeedback fills each
 * problem's display fields per subject, buildPreview assembles the preview block, isWeakPoint and
 * toFeedbackMarkingWeak flag weak points, and toErrPracticePayload builds the JSON body for the
 * mistake-book range request.
 */
package com.tortetra.base.util

import com.google.gson.JsonParser
import com.tortetra.base.model.CategoryType
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.PracticeType
import com.tortetra.common.projectbase.model.PreviewResData
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.projectbase.model.QuestionFeedback
import com.tortetra.common.projectbase.model.QuestionResData
import com.tortetra.common.projectbase.model.QuestionShowType
import com.tortetra.common.projectbase.model.StatisticsBean
import com.tortetra.network.util.RetrofitUtil
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Public entry to the same preview logic that toFeedback uses; it is null when the response has
 * neither a problemPreview nor a non-empty knowledgeGroups list.
 */
fun QuestionResData.toPreview(): PreviewResData? = buildPreview()

/**
 * Matches a problem against weak-point codes. Example: with kpCode null, grammarPointId "g1",
 * subType "s2" and weakPoints holding only "s2", the fallback check finds "s2" and returns true;
 * had kpCode been "k1", the answer would rest on "k1" alone and be false.
 */
fun QuestionBean.isWeakPoint(weakPoints: Collection<String>): Boolean {
    // A knowledge point code, when present, decides alone
    kpCode?.takeIf { it.isNotBlank() }?.let { return weakPoints.contains(it) }
    // listOfNotNull drops null entries and blank ones are skipped, so a problem with no usable
    // code is never weak.
    return listOfNotNull(grammarPointId, subType).any { it.isNotBlank() && weakPoints.contains(it) }
}

/**
 * Builds the body for the mistake-book range request from the stored JSON string. A null source
 * string gives null, and runCatching turns any failure, such as text that is not a JSON object,
 * into null, so getErrPracticeQuestions skips the request.
 */
fun PracticeParams.toErrPracticePayload(): String? = runCatching {
    val payload = errPracticePayloadJson?.let { JsonParser.parseString(it).asJsonObject } ?: return null
    // addProperty replaces any key of the same name, so these values override whatever the stored
    // payload already held.
    payload.addProperty("kidId", childId)
    payload.addProperty("subject", categoryId)
    payload.addProperty("startPractice", true)
    // Only English requests carry lessonId, and it is fixed at 0.
    if (categoryId == CategoryType.ENGLISH.value) {
        payload.addProperty("lessonId", 0)
    }
    payload.toString()
}.getOrNull()

/**
 * Shapes a server reply for display by mutating each problem in place. The question text comes
 * from a different field per subject: pinyin for Chinese, answer for English with translation as
 * the description, and content for Math. Any other categoryId leaves question and show type
 * untouched but still sets statistics.
 */
fun QuestionResData.toFeedback(categoryId: Int): QuestionFeedback {
    problems?.forEach { problem ->
        problem.statistics = StatisticsBean(problem.pid, problem.qid)
        when (categoryId) {
            CategoryType.CHINESE.value -> {
                problem.question = problem.pinyin ?: ""
                problem.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                problem.userAnswerWords = arrayListOf()
            }
            CategoryType.ENGLISH.value -> {
                problem.question = problem.answer ?: ""
                problem.questionDesc = problem.translation
                problem.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                // Only grammarPointId is checked here; a null or blank id, or a null
                // weakGrammarPoints list, gives false.
                problem.isEnglishGrammarWeakPoint =
                    !problem.grammarPointId.isNullOrBlankText() &&
                        (weakGrammarPoints?.contains(problem.grammarPointId) == true)
            }
            CategoryType.MATH.value -> {
                problem.question = problem.content ?: ""
                problem.questionShowType = QuestionShowType.MATH_INPUT.value
            }
        }
    }
    // The fourth and fifth arguments are true and an empty message here, while the callback's
    // failure paths pass false and an error message in the same slots.
    return QuestionFeedback(
        sessionId,
        problems,
        buildPreview(),
        true,
        "",
        flashcardMode
    )
}

/**
 * Runs toFeedback, then for English recomputes isEnglishGrammarWeakPoint with isWeakPoint, which
 * also weighs kpCode and subType and so can overwrite the grammar-only flag. Example: a problem
 * whose grammarPointId is not weak but whose kpCode is in weakGrammarPoints ends up flagged.
 */
fun QuestionResData.toFeedbackMarkingWeak(categoryId: Int): QuestionFeedback {
    val feedback = toFeedback(categoryId)
    if (categoryId == CategoryType.ENGLISH.value) {
        // A null weak list becomes empty, so every English problem is then marked not weak.
        val weakPoints = weakGrammarPoints ?: emptyList()
        problems.orEmpty().forEach { problem ->
            problem.isEnglishGrammarWeakPoint = problem.isWeakPoint(weakPoints)
        }
    }
    return feedback
}

/**
 * An existing problemPreview is preferred; otherwise one is created only when knowledgeGroups is
 * non-empty.
 */
private fun QuestionResData.buildPreview(): PreviewResData? {
    val preview = problemPreview
        ?: knowledgeGroups?.takeIf { it.isNotEmpty() }
            ?.let { PreviewResData(null, null, null, chapter, it) }
    if (preview == null) {
        return null
    }
    // These assignments run for both sources, so an existing problemPreview has its chapter and
    // knowledgeGroups overwritten from the response, even with null.
    preview.chapter = chapter
    preview.knowledgeGroups = knowledgeGroups
    // A null unreviewed counts as false.
    preview.unreviewed = unreviewed == true
    return preview
}


/**
 * Holds no fields of its own; the state that pending requests share is RetrofitUtil.callMap, keyed
 * by request tag.
 */
object PracticeQuestionManager {

    suspend fun getDailyQuestionList(
        categoryId: Int,
        kidId: String,
        sessionId: String,
        requestTag: String = "practice-daily"
    ): QuestionFeedback? =
        suspendCancellableCoroutine { continuation ->
            val url = when {
                // Any categoryId other than Chinese or Math, English included, uses the English
                // path.
                categoryId == CategoryType.CHINESE.value -> "api/app/v1/daily/chinese"
                categoryId == CategoryType.MATH.value -> "api/app/v1/daily/math"
                else -> "api/app/v1/daily/english"
            }
            val param: MutableMap<String, String> = LinkedHashMap()
            param["kidId"] = kidId
            param["sessionId"] = sessionId
            val call = RetrofitUtil.requestServiceAPI
                .postMap(url, param)
            // The same tag goes to the callback, so the entry can be removed under that key once
            // the call finishes.
            RetrofitUtil.callMap.put(requestTag, call)
            call.enqueue(
                DailyQuestionCallback(
                    requestTag, true, false, continuation, categoryId
                )
            )
        }

    /**
     * 获取每日测试题目
     */
    suspend fun getDailyTestQuestionList(
        categoryId: Int,
        kidId: String,
        sessionId: String
    ): QuestionFeedback? =
        suspendCancellableCoroutine { continuation ->
            val group = "api/api/chinese/mock/session"
            val param: MutableMap<String, String> = LinkedHashMap()
            param["kidId"] = kidId
            param["sessionId"] = sessionId
            val call = RetrofitUtil.requestServiceAPI
                .postMap(group, param)
            // Here the path itself serves as both the callMap key and the callback's tag.
            RetrofitUtil.callMap.put(group, call)
            call.enqueue(
                DailyTestQuestionCallback(
                    group, true, false, continuation, categoryId
                )
            )
        }

    /**
     * 获取错题弱项练习题目
     */
    suspend fun getErrBookWeakQuestions(
        categoryId: Int,
        kidId: String,
        textbookId: String,
        errBookRange: Int,
        errBookUnit: Int, // 单元
        errBookQuestionCount: Int, // 出题数量
        errBookErrCountOption: Int, // 错题次数
        requestTag: String = "practice-error-book"
    ): QuestionFeedback? =
        suspendCancellableCoroutine { continuation ->
            val param: MutableMap<String, Any> = LinkedHashMap()
            param["kidId"] = kidId
            param["textbookId"] = textbookId
            param["unitId"] = errBookUnit
            param["range"] = errBookRange
            param["questionLimit"] = errBookQuestionCount
            param["subject"] = categoryId
            param["appearCountFilter"] = errBookErrCountOption
            val call = RetrofitUtil.requestServiceAPI
                .postMap("api/app/v1/mistake/notebook/practise", param)
            RetrofitUtil.callMap.put(requestTag, call)
            call.enqueue(
                ErrBookWeakQuestionsCallback(
                    requestTag, true, false, continuation, categoryId
                )
            )
        }

    /**
     * 获取错题本范围练习
     */
    private suspend fun getErrPracticeQuestions(
        params: PracticeParams,
        requestTag: String
    ): QuestionFeedback? {
        // The payload is built before suspending, so an unusable payload returns null with no
        // request and no callMap entry.
        val jsonParams = params.toErrPracticePayload() ?: return null
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation {
                // On coroutine cancellation, requestTag is handed to RetrofitUtil.cancel; this is
                // the key the call is stored under below.
                RetrofitUtil.cancel(requestTag)
            }
            val requestBody =
                jsonParams.toRequestBody("application/json; charset=utf-8".toMediaType())
            val call = RetrofitUtil.requestServiceAPI
                .postRawBody("api/app/v2/mistake/notebook/range", requestBody)
            RetrofitUtil.callMap.put(requestTag, call)
            // This callback receives the whole params object rather than just categoryId.
            call.enqueue(
                ErrPracticeQuestionsCallback(
                    requestTag,
                    true,
                    false,
                    continuation,
                    params
                )
            )
        }
    }

    /**
     * 获取计划练习题目
     */
    suspend fun getPlanQuestions(
        categoryId: Int,
        kidId: String,
        planId: String,
        requestTag: String = "practice-plan"
    ): QuestionFeedback? =
        suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation {
                RetrofitUtil.cancel(requestTag)
            }
            val param: MutableMap<String, String> = LinkedHashMap()
            param["kidId"] = kidId
            param["planId"] = planId
            val call = RetrofitUtil.requestServiceAPI
                .postMap("api/app/v2/plan/fetch", param)
            RetrofitUtil.callMap.put(requestTag, call)
            call.enqueue(
                PlanQuestionCallback(
                    requestTag, true, false, continuation, categoryId
                )
            )
        }

    /**
     * 获取题目
     */
    suspend fun getPracticeQuestions(params: PracticeParams, requestTag: String): QuestionFeedback? {
        // Dispatches by practice type and returns null whenever the required inputs are missing or
        // the type is not listed.
        when (params.practiceType) {
            PracticeType.EXAM_VOCABULARY_LEARN_PLAN, PracticeType.EXAM_VOCABULARY_REVIEW_PLAN, PracticeType.REVIEW_PLAN, PracticeType.ERR_WEAK_PLAN -> {
                // A null or blank planId skips the request and yields null.
                return params.planId?.takeIf { it.isNotBlank() }?.let {
                    getPlanQuestions(
                        params.categoryId,
                        params.childId,
                        it,
                        requestTag
                    )
                }
            }

            PracticeType.WEAK -> {
                return getWeakQuestions(
                    params.categoryId,
                    params.childId,
                    params.weakGroups.orEmpty(),
                    params.weakRangeId,
                    requestTag
                )
            }

            PracticeType.TODAY_ERR -> {
                return getTodayErrQuestions(
                    params.categoryId,
                    params.childId,
                    requestTag
                )
            }

            PracticeType.DAILY -> {
                // A null sessionId is sent as an empty string rather than skipping the request.
                return getDailyQuestionList(
                    params.categoryId,
                    params.childId,
                    params.sessionId.orEmpty(),
                    requestTag
                )
            }

            PracticeType.UNIT -> {
                val textbookId = params.textbookId
                // Needs both a non-empty textbookId and a non-empty unitIdList, otherwise control
                // leaves the when and returns null. The !! below relies on this check.
                if (textbookId?.isNotEmpty() == true && params.unitIdList?.isNotEmpty() == true) {
                    return getUnitQuestions(
                        params.categoryId,
                        params.childId,
                        textbookId,
                        params.unitIdList!!,
                        params.wordSettingType,
                        requestTag
                    )
                }
            }

            PracticeType.ERROR_BOOK -> {
                // Math always qualifies; other subjects need grade >= 0. Example: English with
                // grade -1 falls through to return null.
                if (params.categoryId == CategoryType.MATH.value || params.grade >= 0) {
                    return getErrBookWeakQuestions(
                        params.categoryId,
                        params.childId,
                        params.textbookId.orEmpty(),
                        params.errBookRange,
                        params.errBookUnit,
                        params.errBookQuestionCount,
                        params.errBookErrCountOption,
                        requestTag
                    )
                }
            }

            PracticeType.ERROR_BOOK_RANGE -> {
                // Only this branch uses the JSON-body request built from the params payload.
                return getErrPracticeQuestions(params, requestTag)
            }

            else -> {
            }
        }

        return null
    }

    /**
     * 获取今日错题题目
     */
    suspend fun getTodayErrQuestions(
        categoryId: Int,
        kidId: String,
        requestTag: String = "practice-today-error"
    ): QuestionFeedback? =
        suspendCancellableCoroutine { continuation ->
            val param: MutableMap<String, Any> = LinkedHashMap()
            param["kidId"] = kidId
            param["subject"] = categoryId
            val call = RetrofitUtil.requestServiceAPI
                .postMap("api/app/v1/mistake/notebook/today/practise", param)
            RetrofitUtil.callMap.put(requestTag, call)
            call.enqueue(
                TodayErrQuestionsCallback(
                    requestTag, true, false, continuation, categoryId
                )
            )
        }

    /**
     * 获取单元巩固练习题目
     */
    suspend fun getUnitQuestions(
        categoryId: Int,
        kidId: String,
        textbookId: String,
        units: List<String>,
        wordSettingType: Int,
        requestTag: String = "practice-unit"
    ): QuestionFeedback? =
        suspendCancellableCoroutine { continuation ->
            val url = when (categoryId) {
                CategoryType.ENGLISH.value -> "api/app/v1/target/unit/english"
                CategoryType.CHINESE.value -> "api/app/v1/target/unit/chinese"
                else -> ""
            }
            val param: MutableMap<String, Any> = LinkedHashMap()
            param["kidId"] = kidId
            param["textbookId"] = textbookId
            param["unitIdList"] = units
            param["settingType"] = wordSettingType
            val call = RetrofitUtil.requestServiceAPI
                .postMap(url, param)
            RetrofitUtil.callMap.put(requestTag, call)
            call.enqueue(
                UnitQuestionsCallback(
                    requestTag, true, false, continuation, categoryId
                )
            )
        }

    /**
     * 获取弱项巩固题目
     */
    suspend fun getWeakQuestions(
        categoryId: Int,
        kidId: String,
        weakGroups: List<Int>,
        range: Int,
        requestTag: String = "practice-weak"
    ): QuestionFeedback? =
        suspendCancellableCoroutine { continuation ->
            val url = when {
                categoryId == CategoryType.MATH.value -> {
                    "api/app/v1/target/weakness/math"
                }

                categoryId == CategoryType.CHINESE.value -> {
                    "api/app/v1/weakness/practise/chinese"
                }

                categoryId == CategoryType.ENGLISH.value -> {
                    "api/app/v1/weakness/practise/english"
                }

                else -> ""
            }
            val param: MutableMap<String, Any> = LinkedHashMap()
            param["kidId"] = kidId
            param["range"] = range
            param["subject"] = categoryId
            param["selectedIndices"] = weakGroups
            val call = RetrofitUtil.requestServiceAPI
                .postMap(url, param)
            RetrofitUtil.callMap.put(requestTag, call)
            call.enqueue(
                WeakQuestionsCallback(
                    requestTag, true, false, continuation, categoryId
                )
            )
        }
}
