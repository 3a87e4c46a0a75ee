/*
 * Turns the Retrofit reply for a daily test question request into a QuestionFeedback and resumes
 * the coroutine suspended on the continuation. Both onResponse and onFailure first drop the tag
 * from RetrofitUtil.callMap, and every path then ends by resuming the continuation. A success
 * feedback carries the session id, problems, preview and flashcard mode; a failure feedback
 * carries only a message. Successful bodies are parsed with Gson and the server date is stored.
 * Certain server codes log the user out or clear the login state and then report failure, and a
 * badge extra replaces the user's medal list. Problem data is read as QuestionResData, and each
 * problem is rewritten for the category given to the constructor before it is handed back.
 */
package com.tortetra.base.util

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.CategoryType
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.projectbase.model.QuestionBean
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
import java.lang.reflect.Type
import kotlin.coroutines.resume

/**
 * 专门用于处理 DailyTestQuestion 返回数据的回调类
 */
class DailyTestQuestionCallback(
    private val tag: String,
    private val logoutOnFailure: Boolean,
    private val rawData: Boolean,
    private val continuation: CancellableContinuation<QuestionFeedback>,
    private val category: Int
) : Callback<ResponseBody> {

    /**
     * Retrofit calls this when an HTTP reply arrives, and the method branches on HTTP success,
     * body presence and the server's code field. The code checks come before the badge and data
     * handling, and each returns early, so a reply carrying one of those codes never updates
     * medals or maps problems.
     */
    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>
    ) {
        // The tag is removed before any branch, so the call is no longer tracked in callMap
        // whatever the outcome. When callMap is null, the safe call skips the removal.
        RetrofitUtil.callMap?.remove(tag)
        // isSuccessful holds only for HTTP statuses 200 to 299. Any other status goes to the else
        // branch at the end, which reports the status code and reason phrase.
        if (response.isSuccessful) {
            val body = response.body()
            // A 2xx reply can still have no body. That case is reported like a network failure,
            // with code -1000 and the network_error string.
            if (body == null) {
                val failResponse = NetWorkResponse<Any>(
                    code = "-1000",
                    msg = getString2(R.string.network_error),
                    status = NetWorkStatus.Failure
                )
                // Every path uses the same split: typed problems are prepared only when the
                // response reports success and holds data. Otherwise the caller gets a failure
                // feedback carrying the response's message.
                if (failResponse.isSuccess() && failResponse.data != null) {
                    // The preview is built from the data before the loop below rewrites fields on
                    // its problems.
                    val previewData = (failResponse.data as QuestionResData).toPreview()
                    // Every problem first gets a StatisticsBean built from its pid and qid,
                    // whatever the category.
                    failResponse.data.problems?.forEach { problem ->
                        problem.statistics = StatisticsBean(problem.pid, problem.qid)
                        // category is the constructor's plain Int, compared against each
                        // CategoryType value. A value that matches none of the three cases leaves
                        // the problem with only its statistics set.
                        when (category) {
                            CategoryType.CHINESE.value -> {
                                // Chinese problems show the pinyin as the question text, or an
                                // empty string when pinyin is null, and start with a fresh empty
                                // list of answer words.
                                problem.question = problem.pinyin ?: ""
                                problem.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                problem.userAnswerWords = ArrayList()
                            }
                            CategoryType.ENGLISH.value -> {
                                // For English, the answer itself becomes the question text and the
                                // translation becomes the description.
                                problem.question = problem.answer ?: ""
                                problem.questionDesc = problem.translation
                                problem.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                // The weak-point flag is true only when grammarPointId is
                                // non-blank and listed in weakGrammarPoints. A null list yields
                                // false through the == true comparison. Example: grammarPointId g1
                                // with weak points [g1, g2] gives true; a blank id gives false
                                // without looking at the list.
                                problem.isEnglishGrammarWeakPoint = if (!isNullOrBlankText(problem.grammarPointId))
                                    failResponse.data.weakGrammarPoints?.contains(problem.grammarPointId) == true
                                else false
                            }
                            CategoryType.MATH.value -> {
                                // Math problems use content as the question text, shown with the
                                // MATH_INPUT type.
                                problem.question = problem.content ?: ""
                                problem.questionShowType = QuestionShowType.MATH_INPUT.value
                            }
                        }
                    }
                    // A success feedback holds the session id, the rewritten problems, the
                    // preview, a true success flag, an empty message and the flashcard mode.
                    continuation.resume(
                        QuestionFeedback(
                            failResponse.data.sessionId,
                            failResponse.data.problems,
                            previewData,
                            true,
                            "",
                            failResponse.data.flashcardMode
                        )
                    )
                } else {
                    // A failure feedback leaves session, problems and preview null, sets the
                    // success flag to false and carries the message, or an empty string when that
                    // is null.
                    continuation.resume(
                        QuestionFeedback(
                            null, null, null, false,
                            failResponse.msg ?: ""
                        )
                    )
                }
                // Returning here keeps the parsing code below from running on a null body.
                return
            }

            // 解析数据时记录的 msg 和 code，出错时用于返回结果
            var msg = ""
            // Both stay empty until the data branch is reached. A parse error before that point
            // therefore falls back to code -1001 and the network_error string in the catch block.
            var code = ""
            try {
                // string() reads the whole body, and an IOException while reading lands in the
                // catch block. bodyStr is kept because the rawData path parses the same text
                // again, and an OkHttp body can be read only once.
                val bodyStr = body.string()
                val gson = Gson()
                
                // The body is parsed against the raw NetWorkResponse class, so data is not yet
                // typed as QuestionResData; it is converted further down. Malformed JSON throws
                // here and is handled by the catch block.
                val netWorkResponse = gson.fromJson(bodyStr, NetWorkResponse::class.java) as NetWorkResponse<Any>
                
                // Save server date
                ServerDateStore.setServerDate(netWorkResponse.serverDate)
                
                // The log runs before any code check, so every parsed reply is logged with its tag
                // and code.
                Logger.error("-----", "---tag:::${tag}---code::::${netWorkResponse.code}")
                // Code 1001 ends the request as a failure. The optional logout runs before the
                // continuation is resumed, while on the 103/105 path below it runs after.
                if (netWorkResponse.code == "1001") {
                    if (logoutOnFailure) {
                        Interfaces.getUserProvider().logout()
                    }
                    // The result keeps the server's code, message and date but is given no data.
                    // When the failure branch runs, its message is the server's msg, or empty if
                    // that was null.
                    val result = NetWorkResponse<Any>(
                        code = netWorkResponse.code,
                        msg = netWorkResponse.msg ?: "",
                        serverDate = netWorkResponse.serverDate,
                        status = NetWorkStatus.Failure
                    )
                    // These are the same mapping and resume steps as in the null-body case,
                    // applied to this result.
                    if (result.isSuccess() && result.data != null) {
                        val previewData = (result.data as QuestionResData).toPreview()
                        result.data.problems?.forEach { problem ->
                            problem.statistics = StatisticsBean(problem.pid, problem.qid)
                            when (category) {
                                CategoryType.CHINESE.value -> {
                                    problem.question = problem.pinyin ?: ""
                                    problem.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                    problem.userAnswerWords = ArrayList()
                                }
                                CategoryType.ENGLISH.value -> {
                                    problem.question = problem.answer ?: ""
                                    problem.questionDesc = problem.translation
                                    problem.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                    problem.isEnglishGrammarWeakPoint = if (!isNullOrBlankText(problem.grammarPointId))
                                        result.data.weakGrammarPoints?.contains(problem.grammarPointId) == true
                                    else false
                                }
                                CategoryType.MATH.value -> {
                                    problem.question = problem.content ?: ""
                                    problem.questionShowType = QuestionShowType.MATH_INPUT.value
                                }
                            }
                        }
                        continuation.resume(
                            QuestionFeedback(
                                result.data.sessionId,
                                result.data.problems,
                                previewData,
                                true,
                                "",
                                result.data.flashcardMode
                            )
                        )
                    } else {
                        continuation.resume(
                            QuestionFeedback(
                                null, null, null, false,
                                result.msg ?: ""
                            )
                        )
                    }
                    // Returning skips the badge extra and the data handling for this code.
                    return
                }
                // Codes 103 and 105 fail the request unless the tag is the signIn path. For signIn
                // they fall through and are handled like any other code, through the extra and
                // data steps.
                if ((netWorkResponse.code == "103" || netWorkResponse.code == "105") && tag != "api/app/v1/user/signIn") {
                    // It is built the same way as for 1001: the server's code, message and date,
                    // Failure status and no data.
                    val result = NetWorkResponse<Any>(
                        code = netWorkResponse.code,
                        msg = netWorkResponse.msg ?: "",
                        serverDate = netWorkResponse.serverDate,
                        status = NetWorkStatus.Failure
                    )
                    // The success-or-failure split repeats here with this result's data and
                    // message.
                    if (result.isSuccess() && result.data != null) {
                        val previewData = (result.data as QuestionResData).toPreview()
                        result.data.problems?.forEach { problem ->
                            problem.statistics = StatisticsBean(problem.pid, problem.qid)
                            when (category) {
                                CategoryType.CHINESE.value -> {
                                    problem.question = problem.pinyin ?: ""
                                    problem.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                    problem.userAnswerWords = ArrayList()
                                }
                                CategoryType.ENGLISH.value -> {
                                    problem.question = problem.answer ?: ""
                                    problem.questionDesc = problem.translation
                                    problem.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                    problem.isEnglishGrammarWeakPoint = if (!isNullOrBlankText(problem.grammarPointId))
                                        result.data.weakGrammarPoints?.contains(problem.grammarPointId) == true
                                    else false
                                }
                                CategoryType.MATH.value -> {
                                    problem.question = problem.content ?: ""
                                    problem.questionShowType = QuestionShowType.MATH_INPUT.value
                                }
                            }
                        }
                        continuation.resume(
                            QuestionFeedback(
                                result.data.sessionId,
                                result.data.problems,
                                previewData,
                                true,
                                "",
                                result.data.flashcardMode
                            )
                        )
                    } else {
                        continuation.resume(
                            QuestionFeedback(
                                null, null, null, false,
                                result.msg ?: ""
                            )
                        )
                    }
                    // Here the logout happens only after the waiting coroutine has been resumed,
                    // and only when logoutOnFailure is set.
                    if (logoutOnFailure) {
                        Interfaces.getUserProvider().logout()
                    }
                    return
                }
                // Code 2007 always clears the login state, whatever logoutOnFailure says, and then
                // reports a failure with the server's message.
                if (netWorkResponse.code == "2007") {
                    Interfaces.getUserProvider().clearLoginState()
                    // The code is written as the literal 2007, which on this path equals
                    // netWorkResponse.code.
                    val result = NetWorkResponse<Any>(
                        code = "2007",
                        msg = netWorkResponse.msg ?: "",
                        serverDate = netWorkResponse.serverDate,
                        status = NetWorkStatus.Failure
                    )
                    // This is the same split again; the mapping runs only if this data-less result
                    // reports success and holds data.
                    if (result.isSuccess() && result.data != null) {
                        val previewData = (result.data as QuestionResData).toPreview()
                        result.data.problems?.forEach { problem ->
                            problem.statistics = StatisticsBean(problem.pid, problem.qid)
                            when (category) {
                                CategoryType.CHINESE.value -> {
                                    problem.question = problem.pinyin ?: ""
                                    problem.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                    problem.userAnswerWords = ArrayList()
                                }
                                CategoryType.ENGLISH.value -> {
                                    problem.question = problem.answer ?: ""
                                    problem.questionDesc = problem.translation
                                    problem.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                    problem.isEnglishGrammarWeakPoint = if (!isNullOrBlankText(problem.grammarPointId))
                                        result.data.weakGrammarPoints?.contains(problem.grammarPointId) == true
                                    else false
                                }
                                CategoryType.MATH.value -> {
                                    problem.question = problem.content ?: ""
                                    problem.questionShowType = QuestionShowType.MATH_INPUT.value
                                }
                            }
                        }
                        continuation.resume(
                            QuestionFeedback(
                                result.data.sessionId,
                                result.data.problems,
                                previewData,
                                true,
                                "",
                                result.data.flashcardMode
                            )
                        )
                    } else {
                        continuation.resume(
                            QuestionFeedback(
                                null, null, null, false,
                                result.msg ?: ""
                            )
                        )
                    }
                    return
                }
                // This is reached only when none of the code checks returned. A badge extra with a
                // non-empty data list clears the user's medals, adds the received items and then
                // calls notifyMedalsChanged. Any other extra type, or an empty or null list,
                // leaves the medals untouched.
                netWorkResponse.extra?.apply {
                    if (this.type == "badge" && !this.data.isNullOrEmpty()) {
                        Interfaces.getUserProvider().getMedals().clear()
                        Interfaces.getUserProvider().getMedals().addAll(this.data as Collection<MedalBean>)
                        Interfaces.getUserProvider().notifyMedalsChanged()
                    }
                }
                // Non-null data is the normal success path. From here on, msg and code hold the
                // server's values, so a failure during conversion reports them instead of the
                // defaults.
                if (netWorkResponse.data != null) {
                    msg = netWorkResponse.msg ?: ""
                    code = netWorkResponse.code ?: ""
                    // The TypeToken gives Gson the QuestionResData type. The untyped data is
                    // written back to JSON and read again with that type, so the later casts to
                    // QuestionResData operate on a converted object.
                    val type: Type = object : TypeToken<QuestionResData>() {}.type
                    val data = gson.fromJson<Any>(gson.toJson(netWorkResponse.data), type) as Any
                    // rawData asks for the data field's JSON text alongside the typed object. That
                    // text is pulled out of bodyStr again with JsonParser.
                    if (rawData) {
                        val jsonElement = JsonParser.parseString(bodyStr).asJsonObject.get("data")
                        // Objects and arrays are re-serialised to JSON text, and a primitive gives
                        // its string value, so the number 5 becomes "5". JSON null, or any other
                        // element, gives an empty string.
                        val dataString = if (jsonElement.isJsonObject) {
                            Gson().toJson(jsonElement.asJsonObject)
                        } else if (jsonElement.isJsonArray) {
                            Gson().toJson(jsonElement.asJsonArray)
                        } else if (jsonElement.isJsonPrimitive) {
                            jsonElement.asString
                        } else if (jsonElement.isJsonNull) {
                            ""
                        } else {
                            ""
                        }
                        // The status is Success, and the code falls back to -1000 only if the
                        // server sent none.
                        val response = NetWorkResponse(
                            code = netWorkResponse.code ?: "-1000",
                            msg = netWorkResponse.msg ?: "",
                            serverDate = netWorkResponse.serverDate,
                            data = data,
                            rawData = dataString,
                            status = NetWorkStatus.Success
                        )
                        // The converted data goes through the per-category rewrite. If the
                        // response does not report success, the caller gets the server's message
                        // in a failure feedback.
                        if (response.isSuccess() && response.data != null) {
                            val previewData = (response.data as QuestionResData).toPreview()
                            response.data.problems?.forEach { problem ->
                                problem.statistics = StatisticsBean(problem.pid, problem.qid)
                                when (category) {
                                    CategoryType.CHINESE.value -> {
                                        problem.question = problem.pinyin ?: ""
                                        problem.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                        problem.userAnswerWords = ArrayList()
                                    }
                                    CategoryType.ENGLISH.value -> {
                                        problem.question = problem.answer ?: ""
                                        problem.questionDesc = problem.translation
                                        problem.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                        problem.isEnglishGrammarWeakPoint = if (!isNullOrBlankText(problem.grammarPointId))
                                            response.data.weakGrammarPoints?.contains(problem.grammarPointId) == true
                                        else false
                                    }
                                    CategoryType.MATH.value -> {
                                        problem.question = problem.content ?: ""
                                        problem.questionShowType = QuestionShowType.MATH_INPUT.value
                                    }
                                }
                            }
                            continuation.resume(
                                QuestionFeedback(
                                    response.data.sessionId,
                                    response.data.problems,
                                    previewData,
                                    true,
                                    "",
                                    response.data.flashcardMode
                                )
                            )
                        } else {
                            continuation.resume(
                                QuestionFeedback(
                                    null, null, null, false,
                                    response.msg ?: ""
                                )
                            )
                        }
                    } else {
                        // This branch is the same as the rawData one but skips extracting the data
                        // text.
                        val response = NetWorkResponse(
                            code = netWorkResponse.code ?: "-1000",
                            msg = netWorkResponse.msg ?: "",
                            serverDate = netWorkResponse.serverDate,
                            data = data,
                            status = NetWorkStatus.Success
                        )
                        // This is the same mapping as the rawData branch, reading weak grammar
                        // points from this response's data.
                        if (response.isSuccess() && response.data != null) {
                            val previewData = (response.data as QuestionResData).toPreview()
                            response.data.problems?.forEach { problem ->
                                problem.statistics = StatisticsBean(problem.pid, problem.qid)
                                when (category) {
                                    CategoryType.CHINESE.value -> {
                                        problem.question = problem.pinyin ?: ""
                                        problem.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                        problem.userAnswerWords = ArrayList()
                                    }
                                    CategoryType.ENGLISH.value -> {
                                        problem.question = problem.answer ?: ""
                                        problem.questionDesc = problem.translation
                                        problem.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                        problem.isEnglishGrammarWeakPoint = if (!isNullOrBlankText(problem.grammarPointId))
                                            response.data.weakGrammarPoints?.contains(problem.grammarPointId) == true
                                        else false
                                    }
                                    CategoryType.MATH.value -> {
                                        problem.question = problem.content ?: ""
                                        problem.questionShowType = QuestionShowType.MATH_INPUT.value
                                    }
                                }
                            }
                            continuation.resume(
                                QuestionFeedback(
                                    response.data.sessionId,
                                    response.data.problems,
                                    previewData,
                                    true,
                                    "",
                                    response.data.flashcardMode
                                )
                            )
                        } else {
                            continuation.resume(
                                QuestionFeedback(
                                    null, null, null, false,
                                    response.msg ?: ""
                                )
                            )
                        }
                    }
                } else {
                    // The reply carried no data. The result is still marked Success but is given
                    // no data.
                    val result = NetWorkResponse<Any>(
                        code = netWorkResponse.code ?: "-1000",
                        msg = netWorkResponse.msg ?: "",
                        serverDate = netWorkResponse.serverDate,
                        status = NetWorkStatus.Success
                    )
                    // The mapping branch needs result.data to be non-null; otherwise the caller
                    // gets a failure feedback holding the server's message.
                    if (result.isSuccess() && result.data != null) {
                        val previewData = (result.data as QuestionResData).toPreview()
                        result.data.problems?.forEach { problem ->
                            problem.statistics = StatisticsBean(problem.pid, problem.qid)
                            when (category) {
                                CategoryType.CHINESE.value -> {
                                    problem.question = problem.pinyin ?: ""
                                    problem.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                    problem.userAnswerWords = ArrayList()
                                }
                                CategoryType.ENGLISH.value -> {
                                    problem.question = problem.answer ?: ""
                                    problem.questionDesc = problem.translation
                                    problem.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                    problem.isEnglishGrammarWeakPoint = if (!isNullOrBlankText(problem.grammarPointId))
                                        result.data.weakGrammarPoints?.contains(problem.grammarPointId) == true
                                    else false
                                }
                                CategoryType.MATH.value -> {
                                    problem.question = problem.content ?: ""
                                    problem.questionShowType = QuestionShowType.MATH_INPUT.value
                                }
                            }
                        }
                        continuation.resume(
                            QuestionFeedback(
                                result.data.sessionId,
                                result.data.problems,
                                previewData,
                                true,
                                "",
                                result.data.flashcardMode
                            )
                        )
                    } else {
                        continuation.resume(
                            QuestionFeedback(
                                null, null, null, false,
                                result.msg ?: ""
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // Any exception thrown above ends here, whether from reading, parsing, conversion,
                // logout or mapping. The message is logged under the RetrofitUtil tag.
                Logger.error("RetrofitUtil", e.message ?: "")
                // The code falls back to -1001 and the message to network_error only when the data
                // branch had not recorded the server's values. Example: malformed JSON fails at
                // fromJson with both still empty, giving -1001 and the network_error text. A
                // failure in the QuestionResData conversion keeps the server's code and msg.
                val result = NetWorkResponse<Any>(
                    code = if (code.isEmpty()) "-1001" else code,
                    msg = if (msg.isEmpty()) getString2(R.string.network_error) else msg,
                    status = NetWorkStatus.Failure
                )
                // The result has Failure status and no data, and it goes through the same split as
                // the other paths.
                if (result.isSuccess() && result.data != null) {
                    val previewData = (result.data as QuestionResData).toPreview()
                    result.data.problems?.forEach { problem ->
                        problem.statistics = StatisticsBean(problem.pid, problem.qid)
                        when (category) {
                            CategoryType.CHINESE.value -> {
                                problem.question = problem.pinyin ?: ""
                                problem.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                problem.userAnswerWords = ArrayList()
                            }
                            CategoryType.ENGLISH.value -> {
                                problem.question = problem.answer ?: ""
                                problem.questionDesc = problem.translation
                                problem.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                problem.isEnglishGrammarWeakPoint = if (!isNullOrBlankText(problem.grammarPointId))
                                    result.data.weakGrammarPoints?.contains(problem.grammarPointId) == true
                                else false
                            }
                            CategoryType.MATH.value -> {
                                problem.question = problem.content ?: ""
                                problem.questionShowType = QuestionShowType.MATH_INPUT.value
                            }
                        }
                    }
                    continuation.resume(
                        QuestionFeedback(
                            result.data.sessionId,
                            result.data.problems,
                            previewData,
                            true,
                            "",
                            result.data.flashcardMode
                        )
                    )
                } else {
                    // Here the message is either the server's msg recorded before the error or the
                    // network_error text.
                    continuation.resume(
                        QuestionFeedback(
                            null, null, null, false,
                            result.msg ?: ""
                        )
                    )
                }
            }
        } else {
            // For a non-2xx HTTP status, the status number becomes the code. For example, a 404
            // reply gives code "404", with the reason phrase from response.message() as msg.
            val failResponse = NetWorkResponse<Any>(
                code = response.code().toString(),
                msg = response.message() ?: "",
                status = NetWorkStatus.Failure
            )
            // No data is parsed for an HTTP error, so this result goes through the same split
            // without a body.
            if (failResponse.isSuccess() && failResponse.data != null) {
                val previewData = (failResponse.data as QuestionResData).toPreview()
                failResponse.data.problems?.forEach { problem ->
                    problem.statistics = StatisticsBean(problem.pid, problem.qid)
                    when (category) {
                        CategoryType.CHINESE.value -> {
                            problem.question = problem.pinyin ?: ""
                            problem.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                            problem.userAnswerWords = ArrayList()
                        }
                        CategoryType.ENGLISH.value -> {
                            problem.question = problem.answer ?: ""
                            problem.questionDesc = problem.translation
                            problem.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                            problem.isEnglishGrammarWeakPoint = if (!isNullOrBlankText(problem.grammarPointId))
                                failResponse.data.weakGrammarPoints?.contains(problem.grammarPointId) == true
                            else false
                        }
                        CategoryType.MATH.value -> {
                            problem.question = problem.content ?: ""
                            problem.questionShowType = QuestionShowType.MATH_INPUT.value
                        }
                    }
                }
                continuation.resume(
                    QuestionFeedback(
                        failResponse.data.sessionId,
                        failResponse.data.problems,
                        previewData,
                        true,
                        "",
                        failResponse.data.flashcardMode
                    )
                )
            } else {
                // The caller sees the HTTP reason phrase as the message, or an empty string.
                continuation.resume(
                    QuestionFeedback(
                        null, null, null, false,
                        failResponse.msg ?: ""
                    )
                )
            }
        }
    }

    /**
     * Retrofit calls this when the request could not complete, for example on a connection error
     * or a cancelled call. The throwable is not inspected, and the failure response is built with
     * code -1000 and the network_error text.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // As in onResponse, the tag is dropped before anything else.
        RetrofitUtil.callMap?.remove(tag)
        val failResponse = NetWorkResponse<Any>(
            code = "-1000",
            msg = getString2(R.string.network_error),
            status = NetWorkStatus.Failure
        )
        // This uses the same split as every other path, applied to the fixed failure response.
        if (failResponse.isSuccess() && failResponse.data != null) {
            val previewData = (failResponse.data as QuestionResData).toPreview()
            failResponse.data.problems?.forEach { problem ->
                problem.statistics = StatisticsBean(problem.pid, problem.qid)
                when (category) {
                    CategoryType.CHINESE.value -> {
                        problem.question = problem.pinyin ?: ""
                        problem.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                        problem.userAnswerWords = ArrayList()
                    }
                    CategoryType.ENGLISH.value -> {
                        problem.question = problem.answer ?: ""
                        problem.questionDesc = problem.translation
                        problem.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                        problem.isEnglishGrammarWeakPoint = if (!isNullOrBlankText(problem.grammarPointId))
                            failResponse.data.weakGrammarPoints?.contains(problem.grammarPointId) == true
                        else false
                    }
                    CategoryType.MATH.value -> {
                        problem.question = problem.content ?: ""
                        problem.questionShowType = QuestionShowType.MATH_INPUT.value
                    }
                }
            }
            continuation.resume(
                QuestionFeedback(
                    failResponse.data.sessionId,
                    failResponse.data.problems,
                    previewData,
                    true,
                    "",
                    failResponse.data.flashcardMode
                )
            )
        } else {
            // The caller only sees the network_error message; the throwable t is neither logged
            // nor passed on.
            continuation.resume(
                QuestionFeedback(
                    null, null, null, false,
                    failResponse.msg ?: ""
                )
            )
        }
    }
}
