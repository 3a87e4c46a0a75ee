/*
 * Turns the HTTP reply of a question-list request into a QuestionFeedback and hands it to a
 * suspended coroutine through a CancellableContinuation. onResponse and onFailure first drop the
 * request's tag from the shared RetrofitUtil.callMap. They then sort the outcome by HTTP status,
 * body presence and the server's business code, and build a NetWorkResponse for the matching case.
 * The same block then either rewrites each problem for the requested category and reports success,
 * or reports failure with a message. Every resume uses Result.success, so errors reach the caller
 * as a false flag plus a message rather than as an exception.
 */
package com.tortetra.base.util

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.CategoryType
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.QuestionFeedback
import com.tortetra.common.projectbase.model.QuestionResData
import com.tortetra.common.projectbase.model.QuestionShowType
import com.tortetra.common.projectbase.model.StatisticsBean
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import kotlinx.coroutines.CancellableContinuation
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit callback bound to one request. tag is both the key in RetrofitUtil.callMap and the
 * request path compared against the sign-in path. logoutOnError decides whether expired-login
 * codes call onLoginExpired. useRawData keeps the JSON "data" text alongside the parsed object.
 * categoryType selects how each problem is reshaped. continuation is resumed with the final
 * QuestionFeedback; on each path traced below it is resumed once.
 */
