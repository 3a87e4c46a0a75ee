/*
 * Turns the result of a Retrofit call that fetches a unit's questions into a QuestionFeedback and
 * resumes the coroutine waiting on it. UnitQuestionsCallback handles four kinds of outcome:
 * transport failure, HTTP error, a missing body and a parsed JSON envelope. For an envelope it
 * stores the server date and reacts to codes 1001, 103/105 and 2007 through
 * Interfaces.userProvider. It then refreshes the medal list when a badge extra arrives and
 * converts the data field into QuestionResData. Every outcome first becomes a
 * NetWorkResponse<QuestionResData>, which an inline mapping turns into feedback: a successful
 * response with data yields problems, each given a StatisticsBean and display fields chosen by
 * categoryType, and anything else yields a failed feedback carrying the message. Both callbacks
 * remove apiPath from RetrofitUtil.callMap before resuming the continuation.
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
import java.util.ArrayList
import kotlin.coroutines.resume

/**
 * logoutOnError and parseRawData are read only by onResponse; onFailure uses just apiPath,
 * continuation and categoryType. categoryType is compared against CategoryType values to decide
 * how each returned problem is rewritten.
 */
class UnitQuestionsCallback(
    private val apiPath: String,//接口路径
    private val logoutOnError: Boolean,//是否在请求失败回调时跳转登录页面
    private val parseRawData: Boolean,//是否解析原始数据(String)
    private val continuation: CancellableContinuation<QuestionFeedback>,
    private val categoryType: Int
) : Callback<ResponseBody> {
    /**
     * Retrofit calls this when no HTTP response arrived, such as on a network error. The outcome
     * is described with the fixed code -1000, the localized request_failed text and status
     * Failure. It is then fed through the same mapping to QuestionFeedback that the onResponse
     * paths use.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // The entry for apiPath is taken out of the shared callMap before resume, so it is already
        // gone when the waiting coroutine continues; a null map skips the removal.
        RetrofitUtil.callMap?.remove(apiPath)
        // The NetWorkResponse only feeds the let block; the continuation receives the
        // QuestionFeedback that block returns, not the response object.
        continuation.resume(NetWorkResponse<QuestionResData>(
            "-1000",
            getString2(R.string.request_failed),
            status = NetWorkStatus.Failure
        ).let { response ->
            if (response.isSuccess && response.data != null) {
                // toPreview is called before the loop below edits the problems, so moving
                // it changes what it receives.
                val previewResData = response.data?.let { data -> data.toPreview() }
                // Problems are changed in place, so the list later passed as questions is this
                // same list with the edits applied.
                response.data?.let { data->
                    data.problems?.forEach {
                        // Each problem, in any category, gets a new StatisticsBean keyed by its
                        // own pid and qid, replacing whatever statistics it held.
                        val statisticsBean =
                            StatisticsBean(pid = it.pid, qid = it.qid)
                        it.statistics = statisticsBean
                        // categoryType is matched against the Int values of CategoryType. A value
                        // matching none of the three cases leaves the problem with only its
                        // statistics set and its question fields untouched.
                        when (categoryType) {
                            CategoryType.CHINESE.value -> {
                                // Chinese problems display their pinyin as the question; a null
                                // pinyin becomes an empty question instead of null.
                                it.question = it.pinyin ?: ""
                                // questionShowType stores the Int value of the enum rather than
                                // the enum itself, in all three cases.
                                it.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                // A separate new list is created for each problem, so no two
                                // problems share one answer-word list.
                                it.userAnswerWords = ArrayList()
                            }
                            CategoryType.ENGLISH.value -> {
                                // English problems display the answer text as the question and use
                                // the translation, which may be null, as the description.
                                it.question = it.answer ?: ""
                                it.questionDesc = it.translation
                                it.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                // True only when grammarPointId is not blank and weakGrammarPoints
                                // contains it. For example, id g2 with weak points [g1, g2] gives
                                // true, while a blank id or a null weakGrammarPoints gives false.
                                it.isEnglishGrammarWeakPoint=if(it.grammarPointId.isNullOrBlankText().not()){
                                    (data.weakGrammarPoints?.contains(it.grammarPointId) ?: false)
                                }else{false}
                            }
                            CategoryType.MATH.value -> {
                                // Math problems display their content, with null becoming an empty
                                // string; no answer list or weak-point flag is set for them.
                                it.question = it.content ?: ""
                                it.questionShowType = QuestionShowType.MATH_INPUT.value
                            }
                        }
                    }
                }

                // On success msg is left empty rather than copied from the server, while sessionId
                // and flashcardMode are read straight from the response data.
                QuestionFeedback(
                    sessionId = response.data?.sessionId,
                    questions = response.data?.problems,
                    questionPreview = previewResData,
                    isSuccess = true,
                    msg = "",
                    flashcardMode = response.data?.flashcardMode
                )
            } else {
                // Reached whenever the response is not successful or has no data. questions,
                // sessionId and questionPreview are all null, and the response message, or an
                // empty string, is the only detail passed on.
                QuestionFeedback(
                    sessionId = null, questions = null, questionPreview = null,
                    isSuccess = false, msg = response.msg ?: ""
                )
            }
        })
    }

    /**
     * Checks run in a fixed order: HTTP status first, then a present body parsed as a JSON
     * envelope, then a missing body. Each branch resumes the continuation and stops, so later
     * checks never see an earlier outcome.
     */
    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>
    ) {
        // Removal happens before any branching, so the entry is cleared on the early returns as
        // well.
        RetrofitUtil.callMap?.remove(apiPath)
        // In Retrofit, isSuccessful means an HTTP code from 200 to 299; other codes are reported
        // without reading the body.
        if (!response.isSuccessful) {
            // The HTTP status becomes the code string and the reason phrase becomes the message,
            // so a 404 reply is reported with code 404.
            continuation.resume(NetWorkResponse<QuestionResData>(
                response.code().toString(),
                response.message() ?: "",
                status = NetWorkStatus.Failure
            ).let { response ->
                if (response.isSuccess && response.data != null) {
                    val previewResData = response.data?.let { data -> data.toPreview() }
                    response.data?.let { data->
                        data.problems?.forEach {
                            val statisticsBean =
                                StatisticsBean(pid = it.pid, qid = it.qid)
                            // This preparation is identical to the one in onFailure. Any change to
                            // how problems are prepared has to be repeated in every copy of this
                            // block in both methods.
                            it.statistics = statisticsBean
                            when (categoryType) {
                                CategoryType.CHINESE.value -> {
                                    it.question = it.pinyin ?: ""
                                    it.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                    it.userAnswerWords = ArrayList()
                                }
                                CategoryType.ENGLISH.value -> {
                                    it.question = it.answer ?: ""
                                    it.questionDesc = it.translation
                                    it.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                    it.isEnglishGrammarWeakPoint=if(it.grammarPointId.isNullOrBlankText().not()){
                                        (data.weakGrammarPoints?.contains(it.grammarPointId) ?: false)
                                    }else{false}
                                }
                                CategoryType.MATH.value -> {
                                    it.question = it.content ?: ""
                                    it.questionShowType = QuestionShowType.MATH_INPUT.value
                                }
                            }
                        }
                    }

                    QuestionFeedback(
                        sessionId = response.data?.sessionId,
                        questions = response.data?.problems,
                        questionPreview = previewResData,
                        isSuccess = true,
                        msg = "",
                        flashcardMode = response.data?.flashcardMode
                    )
                } else {
                    // For an HTTP error, msg is the reason phrase, which can be empty.
                    QuestionFeedback(
                        sessionId = null, questions = null, questionPreview = null,
                        isSuccess = false, msg = response.msg ?: ""
                    )
                }
            })
            // Without this return, the body handling below would run and resume the continuation a
            // second time.
            return
        }
        // body() is null when the call succeeded at HTTP level but produced no body; that case is
        // handled by the run block at the end of the method.
        response.body()?.let {//服务器处理过的数据
            // tMsg and tCode stay empty until the special codes and the null-data case have been
            // passed. This lets the catch block report the server's code and message only when
            // that point was reached.
            var tMsg = ""
            var tCode = ""
            try {
                // OkHttp lets a ResponseBody be read only once, so the text is kept in body and
                // reused for the raw-data parse further down.
                val body = it.string()
                // The constructor values are copied to locals and only read inside the try block.
                val tType = apiPath
                val logoutFlag = logoutOnError
                val rawDataFlag = parseRawData
                // Parsed with the bare NetWorkResponse class, so data has no type argument here;
                // it is converted to QuestionResData separately once the code and null checks are
                // passed. An empty body makes Gson return null, and the next line then throws into
                // the catch block.
                val netWorkResponse = Gson().fromJson(
                    body,
                    NetWorkResponse::class.java
                )
                // The server date is stored for every parsed envelope, including the special codes
                // handled next.
                ServerDateStore.setServerDate(netWorkResponse.serverDate)
                // Logged at error level for every parsed envelope, with the request path and
                // server code.
                Logger.error("-----", "---tag:::" + tType + "---code::::" + netWorkResponse.code)
                // Codes are compared as strings, and the first matching case wins. Every case
                // resumes and returns, so badge handling and data conversion are skipped for these
                // codes.
                when {
                    // For 1001 the login page is opened before the continuation resumes, and only
                    // when logoutOnError is set.
                    netWorkResponse.code == "1001" -> {
                        if (logoutFlag) {
                            Interfaces.userProvider.goToLogin()
                        }
                        // The data slot is null, so the mapping below can only produce a failed
                        // feedback whose msg is the server message.
                        val response =
                            NetWorkResponse<QuestionResData>(
                                netWorkResponse.code,
                                netWorkResponse.msg ?: "",
                                null,
                                status = NetWorkStatus.Failure,
                                serverDate = netWorkResponse.serverDate
                            )
                        // The let block runs while the argument is built, so resume receives a
                        // finished QuestionFeedback.
                        continuation.resume(response.let { res ->
                            if (res.isSuccess && res.data != null) {
                                val previewResData =
                                    res.data?.let { data -> data.toPreview() }
                                res.data?.let { data ->
                                    data.problems?.forEach {
                                        val statisticsBean = StatisticsBean(
                                            pid = it.pid,
                                            qid = it.qid
                                        )
                                        it.statistics = statisticsBean
                                        when (categoryType) {
                                            CategoryType.CHINESE.value -> {
                                                it.question = it.pinyin ?: ""
                                                it.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                                it.userAnswerWords = ArrayList()
                                            }
                                            CategoryType.ENGLISH.value -> {
                                                it.question = it.answer ?: ""
                                                it.questionDesc = it.translation
                                                it.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                                it.isEnglishGrammarWeakPoint=if(it.grammarPointId.isNullOrBlankText().not()){
                                                    (data.weakGrammarPoints?.contains(it.grammarPointId) ?: false)
                                                }else{false}
                                            }
                                            CategoryType.MATH.value -> {
                                                it.question = it.content ?: ""
                                                it.questionShowType = QuestionShowType.MATH_INPUT.value
                                            }
                                        }
                                    }
                                }
                                QuestionFeedback(
                                    sessionId = res.data?.sessionId,
                                    questions = res.data?.problems,
                                    questionPreview = previewResData,
                                    isSuccess = true,
                                    msg = "",
                                    flashcardMode = res.data?.flashcardMode
                                )
                            } else {
                                // Carries the server msg, or an empty string when the envelope had
                                // none.
                                QuestionFeedback(
                                    sessionId = null, questions = null, questionPreview = null,
                                    isSuccess = false, msg = res.msg ?: ""
                                )
                            }
                        })
                        return
                    }
                    (netWorkResponse.code == "103" || netWorkResponse.code == "105")
                            && tType != "api/app/v1/user/signIn" -> {
                        // Codes 103 and 105 end here for every path except the sign-in endpoint. A
                        // sign-in reply with these codes continues to the badge and data handling
                        // below.
                        val response =
                            NetWorkResponse<QuestionResData>(
                                netWorkResponse.code,
                                netWorkResponse.msg ?: "",
                                null,
                                status = NetWorkStatus.Failure,
                                serverDate = netWorkResponse.serverDate
                            )
                        continuation.resume(response.let { res ->
                            if (res.isSuccess && res.data != null) {
                                val previewResData =
                                    res.data?.let { data -> data.toPreview() }
                                res.data?.let { data ->
                                    data.problems?.forEach {
                                        val statisticsBean = StatisticsBean(
                                            pid = it.pid,
                                            qid = it.qid
                                        )
                                        it.statistics = statisticsBean
                                        when (categoryType) {
                                            CategoryType.CHINESE.value -> {
                                                it.question = it.pinyin ?: ""
                                                it.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                                it.userAnswerWords = ArrayList()
                                            }
                                            CategoryType.ENGLISH.value -> {
                                                it.question = it.answer ?: ""
                                                it.questionDesc = it.translation
                                                it.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                                it.isEnglishGrammarWeakPoint=if(it.grammarPointId.isNullOrBlankText().not()){
                                                    (data.weakGrammarPoints?.contains(it.grammarPointId) ?: false)
                                                }else{false}
                                            }
                                            CategoryType.MATH.value -> {
                                                it.question = it.content ?: ""
                                                it.questionShowType = QuestionShowType.MATH_INPUT.value
                                            }
                                        }
                                    }
                                }
                                QuestionFeedback(
                                    sessionId = res.data?.sessionId,
                                    questions = res.data?.problems,
                                    questionPreview = previewResData,
                                    isSuccess = true,
                                    msg = "",
                                    flashcardMode = res.data?.flashcardMode
                                )
                            } else {
                                // As for 1001, the feedback is a failure carrying the server
                                // message, with no questions.
                                QuestionFeedback(
                                    sessionId = null, questions = null, questionPreview = null,
                                    isSuccess = false, msg = res.msg ?: ""
                                )

                            }
                        })
                        // Unlike 1001, login navigation here runs after the continuation has been
                        // resumed, again only when logoutOnError is set.
                        if (logoutFlag) {
                            Interfaces.userProvider.goToLogin()
                        }
                        return
                    }
                    // Code 2007 calls onCode2007 whatever logoutOnError is, then reports failure
                    // with the code fixed to 2007 rather than copied.
                    netWorkResponse.code == "2007" -> {
                        Interfaces.userProvider.onCode2007()
                        val response =
                            NetWorkResponse<QuestionResData>(
                                "2007",
                                netWorkResponse.msg ?: "",
                                null,
                                status = NetWorkStatus.Failure,
                                serverDate = netWorkResponse.serverDate
                            )
                        // This uses the same failure mapping as the other special codes; the data
                        // slot is null, so no questions are returned.
                        continuation.resume(response.let { res ->
                            if (res.isSuccess && res.data != null) {
                                val previewResData =
                                    res.data?.let { data -> data.toPreview() }
                                res.data?.let { data ->
                                    data.problems?.forEach {
                                        val statisticsBean = StatisticsBean(
                                            pid = it.pid,
                                            qid = it.qid
                                        )
                                        it.statistics = statisticsBean
                                        when (categoryType) {
                                            CategoryType.CHINESE.value -> {
                                                it.question = it.pinyin ?: ""
                                                it.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                                it.userAnswerWords = ArrayList()
                                            }
                                            CategoryType.ENGLISH.value -> {
                                                it.question = it.answer ?: ""
                                                it.questionDesc = it.translation
                                                it.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                                it.isEnglishGrammarWeakPoint=if(it.grammarPointId.isNullOrBlankText().not()){
                                                    (data.weakGrammarPoints?.contains(it.grammarPointId) ?: false)
                                                }else{false}
                                            }
                                            CategoryType.MATH.value -> {
                                                it.question = it.content ?: ""
                                                it.questionShowType = QuestionShowType.MATH_INPUT.value
                                            }
                                        }
                                    }
                                }
                                QuestionFeedback(
                                    sessionId = res.data?.sessionId,
                                    questions = res.data?.problems,
                                    questionPreview = previewResData,
                                    isSuccess = true,
                                    msg = "",
                                    flashcardMode = res.data?.flashcardMode
                                )
                            } else {
                                QuestionFeedback(
                                    sessionId = null, questions = null, questionPreview = null,
                                    isSuccess = false, msg = res.msg ?: ""
                                )
                            }
                        })
                        // This return keeps the 2007 reply from reaching badge handling and data
                        // conversion.
                        return
                    }
                }

                // Badge extras are applied for any code that reaches this point, even when data
                // turns out to be null just below.
                if (netWorkResponse.extra?.type == "badge") {
                    // A null or empty badge list leaves the current medal list as it is.
                    if (!netWorkResponse.extra?.data.isNullOrEmpty()) {
                        // The list returned by getMedalList is modified in place, cleared and then
                        // refilled. onMedalListUpdated is called only after the refill.
                        Interfaces.userProvider.getMedalList().run {
                            clear()
                            // The !! rests on the non-empty check one line above, which reads the
                            // same property.
                            addAll(netWorkResponse.extra?.data!!)
                        }
                        Interfaces.userProvider.onMedalListUpdated()
                    }
                }
                // A null data field gives status Success but still a failed feedback, because the
                // mapping requires data; the caller sees isSuccess false with the server msg.
                // tCode and tMsg are still empty at this point.
                if (netWorkResponse.data == null) {
                    continuation.resume(NetWorkResponse<QuestionResData>(
                        netWorkResponse.code ?: "-1000",
                        netWorkResponse.msg ?: "",
                        null,
                        status = NetWorkStatus.Success,
                        serverDate = netWorkResponse.serverDate
                    ).let { response ->
                        if (response.isSuccess && response.data != null) {
                            val previewResData =
                                response.data?.let { data -> data.toPreview() }
                            response.data?.let { data->
                                data.problems?.forEach {
                                    val statisticsBean =
                                        StatisticsBean(pid = it.pid, qid = it.qid)
                                    it.statistics = statisticsBean
                                    when (categoryType) {
                                        CategoryType.CHINESE.value -> {
                                            it.question = it.pinyin ?: ""
                                            it.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                            it.userAnswerWords = ArrayList()
                                        }
                                        CategoryType.ENGLISH.value -> {
                                            it.question = it.answer ?: ""
                                            it.questionDesc = it.translation
                                            it.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                            it.isEnglishGrammarWeakPoint=if(it.grammarPointId.isNullOrBlankText().not()){
                                                (data.weakGrammarPoints?.contains(it.grammarPointId) ?: false)
                                            }else{false}
                                        }
                                        CategoryType.MATH.value -> {
                                            it.question = it.content ?: ""
                                            it.questionShowType = QuestionShowType.MATH_INPUT.value
                                        }
                                    }
                                }
                            }

                            QuestionFeedback(
                                sessionId = response.data?.sessionId,
                                questions = response.data?.problems,
                                questionPreview = previewResData,
                                isSuccess = true,
                                msg = "",
                                flashcardMode = response.data?.flashcardMode
                            )
                        } else {
                            // Here msg is whatever message the server sent alongside its null
                            // data.
                            QuestionFeedback(
                                sessionId = null, questions = null, questionPreview = null,
                                isSuccess = false, msg = response.msg ?: ""
                            )
                        }
                    })
                    return
                }
                // From here on, a thrown exception is reported with the server's code and message
                // instead of the -1001 and request_failed defaults.
                tCode = netWorkResponse.code ?: ""
                tMsg = netWorkResponse.msg ?: ""
                // TypeToken carries the full QuestionResData type to Gson.
                val typeToken = object :
                    TypeToken<QuestionResData>() {}.type
                // data is written back to JSON and read again as QuestionResData. If that read
                // yields null, the !! throws and the catch block reports the code and msg saved
                // just above.
                val element = Gson().fromJson<QuestionResData>(
                    Gson().toJson(netWorkResponse.data),
                    typeToken
                )!!
                // With parseRawData set, the data member is also captured as text, taken from the
                // original body rather than from the converted element.
                if (rawDataFlag) {
                    val rawData = JsonParser.parseString(body).asJsonObject
                        .get("data")

                    var originData = ""
                    when {
                        // Objects and arrays are serialized again in Gson's compact form, so {"a":
                        // 1} becomes {"a":1}.
                        rawData.isJsonObject -> {
                            originData = Gson().toJson(rawData.asJsonObject)
                        }
                        rawData.isJsonArray -> {
                            originData = Gson().toJson(rawData.asJsonArray)
                        }
                        rawData.isJsonPrimitive -> {
                            // A primitive gives its plain string form: the number 5 becomes "5",
                            // and a string value loses its quotes.
                            originData = rawData.asString
                        }
                        rawData.isJsonNull -> {
                            //todo 这里可能存在问题
                        }
                    }
                    // Apart from rawData, this builds the same response as the plain path below,
                    // with code falling back to -1000 when the envelope had none.
                    continuation.resume(NetWorkResponse<QuestionResData>(
                        netWorkResponse.code ?: "-1000",
                        netWorkResponse.msg ?: "",
                        element,rawData = originData,
                        status = NetWorkStatus.Success,
                        serverDate = netWorkResponse.serverDate
                    ).let { response ->
                        if (response.isSuccess && response.data != null) {
                            val previewResData =
                                response.data?.let { data -> data.toPreview() }
                            response.data?.let { data->
                                data.problems?.forEach {
                                    val statisticsBean =
                                        StatisticsBean(pid = it.pid, qid = it.qid)
                                    it.statistics = statisticsBean
                                    when (categoryType) {
                                        CategoryType.CHINESE.value -> {
                                            it.question = it.pinyin ?: ""
                                            it.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                            it.userAnswerWords = ArrayList()
                                        }
                                        CategoryType.ENGLISH.value -> {
                                            it.question = it.answer ?: ""
                                            it.questionDesc = it.translation
                                            it.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                            it.isEnglishGrammarWeakPoint=if(it.grammarPointId.isNullOrBlankText().not()){
                                                (data.weakGrammarPoints?.contains(it.grammarPointId) ?: false)
                                            }else{false}
                                        }
                                        CategoryType.MATH.value -> {
                                            it.question = it.content ?: ""
                                            it.questionShowType = QuestionShowType.MATH_INPUT.value
                                        }
                                    }
                                }
                            }

                            QuestionFeedback(
                                sessionId = response.data?.sessionId,
                                questions = response.data?.problems,
                                questionPreview = previewResData,
                                isSuccess = true,
                                msg = "",
                                flashcardMode = response.data?.flashcardMode
                            )
                        } else {
                            QuestionFeedback(
                                sessionId = null, questions = null, questionPreview = null,
                                isSuccess = false, msg = response.msg ?: ""
                            )
                        }
                    })
                    // This return keeps the plain path below from resuming the continuation a
                    // second time.
                    return
                }

                // This is the plain success path. element is passed as data, so problems come back
                // only if this response counts as isSuccess.
                continuation.resume(NetWorkResponse<QuestionResData>(
                    netWorkResponse.code ?: "-1000",
                    netWorkResponse.msg ?: "",
                    element,
                    status = NetWorkStatus.Success,
                    serverDate = netWorkResponse.serverDate
                ).let { response ->
                    if (response.isSuccess && response.data != null) {
                        // In a regular fetch, this is where the preview is taken from the returned
                        // QuestionResData.
                        val previewResData =
                            response.data?.let { data -> data.toPreview() }
                        response.data?.let { data->
                            data.problems?.forEach {
                                val statisticsBean =
                                    StatisticsBean(pid = it.pid, qid = it.qid)
                                // In a regular fetch, this is where each problem actually receives
                                // its statistics and display fields.
                                it.statistics = statisticsBean
                                when (categoryType) {
                                    CategoryType.CHINESE.value -> {
                                        it.question = it.pinyin ?: ""
                                        it.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                        it.userAnswerWords = ArrayList()
                                    }
                                    CategoryType.ENGLISH.value -> {
                                        it.question = it.answer ?: ""
                                        it.questionDesc = it.translation
                                        it.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                        // The weak-point lookup uses weakGrammarPoints from the
                                        // same QuestionResData the problems came from.
                                        it.isEnglishGrammarWeakPoint=if(it.grammarPointId.isNullOrBlankText().not()){
                                            (data.weakGrammarPoints?.contains(it.grammarPointId) ?: false)
                                        }else{false}
                                    }
                                    CategoryType.MATH.value -> {
                                        it.question = it.content ?: ""
                                        it.questionShowType = QuestionShowType.MATH_INPUT.value
                                    }
                                }
                            }
                        }

                        // questions is the list edited above, so the caller gets problems ready to
                        // display, together with a preview built before the edits.
                        QuestionFeedback(
                            sessionId = response.data?.sessionId,
                            questions = response.data?.problems,
                            questionPreview = previewResData,
                            isSuccess = true,
                            msg = "",
                            flashcardMode = response.data?.flashcardMode
                        )
                    } else {
                        QuestionFeedback(
                            sessionId = null, questions = null, questionPreview = null,
                            isSuccess = false, msg = response.msg ?: ""
                        )
                    }
                })
            } catch (e: Exception) {
                // Exceptions from anywhere in the try block end here. These include Gson parse
                // errors, the null envelope from an empty body and the !! on the converted data.
                Logger.error("RetrofitUtil", e.message ?: "")
                // The code falls back to -1001 only while tCode is empty. An empty body fails
                // before tCode is set and is reported as -1001 with the request_failed text, while
                // a failed data conversion keeps the server code and msg.
                continuation.resume(
                    NetWorkResponse<QuestionResData>(
                        tCode.let { code -> if (code.isEmpty()) "-1001" else tCode },
                        tMsg.let { msg -> if (msg.isEmpty()) getString2(R.string.request_failed) else tMsg },
                        status = NetWorkStatus.Failure).let { response ->
                        if (response.isSuccess && response.data != null) {
                            val previewResData =
                                response.data?.let { data -> data.toPreview() }
                            response.data?.let { data->
                                data.problems?.forEach {
                                    val statisticsBean =
                                        StatisticsBean(pid = it.pid, qid = it.qid)
                                    it.statistics = statisticsBean
                                    when (categoryType) {
                                        CategoryType.CHINESE.value -> {
                                            it.question = it.pinyin ?: ""
                                            it.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                            it.userAnswerWords = ArrayList()
                                        }
                                        CategoryType.ENGLISH.value -> {
                                            it.question = it.answer ?: ""
                                            it.questionDesc = it.translation
                                            it.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                            it.isEnglishGrammarWeakPoint=if(it.grammarPointId.isNullOrBlankText().not()){
                                                (data.weakGrammarPoints?.contains(it.grammarPointId) ?: false)
                                            }else{false}
                                        }
                                        CategoryType.MATH.value -> {
                                            it.question = it.content ?: ""
                                            it.questionShowType = QuestionShowType.MATH_INPUT.value
                                        }
                                    }
                                }
                            }

                            QuestionFeedback(
                                sessionId = response.data?.sessionId,
                                questions = response.data?.problems,
                                questionPreview = previewResData,
                                isSuccess = true,
                                msg = "",
                                flashcardMode = response.data?.flashcardMode
                            )
                        } else {
                            QuestionFeedback(
                                sessionId = null, questions = null, questionPreview = null,
                                isSuccess = false, msg = response.msg ?: ""
                            )
                        }
                    }
                )
            }
        } ?: run {
            // Empty body is reported as a failed request
            continuation.resume(NetWorkResponse<QuestionResData>(
                "-1000",
                getString2(R.string.request_failed),
                status = NetWorkStatus.Failure
            ).let { response ->
                if (response.isSuccess && response.data != null) {
                    val previewResData = response.data?.let { data -> data.toPreview() }
                    response.data?.let { data->
                        data.problems?.forEach {
                            val statisticsBean =
                                StatisticsBean(pid = it.pid, qid = it.qid)
                            it.statistics = statisticsBean
                            when (categoryType) {
                                CategoryType.CHINESE.value -> {
                                    it.question = it.pinyin ?: ""
                                    it.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                    it.userAnswerWords = ArrayList()
                                }
                                CategoryType.ENGLISH.value -> {
                                    it.question = it.answer ?: ""
                                    it.questionDesc = it.translation
                                    it.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                    it.isEnglishGrammarWeakPoint=if(it.grammarPointId.isNullOrBlankText().not()){
                                        (data.weakGrammarPoints?.contains(it.grammarPointId) ?: false)
                                    }else{false}
                                }
                                CategoryType.MATH.value -> {
                                    it.question = it.content ?: ""
                                    it.questionShowType = QuestionShowType.MATH_INPUT.value
                                }
                            }
                        }
                    }

                    QuestionFeedback(
                        sessionId = response.data?.sessionId,
                        questions = response.data?.problems,
                        questionPreview = previewResData,
                        isSuccess = true,
                        msg = "",
                        flashcardMode = response.data?.flashcardMode
                    )
                } else {
                    // If this branch is reached, msg is the request_failed text, matching what
                    // onFailure reports.
                    QuestionFeedback(
                        sessionId = null, questions = null, questionPreview = null,
                        isSuccess = false, msg = response.msg ?: ""
                    )
                }
            })
        }
    }

}
