/*
 * Turns the result of a Retrofit request for weak-point practice questions into a QuestionFeedback
 * and hands it to a suspended coroutine through the continuation passed to the constructor.
 * onFailure and onResponse both start by dropping path from RetrofitUtil.callMap. Each then builds
 * a NetWorkResponse and passes it through one repeated step. If the response reports success and
 * carries data, that data is treated as QuestionResData, a preview is taken, each problem is
 * prepared for display according to categoryType, and a successful feedback is resumed; otherwise
 * a failed feedback carrying the response message is resumed. Parsed server replies are first
 * routed by their code, where some codes can log the user out or call handleCode2007, and a badge
 * extra refreshes the shared medal list.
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
import java.lang.reflect.Type
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 弱点练习获取题目
 */
class WeakQuestionsCallback(private val path: String, private val logoutOnError: Boolean,
                            private val parseRawData: Boolean,
                            private val continuation: CancellableContinuation<QuestionFeedback>,
                            private val categoryType: Int) : Callback<ResponseBody> {

    /**
     * Retrofit calls this when no HTTP response was obtained, such as on a connection error or a
     * cancelled call. The Throwable is ignored, so every such failure reaches the coroutine as the
     * same response with code -1000 and the network_error text.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // The entry for this request's path is removed from the shared call map before any result
        // is built, so it is gone whichever branch follows; the ?. makes this do nothing while
        // callMap is null.
        RetrofitUtil.callMap?.remove(path)
        // Built with Failure status and no data argument. The test below decides which feedback
        // this becomes, and the same test follows every NetWorkResponse built in this class.
        val netWorkResponse = NetWorkResponse<Any>(
            code = "-1000", msg = getString2(R.string.network_error),
            netWorkStatus = NetWorkStatus.Failure
        )
        // Only a response that reports isSuccess and holds non-null data yields questions. Every
        // other case drops to the else branch, which resumes with a failed feedback carrying the
        // response message.
        if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
            // data is treated as QuestionResData through a cast, and its preview is taken with
            // toPreview before the loop below rewrites the problems.
            val previewResData = (netWorkResponse.data as QuestionResData).toPreview()

            // Problems are changed in place, so the list passed to QuestionFeedback carries these
            // edits, and a null list skips the loop. Each problem first gets a new StatisticsBean
            // built from its pid and qid, replacing any earlier one.
            netWorkResponse.data.problems?.forEach { questionBean ->
                questionBean.statistics =
                    StatisticsBean(questionBean.pid, questionBean.qid)

                // categoryType is matched against the CHINESE, ENGLISH and MATH values in that
                // order; a value matching none leaves the problem with only its new statistics.
                if (categoryType == CategoryType.CHINESE.value) {
                    // Chinese items display their pinyin as question text, with null turned into
                    // an empty string.
                    questionBean.question = questionBean.pinyin ?: ""
                    questionBean.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                    // A new empty list is assigned rather than clearing the old one, so each
                    // problem starts with no recorded answer words.
                    questionBean.userAnswerWords = arrayListOf()
                } else if (categoryType == CategoryType.ENGLISH.value) {
                    // English items show the answer as the question text and carry the translation
                    // as the description, for the English listen-write layout.
                    questionBean.question = questionBean.answer ?: ""
                    questionBean.questionDesc = questionBean.translation
                    questionBean.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                    // The weak-point flag is true only when isNullOrBlankText says the grammar
                    // point id is not blank and weakGrammarPoints contains that id; a null list
                    // gives false. For example, id g1 with weak points [g1, g2] gives true, while
                    // id g3 gives false.
                    val englishGrammarWeakPoint = if (!questionBean.grammarPointId.isNullOrBlankText())
                        netWorkResponse.data.weakGrammarPoints?.contains(questionBean.grammarPointId) ?: false
                    else false
                    questionBean.isEnglishGrammarWeakPoint = englishGrammarWeakPoint
                } else if (categoryType == CategoryType.MATH.value) {
                    // Math items use content as the question text, with null becoming an empty
                    // string, and the math input display.
                    questionBean.question = questionBean.content ?: ""
                    questionBean.questionShowType = QuestionShowType.MATH_INPUT.value
                }
            }
            // Success feedback takes sessionId, the prepared problems, the preview, true, an empty
            // string and flashcardMode, all from the same data object.
            val questionFeedback = QuestionFeedback(
                netWorkResponse.data.sessionId, netWorkResponse.data.problems,
                previewResData, true, "", netWorkResponse.data.flashcardMode)
            // resume hands the feedback to the coroutine suspended on this request; a
            // CancellableContinuation can be resumed only once.
            continuation.resume(questionFeedback)
        } else {
            // Failure feedback has a null session, null problems and a null preview, then false
            // and the response msg, with a null msg passed as an empty string.
            val questionFeedback = QuestionFeedback(
                null, null,
                null, false, netWorkResponse.msg ?: ""
            )
            continuation.resume(questionFeedback)
        }
    }

    /**
     * Retrofit calls this when an HTTP response arrived. Three outcomes are told apart: a non-2xx
     * status, a 2xx reply without a body, and a 2xx body that is parsed and routed by its code
     * field.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // Same call-map removal as in onFailure, done first on every path of this method.
        RetrofitUtil.callMap?.remove(path)
        // isSuccessful is true for HTTP status 200 through 299; any other status goes to the last
        // else branch of this method.
        if (response.isSuccessful) {
            val body = response.body()
            // A 2xx reply with no body is reported exactly like a transport failure, with code
            // -1000 and the network_error text.
            if (body == null) {
                val netWorkResponse = NetWorkResponse<Any>(
                    code = "-1000", msg = getString2(R.string.network_error),
                    netWorkStatus = NetWorkStatus.Failure
                )
                // From here to the return, the handling matches onFailure step for step.
                if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                    val previewResData = (netWorkResponse.data as QuestionResData).toPreview()

                    netWorkResponse.data.problems?.forEach { questionBean ->
                        questionBean.statistics =
                            StatisticsBean(questionBean.pid, questionBean.qid)

                        if (categoryType == CategoryType.CHINESE.value) {
                            questionBean.question = questionBean.pinyin ?: ""
                            questionBean.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                            questionBean.userAnswerWords = arrayListOf()
                        } else if (categoryType == CategoryType.ENGLISH.value) {
                            questionBean.question = questionBean.answer ?: ""
                            questionBean.questionDesc = questionBean.translation
                            questionBean.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                            val englishGrammarWeakPoint = if (!questionBean.grammarPointId.isNullOrBlankText())
                                netWorkResponse.data.weakGrammarPoints?.contains(questionBean.grammarPointId) ?: false
                            else false
                            questionBean.isEnglishGrammarWeakPoint = englishGrammarWeakPoint
                        } else if (categoryType == CategoryType.MATH.value) {
                            questionBean.question = questionBean.content ?: ""
                            questionBean.questionShowType = QuestionShowType.MATH_INPUT.value
                        }
                    }
                    val questionFeedback = QuestionFeedback(
                        netWorkResponse.data.sessionId, netWorkResponse.data.problems,
                        previewResData, true, "", netWorkResponse.data.flashcardMode)
                    continuation.resume(questionFeedback)
                } else {
                    val questionFeedback = QuestionFeedback(
                        null, null,
                        null, false, netWorkResponse.msg ?: ""
                    )
                    continuation.resume(questionFeedback)
                }
                // Returning here keeps the parsing below from running with a null body.
                return
            }
            // msg and code live outside the try so the catch can still read them. They stay empty
            // strings until a reply with data fills them, so a failure before that point ends with
            // code -1001 and the network_error text.
            var msg: String? = ""
            var code: String? = ""
            try {
                // string() reads the whole body into memory and closes it, so the body cannot be
                // read again. The text is kept in jsonData because the raw-data branch parses it a
                // second time.
                val jsonData = body.string()
                val tag = path
                val reLogin = logoutOnError
                val parsedJson = parseRawData
                val gson = Gson()
                // The envelope is read through the raw NetWorkResponse class, so Gson fills data
                // with its generic form of maps and lists rather than QuestionResData; the typed
                // conversion happens further down. Malformed JSON throws into the catch.
                val netWorkResponse = gson.fromJson(jsonData, NetWorkResponse::class.java) as NetWorkResponse<Any>
                // The server date is stored for every parsed reply before the code is checked, so
                // error replies update it too.
                ServerDateStore.setServerDate(netWorkResponse.serverDate)

                Logger.error("-----", "---tag:::$tag---code::::${netWorkResponse.code}")
                // Code 1001 logs the user out first when logoutOnError is set, and then resumes
                // with a failure feedback.
                if (netWorkResponse.code == "1001") {
                    if (reLogin) {
                        Interfaces.getUserProvider().logout()
                    }
                    // data is passed as null here, so the test below takes its else branch and the
                    // caller receives a failure whose message is the server msg. The 103/105 and
                    // 2007 branches build the same response.
                    val loginNetWorkResponse = NetWorkResponse<Any>(
                        code = netWorkResponse.code,
                        msg = netWorkResponse.msg ?: "",
                        data = null, netWorkStatus = NetWorkStatus.Failure,
                        serverDate = netWorkResponse.serverDate
                    )
                    if (loginNetWorkResponse.isSuccess && loginNetWorkResponse.data != null) {
                        val previewResData = (loginNetWorkResponse.data as QuestionResData).toPreview()

                        loginNetWorkResponse.data.problems?.forEach { questionBean ->
                            questionBean.statistics =
                                StatisticsBean(questionBean.pid, questionBean.qid)

                            if (categoryType == CategoryType.CHINESE.value) {
                                questionBean.question = questionBean.pinyin ?: ""
                                questionBean.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                questionBean.userAnswerWords = arrayListOf()
                            } else if (categoryType == CategoryType.ENGLISH.value) {
                                questionBean.question = questionBean.answer ?: ""
                                questionBean.questionDesc = questionBean.translation
                                questionBean.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                val englishGrammarWeakPoint = if (!questionBean.grammarPointId.isNullOrBlankText())
                                    loginNetWorkResponse.data.weakGrammarPoints?.contains(questionBean.grammarPointId) ?: false
                                else false
                                questionBean.isEnglishGrammarWeakPoint = englishGrammarWeakPoint
                            } else if (categoryType == CategoryType.MATH.value) {
                                questionBean.question = questionBean.content ?: ""
                                questionBean.questionShowType = QuestionShowType.MATH_INPUT.value
                            }
                        }
                        val questionFeedback = QuestionFeedback(
                            loginNetWorkResponse.data.sessionId, loginNetWorkResponse.data.problems,
                            previewResData, true, "", loginNetWorkResponse.data.flashcardMode)
                        continuation.resume(questionFeedback)
                    } else {
                        val questionFeedback = QuestionFeedback(
                            null, null,
                            null, false, loginNetWorkResponse.msg ?: ""
                        )
                        continuation.resume(questionFeedback)
                    }
                } else if ((netWorkResponse.code == "103" || netWorkResponse.code == "105") &&
                    tag != "api/app/v1/user/signIn"
                ) {
                    // Reached for codes 103 and 105 unless the request path is the sign-in path. A
                    // sign-in request with those codes falls through to the last branch and is
                    // handled like any other code.
                    val loginNetWorkResponse = NetWorkResponse<Any>(
                        code = netWorkResponse.code,
                        msg = netWorkResponse.msg ?: "",
                        data = null, netWorkStatus = NetWorkStatus.Failure,
                        serverDate = netWorkResponse.serverDate
                    )
                    if (loginNetWorkResponse.isSuccess && loginNetWorkResponse.data != null) {
                        val previewResData = (loginNetWorkResponse.data as QuestionResData).toPreview()

                        loginNetWorkResponse.data.problems?.forEach { questionBean ->
                            questionBean.statistics =
                                StatisticsBean(questionBean.pid, questionBean.qid)

                            if (categoryType == CategoryType.CHINESE.value) {
                                questionBean.question = questionBean.pinyin ?: ""
                                questionBean.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                questionBean.userAnswerWords = arrayListOf()
                            } else if (categoryType == CategoryType.ENGLISH.value) {
                                questionBean.question = questionBean.answer ?: ""
                                questionBean.questionDesc = questionBean.translation
                                questionBean.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                val englishGrammarWeakPoint = if (!questionBean.grammarPointId.isNullOrBlankText())
                                    loginNetWorkResponse.data.weakGrammarPoints?.contains(questionBean.grammarPointId) ?: false
                                else false
                                questionBean.isEnglishGrammarWeakPoint = englishGrammarWeakPoint
                            } else if (categoryType == CategoryType.MATH.value) {
                                questionBean.question = questionBean.content ?: ""
                                questionBean.questionShowType = QuestionShowType.MATH_INPUT.value
                            }
                        }
                        val questionFeedback = QuestionFeedback(
                            loginNetWorkResponse.data.sessionId, loginNetWorkResponse.data.problems,
                            previewResData, true, "", loginNetWorkResponse.data.flashcardMode)
                        continuation.resume(questionFeedback)
                    } else {
                        val questionFeedback = QuestionFeedback(
                            null, null,
                            null, false, loginNetWorkResponse.msg ?: ""
                        )
                        continuation.resume(questionFeedback)
                    }
                    // In this branch logout runs after the resume, the opposite order to the 1001
                    // branch, so the caller already holds its failure feedback when logout starts.
                    if (reLogin) {
                        Interfaces.getUserProvider().logout()
                    }
                } else if (netWorkResponse.code == "2007") {
                    // Code 2007 first calls handleCode2007 on the user provider, then resumes with
                    // a failure carrying the server msg; this branch never calls logout.
                    Interfaces.getUserProvider().handleCode2007()
                    val loginNetWorkResponse = NetWorkResponse<Any>(
                        code = netWorkResponse.code,
                        msg = netWorkResponse.msg ?: "",
                        data = null, netWorkStatus = NetWorkStatus.Failure,
                        serverDate = netWorkResponse.serverDate
                    )
                    if (loginNetWorkResponse.isSuccess && loginNetWorkResponse.data != null) {
                        val previewResData = (loginNetWorkResponse.data as QuestionResData).toPreview()

                        loginNetWorkResponse.data.problems?.forEach { questionBean ->
                            questionBean.statistics =
                                StatisticsBean(questionBean.pid, questionBean.qid)

                            if (categoryType == CategoryType.CHINESE.value) {
                                questionBean.question = questionBean.pinyin ?: ""
                                questionBean.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                questionBean.userAnswerWords = arrayListOf()
                            } else if (categoryType == CategoryType.ENGLISH.value) {
                                questionBean.question = questionBean.answer ?: ""
                                questionBean.questionDesc = questionBean.translation
                                questionBean.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                val englishGrammarWeakPoint = if (!questionBean.grammarPointId.isNullOrBlankText())
                                    loginNetWorkResponse.data.weakGrammarPoints?.contains(questionBean.grammarPointId) ?: false
                                else false
                                questionBean.isEnglishGrammarWeakPoint = englishGrammarWeakPoint
                            } else if (categoryType == CategoryType.MATH.value) {
                                questionBean.question = questionBean.content ?: ""
                                questionBean.questionShowType = QuestionShowType.MATH_INPUT.value
                            }
                        }
                        val questionFeedback = QuestionFeedback(
                            loginNetWorkResponse.data.sessionId, loginNetWorkResponse.data.problems,
                            previewResData, true, "", loginNetWorkResponse.data.flashcardMode)
                        continuation.resume(questionFeedback)
                    } else {
                        val questionFeedback = QuestionFeedback(
                            null, null,
                            null, false, loginNetWorkResponse.msg ?: ""
                        )
                        continuation.resume(questionFeedback)
                    }
                } else {
                    // Every other code, success or not, checks the badge extra first. It is
                    // applied before data is looked at, so a reply without data still updates the
                    // medals.
                    if (netWorkResponse.extra != null && netWorkResponse.extra?.type == "badge" &&
                        !netWorkResponse.extra?.data.isNullOrEmpty()
                    ) {
                        // 更新勋章数据
                        Interfaces.getUserProvider().getMedalList().clear()
                        // Clearing before addAll makes the extra's list replace the stored medals
                        // rather than append to them. The non-empty check above means data is
                        // non-null at the !!.
                        Interfaces.getUserProvider().getMedalList().addAll(netWorkResponse.extra?.data!!)
                        // Listeners are told once, after both the clear and the addAll.
                        Interfaces.getUserProvider().notifyMedalListChanged()
                    }
                    // Only a reply carrying data copies msg and code into the variables the catch
                    // reads, and only such a reply goes on to build questions.
                    if (netWorkResponse.data != null) {
                        msg = netWorkResponse.msg
                        code = netWorkResponse.code
                        // The generic data is written back to JSON and read again with a TypeToken
                        // to get a real QuestionResData. A null result makes the !! throw, and the
                        // catch turns that into a failure that keeps the msg and code stored just
                        // above.
                        val type: Type = object : TypeToken<QuestionResData>() {}.type
                        val beans = gson.fromJson<QuestionResData>(
                            gson.toJson(netWorkResponse.data), type
                        )!!
                        if (parsedJson) {
                            // jsonData, the text read earlier, is parsed again into a tree so the
                            // data element can be kept as text alongside the typed beans.
                            val jsonObject = JsonParser.parseString(jsonData)
                            val json = jsonObject.asJsonObject.get("data")
                            // rawData depends on the kind of element. An object or array is
                            // re-serialized as compact JSON, a primitive is taken with asString,
                            // and JSON null or anything else becomes an empty string. For example,
                            // data 5 gives 5, and data {"k":1} gives {"k":1}.
                            val data = when {
                                json.isJsonObject -> {
                                    val jsonObj = json.asJsonObject
                                    Gson().toJson(jsonObj)
                                }
                                json.isJsonArray -> {
                                    val jsonArr = json.asJsonArray
                                    Gson().toJson(jsonArr)
                                }
                                json.isJsonPrimitive -> {
                                    json.asString
                                }
                                json.isJsonNull -> ""
                                else -> ""
                            }
                            // Built with Success status and the converted beans. Passing rawData
                            // is the only difference from the branch without raw data below.
                            val loginNetWorkResponse = NetWorkResponse<Any>(
                                code = netWorkResponse.code ?: "-1000",
                                msg = netWorkResponse.msg ?: "",
                                data = beans, netWorkStatus = NetWorkStatus.Success,
                                rawData = data, serverDate = netWorkResponse.serverDate
                            )
                            // Whether questions come back now rests on how isSuccess judges this
                            // Success response and its code. The problems are then prepared per
                            // category as in onFailure.
                            if (loginNetWorkResponse.isSuccess && loginNetWorkResponse.data != null) {
                                val previewResData = (loginNetWorkResponse.data as QuestionResData).toPreview()

                                loginNetWorkResponse.data.problems?.forEach { questionBean ->
                                    questionBean.statistics =
                                        StatisticsBean(questionBean.pid, questionBean.qid)

                                    if (categoryType == CategoryType.CHINESE.value) {
                                        questionBean.question = questionBean.pinyin ?: ""
                                        questionBean.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                        questionBean.userAnswerWords = arrayListOf()
                                    } else if (categoryType == CategoryType.ENGLISH.value) {
                                        questionBean.question = questionBean.answer ?: ""
                                        questionBean.questionDesc = questionBean.translation
                                        questionBean.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                        val englishGrammarWeakPoint = if (!questionBean.grammarPointId.isNullOrBlankText())
                                            loginNetWorkResponse.data.weakGrammarPoints?.contains(questionBean.grammarPointId) ?: false
                                        else false
                                        questionBean.isEnglishGrammarWeakPoint = englishGrammarWeakPoint
                                    } else if (categoryType == CategoryType.MATH.value) {
                                        questionBean.question = questionBean.content ?: ""
                                        questionBean.questionShowType = QuestionShowType.MATH_INPUT.value
                                    }
                                }
                                val questionFeedback = QuestionFeedback(
                                    loginNetWorkResponse.data.sessionId, loginNetWorkResponse.data.problems,
                                    previewResData, true, "", loginNetWorkResponse.data.flashcardMode)
                                continuation.resume(questionFeedback)
                            } else {
                                val questionFeedback = QuestionFeedback(
                                    null, null,
                                    null, false, loginNetWorkResponse.msg ?: ""
                                )
                                continuation.resume(questionFeedback)
                            }
                        } else {
                            // Same as the raw-data branch, only without rawData.
                            val loginNetWorkResponse = NetWorkResponse<Any>(
                                code = netWorkResponse.code ?: "-1000",
                                msg = netWorkResponse.msg ?: "",
                                data = beans, netWorkStatus = NetWorkStatus.Success,
                                serverDate = netWorkResponse.serverDate
                            )
                            if (loginNetWorkResponse.isSuccess && loginNetWorkResponse.data != null) {
                                val previewResData = (loginNetWorkResponse.data as QuestionResData).toPreview()

                                loginNetWorkResponse.data.problems?.forEach { questionBean ->
                                    questionBean.statistics =
                                        StatisticsBean(questionBean.pid, questionBean.qid)

                                    if (categoryType == CategoryType.CHINESE.value) {
                                        questionBean.question = questionBean.pinyin ?: ""
                                        questionBean.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                        questionBean.userAnswerWords = arrayListOf()
                                    } else if (categoryType == CategoryType.ENGLISH.value) {
                                        questionBean.question = questionBean.answer ?: ""
                                        questionBean.questionDesc = questionBean.translation
                                        questionBean.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                        val englishGrammarWeakPoint = if (!questionBean.grammarPointId.isNullOrBlankText())
                                            loginNetWorkResponse.data.weakGrammarPoints?.contains(questionBean.grammarPointId) ?: false
                                        else false
                                        questionBean.isEnglishGrammarWeakPoint = englishGrammarWeakPoint
                                    } else if (categoryType == CategoryType.MATH.value) {
                                        questionBean.question = questionBean.content ?: ""
                                        questionBean.questionShowType = QuestionShowType.MATH_INPUT.value
                                    }
                                }
                                val questionFeedback = QuestionFeedback(
                                    loginNetWorkResponse.data.sessionId, loginNetWorkResponse.data.problems,
                                    previewResData, true, "", loginNetWorkResponse.data.flashcardMode)
                                continuation.resume(questionFeedback)
                            } else {
                                val questionFeedback = QuestionFeedback(
                                    null, null,
                                    null, false, loginNetWorkResponse.msg ?: ""
                                )
                                continuation.resume(questionFeedback)
                            }
                        }
                    } else {
                        // A reply without data gets Success status but a null data, so the test
                        // below sends it to the else branch and the caller receives a failure
                        // carrying the server msg.
                        val loginNetWorkResponse = NetWorkResponse<Any>(
                            code = netWorkResponse.code ?: "-1000",
                            msg = netWorkResponse.msg ?: "",
                            data = null, netWorkStatus = NetWorkStatus.Success,
                            serverDate = netWorkResponse.serverDate
                        )
                        if (loginNetWorkResponse.isSuccess && loginNetWorkResponse.data != null) {
                            val previewResData = (loginNetWorkResponse.data as QuestionResData).toPreview()

                            loginNetWorkResponse.data.problems?.forEach { questionBean ->
                                questionBean.statistics =
                                    StatisticsBean(questionBean.pid, questionBean.qid)

                                if (categoryType == CategoryType.CHINESE.value) {
                                    questionBean.question = questionBean.pinyin ?: ""
                                    questionBean.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                                    questionBean.userAnswerWords = arrayListOf()
                                } else if (categoryType == CategoryType.ENGLISH.value) {
                                    questionBean.question = questionBean.answer ?: ""
                                    questionBean.questionDesc = questionBean.translation
                                    questionBean.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                                    val englishGrammarWeakPoint = if (!questionBean.grammarPointId.isNullOrBlankText())
                                        loginNetWorkResponse.data.weakGrammarPoints?.contains(questionBean.grammarPointId) ?: false
                                    else false
                                    questionBean.isEnglishGrammarWeakPoint = englishGrammarWeakPoint
                                } else if (categoryType == CategoryType.MATH.value) {
                                    questionBean.question = questionBean.content ?: ""
                                    questionBean.questionShowType = QuestionShowType.MATH_INPUT.value
                                }
                            }
                            val questionFeedback = QuestionFeedback(
                                loginNetWorkResponse.data.sessionId, loginNetWorkResponse.data.problems,
                                previewResData, true, "", loginNetWorkResponse.data.flashcardMode)
                            continuation.resume(questionFeedback)
                        } else {
                            val questionFeedback = QuestionFeedback(
                                null, null,
                                null, false, loginNetWorkResponse.msg ?: ""
                            )
                            continuation.resume(questionFeedback)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception raised in the try lands here. Sources include reading the body,
                // malformed JSON, the casts and the !!, and a throw from the user provider calls.
                Logger.error("RetrofitUtil", e.message ?: "")
                // code and msg keep what the data branch copied from the reply, and they fall back
                // only when empty or null. For example, a reply with code 7 and msg abc whose data
                // cannot be read as QuestionResData ends as a failure with code 7 and msg abc. A
                // read error before that point gives -1001 and the network_error text.
                code = if (code.isNullOrEmpty()) "-1001" else code
                msg = if (msg.isNullOrEmpty()) getString2(R.string.network_error) else msg
                // Built with Failure status and no data, then passed through the same feedback
                // test as every other branch.
                val netWorkResponse = NetWorkResponse<Any>(
                    code = code, msg = msg, netWorkStatus = NetWorkStatus.Failure
                )
                if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                    val previewResData = (netWorkResponse.data as QuestionResData).toPreview()

                    netWorkResponse.data.problems?.forEach { questionBean ->
                        questionBean.statistics =
                            StatisticsBean(questionBean.pid, questionBean.qid)

                        if (categoryType == CategoryType.CHINESE.value) {
                            questionBean.question = questionBean.pinyin ?: ""
                            questionBean.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                            questionBean.userAnswerWords = arrayListOf()
                        } else if (categoryType == CategoryType.ENGLISH.value) {
                            questionBean.question = questionBean.answer ?: ""
                            questionBean.questionDesc = questionBean.translation
                            questionBean.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                            val englishGrammarWeakPoint = if (!questionBean.grammarPointId.isNullOrBlankText())
                                netWorkResponse.data.weakGrammarPoints?.contains(questionBean.grammarPointId) ?: false
                            else false
                            questionBean.isEnglishGrammarWeakPoint = englishGrammarWeakPoint
                        } else if (categoryType == CategoryType.MATH.value) {
                            questionBean.question = questionBean.content ?: ""
                            questionBean.questionShowType = QuestionShowType.MATH_INPUT.value
                        }
                    }
                    val questionFeedback = QuestionFeedback(
                        netWorkResponse.data.sessionId, netWorkResponse.data.problems,
                        previewResData, true, "", netWorkResponse.data.flashcardMode)
                    continuation.resume(questionFeedback)
                } else {
                    val questionFeedback = QuestionFeedback(
                        null, null,
                        null, false, netWorkResponse.msg ?: ""
                    )
                    continuation.resume(questionFeedback)
                }
            }
        } else {
            // A non-2xx status becomes a failure whose code is the status number as text, so 404
            // becomes 404, and whose msg is the HTTP reason phrase from message().
            val netWorkResponse = NetWorkResponse<Any>(
                code = "${response.code()}", msg = response.message() ?: "",
                netWorkStatus = NetWorkStatus.Failure
            )
            if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                val previewResData = (netWorkResponse.data as QuestionResData).toPreview()

                netWorkResponse.data.problems?.forEach { questionBean ->
                    questionBean.statistics =
                        StatisticsBean(questionBean.pid, questionBean.qid)

                    if (categoryType == CategoryType.CHINESE.value) {
                        questionBean.question = questionBean.pinyin ?: ""
                        questionBean.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                        questionBean.userAnswerWords = arrayListOf()
                    } else if (categoryType == CategoryType.ENGLISH.value) {
                        questionBean.question = questionBean.answer ?: ""
                        questionBean.questionDesc = questionBean.translation
                        questionBean.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                        val englishGrammarWeakPoint = if (!questionBean.grammarPointId.isNullOrBlankText())
                            netWorkResponse.data.weakGrammarPoints?.contains(questionBean.grammarPointId) ?: false
                        else false
                        questionBean.isEnglishGrammarWeakPoint = englishGrammarWeakPoint
                    } else if (categoryType == CategoryType.MATH.value) {
                        questionBean.question = questionBean.content ?: ""
                        questionBean.questionShowType = QuestionShowType.MATH_INPUT.value
                    }
                }
                val questionFeedback = QuestionFeedback(
                    netWorkResponse.data.sessionId, netWorkResponse.data.problems,
                    previewResData, true, "", netWorkResponse.data.flashcardMode)
                continuation.resume(questionFeedback)
            } else {
                val questionFeedback = QuestionFeedback(
                    null, null,
                    null, false, netWorkResponse.msg ?: ""
                )
                continuation.resume(questionFeedback)
            }
        }
    }
}