class ErrBookWeakQuestionsCallback(
    private val tag: String,
    private val logoutOnError: Boolean,
    private val useRawData: Boolean,
    private val continuation: CancellableContinuation<QuestionFeedback>,
    private val categoryType: Int
) : Callback<ResponseBody> {
    /**
     * Entry point for any HTTP reply, including non-2xx ones. It branches on
     * response.isSuccessful, then on a null body, then on the parsed business code. Each branch
     * ends by resuming continuation.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // Removes this request's entry from the shared call registry before any result is built,
        // so the tag stops referring to a call that has already finished.
        if (RetrofitUtil.callMap != null) {
            RetrofitUtil.callMap?.remove(tag)
        }
        // Retrofit's isSuccessful is true only for HTTP status codes 200 to 299; every other
        // status goes to the final else branch, which reports the numeric status.
        if (response.isSuccessful) {
            val body = response.body()
            // A 2xx reply with no body is reported like a network failure: code "-1000" with the
            // localized network_error text. The body is never parsed in this case.
            if (body == null) {
                // Failure response carrying only a code, message and Failure status; no data
                // argument is passed here.
                val netWorkResponse = NetWorkResponse<Any?>(
                    "-1000",
                    getString2(R.string.network_error),
                    status = NetWorkStatus.Failure
                )
                // The problem-rewriting path runs only when isSuccess is true and data is
                // non-null; otherwise the caller gets a failure feedback carrying
                // netWorkResponse.msg.
                if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                    // The preview is taken from the response data before the loop below rewrites
                    // any problem fields.
                    var err = (netWorkResponse.data as QuestionResData).toPreview()

                    // A null problems list skips the loop, and the success feedback then carries
                    // null problems.
                    netWorkResponse.data.problems?.forEach {
                        // Each problem gets a fresh StatisticsBean built from its pid and qid,
                        // replacing any earlier statistics object.
                        it.statistics = StatisticsBean(it.pid, it.qid)
                        // categoryType is compared with the enum values. A value matching none of
                        // CHINESE, ENGLISH or MATH leaves the problem unchanged apart from its
                        // statistics.
                        when (categoryType) {
                            // Chinese problems show their pinyin as the question text, a null
                            // pinyin becoming an empty string. They also start with an empty
                            // answer-word list.
                            CategoryType.CHINESE.value -> {
                                it.question = it.pinyin ?: ""
                                it.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                it.userAnswerWords = arrayListOf()
                            }

                            // English problems show the expected answer as the question, with the
                            // translation as its description.
                            CategoryType.ENGLISH.value -> {
                                it.question = it.answer ?: ""
                                it.questionDesc = it.translation
                                it.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                // Elvis binds tighter than &&, so this reads as "id passes the
                                // blank check AND (list contains id, or false if the list is
                                // null)". Example: grammarPointId "g7" with weakGrammarPoints
                                // ["g3","g7"] gives true; the same id with a null list gives
                                // false; a blank id gives false without consulting the list.
                                it.isEnglishGrammarWeakPoint = !it.grammarPointId.isNullOrBlankText() && netWorkResponse.data
                                    .weakGrammarPoints?.contains(it.grammarPointId) ?: false
                            }

                            // Math problems use their content as the question text, empty if null,
                            // and are shown as input questions.
                            CategoryType.MATH.value -> {
                                it.question = it.content ?: ""
                                it.questionShowType = QuestionShowType.MATH_INPUT.value
                            }
                        }
                    }
                    // The success feedback carries the session id, the rewritten problems, the
                    // preview, a true flag, an empty message and the flashcard mode.
                    continuation.resumeWith(
                        Result.success(
                            QuestionFeedback(
                                netWorkResponse.data.sessionId,
                                netWorkResponse.data.problems,
                                err,
                                true,
                                "",
                                netWorkResponse.data.flashcardMode
                            )
                        )
                    )
                } else {
                    // The failure feedback uses the constructor's remaining defaults; a null
                    // message becomes an empty string.
                    continuation.resumeWith(
                        Result.success(
                            QuestionFeedback(
                                null,
                                null,
                                null,
                                false,
                                netWorkResponse.msg ?: ""
                            )
                        )
                    )
                }
                // Stops here so the null body is never read by the parsing code below.
                return
            }
            // These hold the server's code and message once a reply with data is recognised. If a
            // later step in that path throws, the catch block reports them instead of the generic
            // "-1001" and network_error text.
            var wrongStr: String? = ""
            var msgStr: String? = ""
            try {
                // OkHttp's ResponseBody.string() reads the whole body and closes it, so the text
                // is kept in stringBody and reused for the raw-data extraction below.
                val stringBody: String = body.string()
                val gson = Gson()
                // Parses the body into the raw NetWorkResponse class, so its data field holds
                // whatever Gson produced for an untyped value. It is converted to QuestionResData
                // further down.
                val baseResponse = gson.fromJson(stringBody, NetWorkResponse::class.java)
                // The server date is stored for every parsed body, whatever its code, before any
                // branching.
                ServerDateStore.setServerDate(baseResponse.serverDate)
                Logger.error("-----", "---tag:::" + tag + "---code::::" + baseResponse.code)
                // Code "1001" goes to the final else branch, which may call onLoginExpired. All
                // other codes are sorted below into 103/105, 2007, or the general case.
                if (baseResponse.code != "1001") {
                    // Codes 103 and 105, except for the sign-in request
                    if ((baseResponse.code == "103" || baseResponse.code == "105") && tag != "api/app/v1/user/signIn") {
                        // For codes 103 and 105 the data argument is explicitly null, so the data
                        // check below fails. The caller receives a failure feedback with the
                        // server's message.
                        val netWorkResponse = NetWorkResponse<Any?>(
                            baseResponse.code,
                            baseResponse.msg ?: "",
                            null,
                            status = NetWorkStatus.Failure,
                            serverDate = baseResponse.serverDate
                        )
                        // Same success gate as elsewhere; here data was passed as null.
                        if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                            var err = (netWorkResponse.data as QuestionResData).toPreview()

                            // Same per-category rewrite of each problem as in the other branches.
                            netWorkResponse.data.problems?.forEach {
                                it.statistics = StatisticsBean(it.pid, it.qid)
                                when (categoryType) {
                                    CategoryType.CHINESE.value -> {
                                        it.question = it.pinyin ?: ""
                                        it.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                        it.userAnswerWords = arrayListOf()
                                    }

                                    CategoryType.ENGLISH.value -> {
                                        it.question = it.answer ?: ""
                                        it.questionDesc = it.translation
                                        it.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                        it.isEnglishGrammarWeakPoint = !it.grammarPointId.isNullOrBlankText() && netWorkResponse.data
                                            .weakGrammarPoints?.contains(it.grammarPointId) ?: false
                                    }

                                    CategoryType.MATH.value -> {
                                        it.question = it.content ?: ""
                                        it.questionShowType = QuestionShowType.MATH_INPUT.value
                                    }
                                }
                            }
                            // Success resume, identical in form to the other branches.
                            continuation.resumeWith(
                                Result.success(
                                    QuestionFeedback(
                                        netWorkResponse.data.sessionId,
                                        netWorkResponse.data.problems,
                                        err,
                                        true,
                                        "",
                                        netWorkResponse.data.flashcardMode
                                    )
                                )
                            )
                        } else {
                            // Failure resume for codes 103 and 105, carrying the server message or
                            // an empty string.
                            continuation.resumeWith(
                                Result.success(
                                    QuestionFeedback(
                                        null,
                                        null,
                                        null,
                                        false,
                                        netWorkResponse.msg ?: ""
                                    )
                                )
                            )
                        }
                        // The login-expired hook runs only after the continuation has been
                        // resumed, and only when the caller asked for it. The sign-in request
                        // itself is excluded earlier through the tag check.
                        if (logoutOnError) {
                            Interfaces.getUserProvider().onLoginExpired()
                        }
                        // Returns so codes 103 and 105 do not fall through to the 2007 check or
                        // the general case.
                        return
                    }
                    // Code "2007" is handled before any medal or data processing. The general
                    // branch below is skipped.
                    if (baseResponse.code == "2007") {
                        // The user provider's account-restriction hook runs before the
                        // continuation is resumed, which is the reverse of the 103/105 order.
                        Interfaces.getUserProvider().onAccountRestricted()
                        // A failure response with code "2007" and null data, so the result is
                        // always the failure feedback.
                        val netWorkResponse = NetWorkResponse<Any?>(
                            "2007",
                            baseResponse.msg ?: "",
                            null,
                            status = NetWorkStatus.Failure,
                            serverDate = baseResponse.serverDate
                        )
                        // Success gate; data was passed as null above.
                        if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                            var err = (netWorkResponse.data as QuestionResData).toPreview()

                            netWorkResponse.data.problems?.forEach {
                                it.statistics = StatisticsBean(it.pid, it.qid)
                                when (categoryType) {
                                    CategoryType.CHINESE.value -> {
                                        it.question = it.pinyin ?: ""
                                        it.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                        it.userAnswerWords = arrayListOf()
                                    }

                                    CategoryType.ENGLISH.value -> {
                                        it.question = it.answer ?: ""
                                        it.questionDesc = it.translation
                                        it.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                        it.isEnglishGrammarWeakPoint = !it.grammarPointId.isNullOrBlankText() && netWorkResponse.data
                                            .weakGrammarPoints?.contains(it.grammarPointId) ?: false
                                    }

                                    CategoryType.MATH.value -> {
                                        it.question = it.content ?: ""
                                        it.questionShowType = QuestionShowType.MATH_INPUT.value
                                    }
                                }
                            }
                            // Success resume in the 2007 branch.
                            continuation.resumeWith(
                                Result.success(
                                    QuestionFeedback(
                                        netWorkResponse.data.sessionId,
                                        netWorkResponse.data.problems,
                                        err,
                                        true,
                                        "",
                                        netWorkResponse.data.flashcardMode
                                    )
                                )
                            )
                        } else {
                            // Failure resume for code 2007 with the server's message.
                            continuation.resumeWith(
                                Result.success(
                                    QuestionFeedback(
                                        null,
                                        null,
                                        null,
                                        false,
                                        netWorkResponse.msg ?: ""
                                    )
                                )
                            )
                        }
                    } else {
                        // Medals delivered alongside the response
                        if (baseResponse.extra != null && baseResponse.extra?.type == "badge") {
                            // Medals are taken only when extra exists and its type is exactly
                            // "badge"; an empty or null list changes nothing.
                            val medals = baseResponse.extra?.data
                            if (!medals.isNullOrEmpty()) {
                                // The provider's new-medal collection is cleared before the
                                // incoming list is added, so it holds only this reply's medals
                                // when showNewMedals runs.
                                Interfaces.getUserProvider().newMedals().clear()
                                Interfaces.getUserProvider().newMedals().addAll(baseResponse.extra!!.data!!)
                                Interfaces.getUserProvider().showNewMedals()
                            }
                        }
                        // Only a reply with a non-null data field is converted into questions. A
                        // reply without data falls through to the response built after the return
                        // below.
                        if (baseResponse.data != null) {
                            // Recording the code and message here lets the catch block report them
                            // if the conversion below fails.
                            msgStr = baseResponse.msg
                            wrongStr = baseResponse.code
                            // The TypeToken supplies the full QuestionResData type to Gson for the
                            // conversion that follows.
                            val beanType = object : TypeToken<QuestionResData>() {}.type
                            // data was parsed untyped, so it is re-serialized to JSON and parsed
                            // again as QuestionResData. The !! throws if Gson returns null, and
                            // that throw lands in the catch block with the server code and message
                            // already recorded.
                            val questionResData: QuestionResData =
                                gson.fromJson<QuestionResData>(gson.toJson(baseResponse.data), beanType)!!
                            // When requested, the exact JSON text of "data" is also kept, read
                            // again from the body string rather than from the converted object.
                            if (useRawData) {
                                // Keep the "data" field of the body as a JSON string
                                val element = JsonParser.parseString(stringBody).asJsonObject.get("data")
                                // Objects and arrays are re-serialized to JSON text, a primitive
                                // yields its string form, and JSON null yields an empty string.
                                // Example: "data": 5 gives "5", and "data": {"a":1} gives {"a":1}.
                                val rawData: String = when {
                                    element.isJsonObject -> Gson().toJson(element.asJsonObject)
                                    element.isJsonArray -> Gson().toJson(element.asJsonArray)
                                    element.isJsonPrimitive -> element.asString
                                    element.isJsonNull -> ""
                                    else -> ""
                                }
                                // A missing server code defaults to "-1000". Status is Success and
                                // data is the converted QuestionResData.
                                val netWorkResponse = NetWorkResponse<Any?>(
                                    baseResponse.code ?: "-1000",
                                    baseResponse.msg ?: "",
                                    questionResData,
                                    rawData = rawData,
                                    status = NetWorkStatus.Success,
                                    serverDate = baseResponse.serverDate
                                )
                                // With data set, this gate is decided by isSuccess alone.
                                if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                                    var err = (netWorkResponse.data as QuestionResData).toPreview()

                                    // Rewrites each problem of the converted data for the
                                    // requested category.
                                    netWorkResponse.data.problems?.forEach {
                                        it.statistics = StatisticsBean(it.pid, it.qid)
                                        when (categoryType) {
                                            CategoryType.CHINESE.value -> {
                                                it.question = it.pinyin ?: ""
                                                it.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                                it.userAnswerWords = arrayListOf()
                                            }

                                            CategoryType.ENGLISH.value -> {
                                                it.question = it.answer ?: ""
                                                it.questionDesc = it.translation
                                                it.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                                it.isEnglishGrammarWeakPoint = !it.grammarPointId.isNullOrBlankText() && netWorkResponse.data
                                                    .weakGrammarPoints?.contains(it.grammarPointId) ?: false
                                            }

                                            CategoryType.MATH.value -> {
                                                it.question = it.content ?: ""
                                                it.questionShowType = QuestionShowType.MATH_INPUT.value
                                            }
                                        }
                                    }
                                    // Success resume carrying the converted data's session id and
                                    // flashcard mode.
                                    continuation.resumeWith(
                                        Result.success(
                                            QuestionFeedback(
                                                netWorkResponse.data.sessionId,
                                                netWorkResponse.data.problems,
                                                err,
                                                true,
                                                "",
                                                netWorkResponse.data.flashcardMode
                                            )
                                        )
                                    )
                                } else {
                                    // Reached when isSuccess is false even though data is present;
                                    // the server message is passed on.
                                    continuation.resumeWith(
                                        Result.success(
                                            QuestionFeedback(
                                                null,
                                                null,
                                                null,
                                                false,
                                                netWorkResponse.msg ?: ""
                                            )
                                        )
                                    )
                                }
                            } else {
                                // Same response as the raw-data branch but without rawData.
                                val netWorkResponse = NetWorkResponse<Any?>(
                                    baseResponse.code ?: "-1000",
                                    baseResponse.msg ?: "",
                                    questionResData,
                                    status = NetWorkStatus.Success,
                                    serverDate = baseResponse.serverDate
                                )
                                // Success gate for the converted data without raw text.
                                if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                                    var err = (netWorkResponse.data as QuestionResData).toPreview()

                                    // Same per-category rewrite as the raw-data branch.
                                    netWorkResponse.data.problems?.forEach {
                                        it.statistics = StatisticsBean(it.pid, it.qid)
                                        when (categoryType) {
                                            CategoryType.CHINESE.value -> {
                                                it.question = it.pinyin ?: ""
                                                it.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                                it.userAnswerWords = arrayListOf()
                                            }

                                            CategoryType.ENGLISH.value -> {
                                                it.question = it.answer ?: ""
                                                it.questionDesc = it.translation
                                                it.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                                it.isEnglishGrammarWeakPoint = !it.grammarPointId.isNullOrBlankText() && netWorkResponse.data
                                                    .weakGrammarPoints?.contains(it.grammarPointId) ?: false
                                            }

                                            CategoryType.MATH.value -> {
                                                it.question = it.content ?: ""
                                                it.questionShowType = QuestionShowType.MATH_INPUT.value
                                            }
                                        }
                                    }
                                    // Success resume for the path without raw text.
                                    continuation.resumeWith(
                                        Result.success(
                                            QuestionFeedback(
                                                netWorkResponse.data.sessionId,
                                                netWorkResponse.data.problems,
                                                err,
                                                true,
                                                "",
                                                netWorkResponse.data.flashcardMode
                                            )
                                        )
                                    )
                                } else {
                                    // Failure resume when isSuccess is false for a reply that had
                                    // data.
                                    continuation.resumeWith(
                                        Result.success(
                                            QuestionFeedback(
                                                null,
                                                null,
                                                null,
                                                false,
                                                netWorkResponse.msg ?: ""
                                            )
                                        )
                                    )
                                }
                            }
                            // Returns so the response built for replies without data is not used
                            // as well.
                            return
                        }
                        // A reply whose code is neither 1001, 103/105 nor 2007 and whose data
                        // field is null. It gets Success status but null data, so the data check
                        // below decides the outcome.
                        val netWorkResponse = NetWorkResponse<Any?>(
                            baseResponse.code ?: "-1000",
                            baseResponse.msg ?: "",
                            null,
                            status = NetWorkStatus.Success,
                            serverDate = baseResponse.serverDate
                        )
                        // data was passed as null here, so this gate depends on that null.
                        if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                            var err = (netWorkResponse.data as QuestionResData).toPreview()

                            netWorkResponse.data.problems?.forEach {
                                it.statistics = StatisticsBean(it.pid, it.qid)
                                when (categoryType) {
                                    CategoryType.CHINESE.value -> {
                                        it.question = it.pinyin ?: ""
                                        it.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                        it.userAnswerWords = arrayListOf()
                                    }

                                    CategoryType.ENGLISH.value -> {
                                        it.question = it.answer ?: ""
                                        it.questionDesc = it.translation
                                        it.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                        it.isEnglishGrammarWeakPoint = !it.grammarPointId.isNullOrBlankText() && netWorkResponse.data
                                            .weakGrammarPoints?.contains(it.grammarPointId) ?: false
                                    }

                                    CategoryType.MATH.value -> {
                                        it.question = it.content ?: ""
                                        it.questionShowType = QuestionShowType.MATH_INPUT.value
                                    }
                                }
                            }
                            // Success resume for the no-data reply.
                            continuation.resumeWith(
                                Result.success(
                                    QuestionFeedback(
                                        netWorkResponse.data.sessionId,
                                        netWorkResponse.data.problems,
                                        err,
                                        true,
                                        "",
                                        netWorkResponse.data.flashcardMode
                                    )
                                )
                            )
                        } else {
                            // Failure resume, passing the server message or an empty string.
                            continuation.resumeWith(
                                Result.success(
                                    QuestionFeedback(
                                        null,
                                        null,
                                        null,
                                        false,
                                        netWorkResponse.msg ?: ""
                                    )
                                )
                            )
                        }
                    }
                } else {
                    // Code "1001" branch. The login-expired hook runs before the continuation is
                    // resumed, the opposite order to the 103/105 branch.
                    if (logoutOnError) {
                        Interfaces.getUserProvider().onLoginExpired()
                    }
                    // Failure response keeping code "1001", the server message and the server
                    // date, with null data.
                    val netWorkResponse = NetWorkResponse<Any?>(
                        baseResponse.code,
                        baseResponse.msg ?: "",
                        null,
                        status = NetWorkStatus.Failure,
                        serverDate = baseResponse.serverDate
                    )
                    // Success gate with null data.
                    if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                        var err = (netWorkResponse.data as QuestionResData).toPreview()

                        netWorkResponse.data.problems?.forEach {
                            it.statistics = StatisticsBean(it.pid, it.qid)
                            when (categoryType) {
                                CategoryType.CHINESE.value -> {
                                    it.question = it.pinyin ?: ""
                                    it.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                    it.userAnswerWords = arrayListOf()
                                }

                                CategoryType.ENGLISH.value -> {
                                    it.question = it.answer ?: ""
                                    it.questionDesc = it.translation
                                    it.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                    it.isEnglishGrammarWeakPoint = !it.grammarPointId.isNullOrBlankText() && netWorkResponse.data
                                        .weakGrammarPoints?.contains(it.grammarPointId) ?: false
                                }

                                CategoryType.MATH.value -> {
                                    it.question = it.content ?: ""
                                    it.questionShowType = QuestionShowType.MATH_INPUT.value
                                }
                            }
                        }
                        // Success resume in the 1001 branch.
                        continuation.resumeWith(
                            Result.success(
                                QuestionFeedback(
                                    netWorkResponse.data.sessionId,
                                    netWorkResponse.data.problems,
                                    err,
                                    true,
                                    "",
                                    netWorkResponse.data.flashcardMode
                                )
                            )
                        )
                    } else {
                        // Failure resume for code 1001.
                        continuation.resumeWith(
                            Result.success(
                                QuestionFeedback(
                                    null,
                                    null,
                                    null,
                                    false,
                                    netWorkResponse.msg ?: ""
                                )
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // Catches any exception from reading, parsing, conversion or the hooks above. The
                // error message is logged under the RetrofitUtil tag.
                Logger.error("RetrofitUtil", e.message ?: "")
                // If the failure happened before a reply with data was recognised, the code
                // becomes "-1001". Otherwise the server's code is kept; for example a reply with
                // code "0" and malformed data reports "0".
                if (wrongStr.isNullOrEmpty()) wrongStr = "-1001"
                // The message falls back to the localized network_error text when no server
                // message was recorded or it was empty.
                val netWorkResponse = NetWorkResponse<Any?>(
                    wrongStr,
                    if (msgStr.isNullOrEmpty()) getString2(R.string.network_error) else msgStr,
                    status = NetWorkStatus.Failure
                )
                // Success gate inside the exception handler; the response here is built without a
                // data argument.
                if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                    var err = (netWorkResponse.data as QuestionResData).toPreview()

                    // Same per-category rewrite as the other branches.
                    netWorkResponse.data.problems?.forEach {
                        it.statistics = StatisticsBean(it.pid, it.qid)
                        when (categoryType) {
                            CategoryType.CHINESE.value -> {
                                it.question = it.pinyin ?: ""
                                it.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                it.userAnswerWords = arrayListOf()
                            }

                            CategoryType.ENGLISH.value -> {
                                it.question = it.answer ?: ""
                                it.questionDesc = it.translation
                                it.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                it.isEnglishGrammarWeakPoint =
                                    !it.grammarPointId.isNullOrBlankText() &&
                                            netWorkResponse.data
                                                .weakGrammarPoints?.contains(
                                                    it.grammarPointId
                                                ) ?: false
                            }

                            CategoryType.MATH.value -> {
                                it.question = it.content ?: ""
                                it.questionShowType = QuestionShowType.MATH_INPUT.value
                            }
                        }
                    }
                    // Success resume inside the handler.
                    continuation.resumeWith(
                        Result.success(
                            QuestionFeedback(
                                netWorkResponse.data.sessionId,
                                netWorkResponse.data.problems,

                                err,

                                true,
                                "",
                                netWorkResponse.data.flashcardMode
                            )
                        )
                    )
                } else {
                    // Failure resume carrying the recorded or default error message.
                    continuation.resumeWith(
                        Result.success(
                            QuestionFeedback(
                                null,
                                null,
                                null,
                                false,
                                netWorkResponse.msg ?: ""
                            )
                        )
                    )
                }
            }
        } else {
            // For non-2xx replies the HTTP status becomes the code string; for example 404 becomes
            // "404". toString never returns an empty string here.
            var msg = response.code().toString()
            if (msg.isNullOrEmpty()) msg = ""
            // The HTTP reason phrase becomes the message. OkHttp gives an empty phrase for HTTP/2
            // replies, and a null or empty phrase is normalised to "".
            var msgType = response.message()
            if (msgType.isNullOrEmpty()) msgType = ""
            // Failure response with no data argument, so the body of an error reply is never read.
            val netWorkResponse = NetWorkResponse<Any?>(
                msg,
                msgType,
                status = NetWorkStatus.Failure
            )
            // Success gate for the HTTP-error branch.
            if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                var err = (netWorkResponse.data as QuestionResData).toPreview()

                netWorkResponse.data.problems?.forEach {
                    it.statistics = StatisticsBean(it.pid, it.qid)
                    when (categoryType) {
                        CategoryType.CHINESE.value -> {
                            it.question = it.pinyin ?: ""
                            it.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                            it.userAnswerWords = arrayListOf()
                        }

                        CategoryType.ENGLISH.value -> {
                            it.question = it.answer ?: ""
                            it.questionDesc = it.translation
                            it.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                            it.isEnglishGrammarWeakPoint = !it.grammarPointId.isNullOrBlankText() && netWorkResponse.data
                                .weakGrammarPoints?.contains(it.grammarPointId) ?: false
                        }

                        CategoryType.MATH.value -> {
                            it.question = it.content ?: ""
                            it.questionShowType = QuestionShowType.MATH_INPUT.value
                        }
                    }
                }
                // Success resume for the HTTP-error branch.
                continuation.resumeWith(
                    Result.success(
                        QuestionFeedback(
                            netWorkResponse.data.sessionId,
                            netWorkResponse.data.problems,

                            err,

                            true,
                            "",
                            netWorkResponse.data.flashcardMode
                        )
                    )
                )
            } else {
                // Failure resume whose message is the reason phrase, possibly empty.
                continuation.resumeWith(
                    Result.success(
                        QuestionFeedback(
                            null,
                            null,
                            null,
                            false,
                            netWorkResponse.msg ?: ""
                        )
                    )
                )
            }
        }
    }

    /**
     * Called by Retrofit when the request could not complete, for example on a connection error or
     * cancellation. The throwable is not inspected or logged.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // The tag is removed here too, so the registry entry is cleared on both callback paths.
        if (RetrofitUtil.callMap != null) {
            RetrofitUtil.callMap?.remove(tag)
        }
        // Transport failures always report code "-1000" with the localized network_error text, the
        // same values as a 2xx reply with a null body.
        val netWorkResponse = NetWorkResponse<Any?>(
            "-1000",
            getString2(R.string.network_error),
            status = NetWorkStatus.Failure
        )
        // Success gate; the response above was built without a data argument.
        if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
            var err = (netWorkResponse.data as QuestionResData).toPreview()

            // Same per-category rewrite as in onResponse.
            netWorkResponse.data.problems?.forEach {
                it.statistics = StatisticsBean(it.pid, it.qid)
                when (categoryType) {
                    CategoryType.CHINESE.value -> {
                        it.question = it.pinyin ?: ""
                        it.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                        it.userAnswerWords = arrayListOf()
                    }

                    CategoryType.ENGLISH.value -> {
                        it.question = it.answer ?: ""
                        it.questionDesc = it.translation
                        it.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                        it.isEnglishGrammarWeakPoint = !it.grammarPointId.isNullOrBlankText() && netWorkResponse.data
                            .weakGrammarPoints?.contains(it.grammarPointId) ?: false
                    }

                    CategoryType.MATH.value -> {
                        it.question = it.content ?: ""
                        it.questionShowType = QuestionShowType.MATH_INPUT.value
                    }
                }
            }
            // Success resume in onFailure.
            continuation.resumeWith(
                Result.success(
                    QuestionFeedback(
                        netWorkResponse.data.sessionId,
                        netWorkResponse.data.problems,
                        err,
                        true,
                        "",
                        netWorkResponse.data.flashcardMode
                    )
                )
            )
        } else {
            // Failure resume carrying the network_error text, so the caller sees the same message
            // for every transport failure.
            continuation.resumeWith(
                Result.success(
                    QuestionFeedback(
                        null,
                        null,
                        null,
                        false,
                        netWorkResponse.msg ?: ""
                    )
                )
            )
        }
    }

}
