/*
 * Turns a Retrofit callback into the result of a suspended coroutine that waits for one unit's
 * custom word list, resuming it with a DiyWordListItem or null. Each outcome is first shaped into
 * a NetWorkResponse of LessonDiyWordsInfo: a transport failure, an HTTP error, an empty body, a
 * special server code or a normal reply. Every outcome then passes the same check. Only when
 * isSuccess() holds and data is present is the data stamped with unitId and a fresh input state,
 * wrapped as a WORDS item with its phrases copied in, and returned. Every path first removes
 * requestUrl from RetrofitUtil.callMap and then resumes the continuation.
 */
package com.drarevik.shm.parent.plan.daily.vms

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * requestUrl is the callMap key and decides the sign-in exemption for codes 103 and 105.
 * hideLoading decides whether onTokenInvalid runs on codes 1001, 103 and 105. parseRawData decides
 * whether the raw data text is kept too. unitId is written into the returned data and item.
 */
class ChineseDailyWordsManageViewModelLessonDiyWordsCallback(
    private val requestUrl: String,
    private val hideLoading: Boolean,
    private val parseRawData: Boolean,
    private val unitId: String,
    private val continuation: CancellableContinuation<DiyWordListItem?>
) : Callback<ResponseBody> {
    /**
     * A transport failure becomes a Failure response with code -1000 and the string resource a as
     * message; no data is passed, so the result rests on NetWorkResponse's defaults for
     * isSuccess() and data.
     */
    override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
        // Removed before any branch runs, so the entry for this URL is gone whatever the outcome.
        RetrofitUtil.callMap?.remove(requestUrl)
        val netWorkResponse = NetWorkResponse<LessonDiyWordsInfo>(
            code = "-1000",
            msg = getString(R.string.a),
            status = NetWorkStatus.Failure
        )
        // The same gate is used in every branch: an item is built only from a successful response
        // that carries data, otherwise the caller gets null.
        if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
            netWorkResponse.data!!.unitId = unitId
            // Each returned item gets a new mutable state holding an empty TextFieldValue,
            // replacing whatever the data held.
            netWorkResponse.data!!.inputText = mutableStateOf(TextFieldValue())

            // The item always has type WORDS and an empty string as its second argument, with
            // unitId passed again beside the data.
            val item = DiyWordListItem(DiyWordItemType.WORDS, "", unitId, netWorkResponse.data!!)
            // A null phrases list counts as empty rather than failing.
            item.phraseList.addAll(netWorkResponse.data!!.phrases ?: listOf())

            continuation.resume(item)
        } else {
            continuation.resume(null)
        }
    }

    /**
     * Splits first on HTTP success; a non-2xx status skips all body parsing and goes to the last
     * branch.
     */
    override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
        RetrofitUtil.callMap?.remove(requestUrl)
        if (response.isSuccessful) {
            val body = response.body()
            // A 2xx reply without a body is handled like a transport failure with code -1000, and
            // returns early so the parsing below never sees null.
            if (body == null) {// 空数据
                val netWorkResponse = NetWorkResponse<LessonDiyWordsInfo>(
                    code = "-1000",
                    msg = getString(R.string.a),
                    status = NetWorkStatus.Failure
                )
                if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                    netWorkResponse.data!!.unitId = unitId
                    netWorkResponse.data!!.inputText = mutableStateOf(TextFieldValue())

                    val item = DiyWordListItem(DiyWordItemType.WORDS, "", unitId, netWorkResponse.data!!)
                    item.phraseList.addAll(netWorkResponse.data!!.phrases ?: listOf())

                    continuation.resume(item)
                } else {
                    continuation.resume(null)
                }
                return
            }

            // These are set only once a reply with data is being converted, so the catch block can
            // report the server's own code and message if conversion throws; until then they stay
            // empty and the catch falls back to -1001 and the string resource a.
            var msgStr = ""
            var codeStr = ""
            try {
                // An OkHttp body can be read only once, so its text is kept in bodyStr and parsed
                // again below when parseRawData asks for the raw data.
                val bodyStr = body.string()
                val gson = Gson()
                // Parsed against the raw NetWorkResponse class, so data comes back in Gson's
                // generic map or list form rather than as LessonDiyWordsInfo, which is why it is
                // converted again further down.
                val responseData = gson.fromJson(bodyStr, NetWorkResponse::class.java)
                // Stored before any code check, so even 1001, 103, 105 and 2007 replies update the
                // server date.
                ServerDateStore.setServerDate(responseData.serverDate)
                Logger.error("-----", "---tag:::$requestUrl---code::::${responseData.code}")
                // For code 1001, onTokenInvalid runs before the continuation is resumed, and only
                // when hideLoading is true; the response built here has no data, so the caller
                // gets null.
                if (responseData.code == "1001") {
                    if (hideLoading) {
                        Interfaces.userProvider.onTokenInvalid()
                    }
                    val netWorkResponse = NetWorkResponse<LessonDiyWordsInfo>(
                        code = responseData.code,
                        msg = responseData.msg ?: "",
                        data = null,
                        status = NetWorkStatus.Failure,
                        serverDate = responseData.serverDate
                    )
                    if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                        netWorkResponse.data!!.unitId = unitId
                        netWorkResponse.data!!.inputText = mutableStateOf(TextFieldValue())

                        val item = DiyWordListItem(DiyWordItemType.WORDS, "", unitId, netWorkResponse.data!!)
                        item.phraseList.addAll(netWorkResponse.data!!.phrases ?: listOf())

                        continuation.resume(item)
                    } else {
                        continuation.resume(null)
                    }
                    return
                } else if ((responseData.code == "103" || responseData.code == "105") && requestUrl != "api/app/v1/user/signIn") {
                    val netWorkResponse = NetWorkResponse<LessonDiyWordsInfo>(
                        code = responseData.code,
                        msg = responseData.msg ?: "",
                        data = null,
                        status = NetWorkStatus.Failure,
                        serverDate = responseData.serverDate
                    )
                    if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                        netWorkResponse.data!!.unitId = unitId
                        netWorkResponse.data!!.inputText = mutableStateOf(TextFieldValue())

                        val item = DiyWordListItem(DiyWordItemType.WORDS, "", unitId, netWorkResponse.data!!)
                        item.phraseList.addAll(netWorkResponse.data!!.phrases ?: listOf())

                        continuation.resume(item)
                    } else {
                        continuation.resume(null)
                    }
                    if (hideLoading) {
                        Interfaces.userProvider.onTokenInvalid()
                    }
                    return
                } else if (responseData.code == "2007") {
                    Interfaces.userProvider.handleCode2007()
                    val netWorkResponse = NetWorkResponse<LessonDiyWordsInfo>(
                        code = "2007",
                        msg = responseData.msg ?: "",
                        data = null,
                        status = NetWorkStatus.Failure,
                        serverDate = responseData.serverDate
                    )
                    if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                        netWorkResponse.data!!.unitId = unitId
                        netWorkResponse.data!!.inputText = mutableStateOf(TextFieldValue())

                        val item = DiyWordListItem(DiyWordItemType.WORDS, "", unitId, netWorkResponse.data!!)
                        item.phraseList.addAll(netWorkResponse.data!!.phrases ?: listOf())

                        continuation.resume(item)
                    } else {
                        continuation.resume(null)
                    }
                    return
                }

                // Kotlin's nullable String equals gives false when extra or its type is null, so
                // replies without extra skip this block.
                if (responseData.extra?.type.equals("badge")) {
                    val list = responseData.extra!!.data
                    // The medal list is replaced as a whole, and only when the badge payload is
                    // non-empty; a null or empty list leaves the current medals as they are.
                    if (list.isNullOrEmpty().not()) {
                        Interfaces.userProvider.getMedalList().clear()
                        Interfaces.userProvider.getMedalList().addAll(responseData.extra!!.data)
                        Interfaces.userProvider.onMedalsUpdated()
                    }
                }

                // A reply with no data, whatever its code, ends in null for the caller, because
                // the gate needs data.
                if (responseData.data != null) {
                    msgStr = responseData.msg ?: ""
                    codeStr = responseData.code ?: ""
                    // Round-trips the untyped data through JSON to get a typed LessonDiyWordsInfo;
                    // if that yields null, the !! throws and the catch block reports codeStr and
                    // msgStr.
                    val type = object : TypeToken<LessonDiyWordsInfo>() {}.type
                    val data = gson.fromJson<LessonDiyWordsInfo>(gson.toJson(responseData.data), type)!!
                    if (parseRawData) {
                        var dataStr = ""

                        // Parses the body text again to get the data element as sent: an object or
                        // an array is serialized again, a primitive is taken as its string, and
                        // JSON null becomes empty.
                        val jsonObject = JsonParser.parseString(bodyStr).asJsonObject
                        val dataElement = jsonObject["data"]
                        dataStr = when {
                            dataElement.isJsonObject -> {
                                Gson().toJson(dataElement.asJsonObject)
                            }
                            dataElement.isJsonArray -> {
                                Gson().toJson(dataElement.asJsonArray)
                            }
                            dataElement.isJsonPrimitive -> {
                                dataElement.asString
                            }
                            dataElement.isJsonNull -> {
                                ""
                            }
                            else -> ""
                        }

                        // code falls back to -1000 when absent; rawData carries the text built
                        // above.
                        val netWorkResponse = NetWorkResponse<LessonDiyWordsInfo>(
                            code = responseData.code ?: "-1000",
                            msg = responseData.msg ?: "",
                            data = data,
                            rawData = dataStr,
                            status = NetWorkStatus.Success,
                            serverDate = responseData.serverDate
                        )
                        if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                            netWorkResponse.data!!.unitId = unitId
                            netWorkResponse.data!!.inputText = mutableStateOf(TextFieldValue())

                            val item = DiyWordListItem(DiyWordItemType.WORDS, "", unitId, netWorkResponse.data!!)
                            item.phraseList.addAll(netWorkResponse.data!!.phrases ?: listOf())

                            continuation.resume(item)
                        } else {
                            continuation.resume(null)
                        }
                    } else {
                        // Same as the branch above, but without rawData.
                        val netWorkResponse = NetWorkResponse<LessonDiyWordsInfo>(
                            code = responseData.code ?: "-1000",
                            msg = responseData.msg ?: "",
                            data = data,
                            status = NetWorkStatus.Success,
                            serverDate = responseData.serverDate
                        )
                        if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                            netWorkResponse.data!!.unitId = unitId
                            netWorkResponse.data!!.inputText = mutableStateOf(TextFieldValue())

                            val item = DiyWordListItem(DiyWordItemType.WORDS, "", unitId, netWorkResponse.data!!)
                            item.phraseList.addAll(netWorkResponse.data!!.phrases ?: listOf())

                            continuation.resume(item)
                        } else {
                            continuation.resume(null)
                        }
                    }
                } else {
                    // Success status but null data, so the gate below always resumes with null
                    // here.
                    val netWorkResponse = NetWorkResponse<LessonDiyWordsInfo>(
                        code = responseData.code ?: "-1000",
                        msg = responseData.msg ?: "",
                        data = null,
                        status = NetWorkStatus.Success,
                        serverDate = responseData.serverDate
                    )
                    if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                        netWorkResponse.data!!.unitId = unitId
                        netWorkResponse.data!!.inputText = mutableStateOf(TextFieldValue())

                        val item = DiyWordListItem(DiyWordItemType.WORDS, "", unitId, netWorkResponse.data!!)
                        item.phraseList.addAll(netWorkResponse.data!!.phrases ?: listOf())

                        continuation.resume(item)
                    } else {
                        continuation.resume(null)
                    }
                }
            } catch (e: Exception) {
                // Any exception thrown inside the try lands here; for example, a malformed body
                // read while codeStr is still empty gives code -1001 and the string resource a as
                // message.
                Logger.error("RetrofitUtil", e.message ?: "")
                val netWorkResponse = NetWorkResponse<LessonDiyWordsInfo>(
                    code = if (codeStr.isNullOrEmpty()) "-1001" else codeStr,
                    msg = if (msgStr.isNullOrEmpty()) getString(R.string.a) else msgStr,
                    status = NetWorkStatus.Failure
                )
                if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                    netWorkResponse.data!!.unitId = unitId
                    netWorkResponse.data!!.inputText = mutableStateOf(TextFieldValue())

                    val item = DiyWordListItem(DiyWordItemType.WORDS, "", unitId, netWorkResponse.data!!)
                    item.phraseList.addAll(netWorkResponse.data!!.phrases ?: listOf())

                    continuation.resume(item)
                } else {
                    continuation.resume(null)
                }
            }
        } else {
            // For a non-2xx HTTP status the code is the status number as text, for example 500
            // gives "500", with the HTTP reason phrase as message, and the body is never read.
            val netWorkResponse = NetWorkResponse<LessonDiyWordsInfo>(
                code = response.code().toString(),
                msg = response.message() ?: "",
                status = NetWorkStatus.Failure
            )
            if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                netWorkResponse.data!!.unitId = unitId
                netWorkResponse.data!!.inputText = mutableStateOf(TextFieldValue())

                val item = DiyWordListItem(DiyWordItemType.WORDS, "", unitId, netWorkResponse.data!!)
                item.phraseList.addAll(netWorkResponse.data!!.phrases ?: listOf())

                continuation.resume(item)
            } else {
                continuation.resume(null)
            }
        }
    }
}
