/*
 * Turns a Retrofit response for a grade-book request into a BookInfoLookupResult and resumes a
 * suspended coroutine with it. A caller suspends on the CancellableContinuation and enqueues the
 * call with this callback. Then onResponse or onFailure removes the request's tag from
 * RetrofitUtil.callMap, sorts the outcome by HTTP status and server code, and resumes the
 * continuation. When the response holds GradeBookData and passes isSuccess, the textbook matching
 * textbookId is looked up and the whole GradeBookData is stored with saveGradeBook. Some server
 * codes also log the user out, report a device binding or refresh the medal list through the user
 * provider.
 */
package com.tortetra.base.util

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.BookInfo
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.GradeBookData
import com.tortetra.base.saveGradeBook
import com.tortetra.common.projectbase.Interfaces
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
import kotlin.coroutines.resume

/**
 * Holds everything one request needs to finish: the tag it was registered under, whether expired
 * sessions log the user out, whether the raw data JSON is kept as a string, the continuation to
 * resume, and the bookType, categoryType and textbookId used for the lookup and for saving.
 */
class BookInfoCallback(
        private val requestTag: String,
        private val logoutOnExpire: Boolean,
        private val isStringData: Boolean,
        private val continuation: CancellableContinuation<BookInfoLookupResult>,
        private val bookType: Int,
        private val categoryType: CategoryType,
        private val textbookId: String
) : Callback<ResponseBody> {

    /**
     * Branches first on HTTP success, then on an empty body, then on the server's code field. Each
     * branch builds a NetWorkResponse, resumes the continuation from it and returns, so only one
     * branch produces the result.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // The call has finished, so its tag is dropped from the shared map of calls still in
        // progress. The safe call skips this when the map is null.
        RetrofitUtil.callMap?.remove(requestTag)
        if (response.isSuccessful) {
            val responseBody = response.body()
            // A successful HTTP status with no body is treated as a failure with code -1000 and a
            // generic message. The response is built without any data.
            if (responseBody == null) {
                val netWorkResponse =
                        NetWorkResponse<GradeBookData>(
                                code = "-1000",
                                msg = getString2(R.string.network_request_failed),
                                status = NetWorkStatus.Failure
                        )
                // Every branch uses this same check: lookup and saving run only when the response
                // counts as successful and carries GradeBookData. Otherwise the result is
                // RequestFailed.
                if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                    // Picks the first textbook entry whose textbookId equals the requested one, or
                    // null when the list is null or has no match.
                    val textbookMap = netWorkResponse.data!!.textbook?.firstOrNull { it.textbookId == textbookId }
                    // Lessons are keyed entries. A missing list or a missing key gives an empty
                    // chapter list instead of null. For example, textbook T1 with no lesson entry
                    // for T1 still counts as Success, with no chapters.
                    val chapters = netWorkResponse.data!!.lesson?.firstOrNull { it.key == textbookId }?.value.orEmpty()
                    if (textbookMap != null) {
                        continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.Success, BookInfo(textbookMap, chapters)))
                    } else {
                        continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.TextbookNotFound))
                    }
                    // The grade book is saved after the continuation is resumed and also in the
                    // TextbookNotFound case. The stored category is the numeric value of
                    // categoryType converted to text.
                    val gradeBookData = netWorkResponse.data!!
                    saveGradeBook(gradeBookData, bookType, categoryType.value.toString())
                } else {
                    continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.RequestFailed))
                }
                return
            }
            // These are declared outside the try block so the catch block can reuse a server code
            // and message if they were already read before the failure.
            var errCode = ""
            var msg = ""
            try {
                // The body stream is read once here. The same string is parsed again below when
                // isStringData is set.
                val responseString = responseBody.string()
                // Parsing against the raw NetWorkResponse class gives no element type, so data is
                // not typed as GradeBookData here. It is converted again further down.
                val netWorkResponse =
                        Gson().fromJson(responseString, NetWorkResponse::class.java) as NetWorkResponse<GradeBookData>
                // The server date from every parsed response is recorded before any code-specific
                // handling, including the error codes.
                ServerDateStore.setServerDate(netWorkResponse.serverDate)
                Logger.error("-----", "---tag:::$requestTag---code::::" + netWorkResponse.code)
                // For code 1001 the logout happens before the continuation is resumed, and only
                // when logoutOnExpire is set.
                if (netWorkResponse.code == "1001") {
                    if (logoutOnExpire) {
                        Interfaces.getUserProvider().logout()
                    }
                    // The failure response copies only the code, message and server date. The
                    // server's data is not passed on.
                    val gradeBookResponse =
                            NetWorkResponse<GradeBookData>(
                                    code = netWorkResponse.code,
                                    msg = netWorkResponse.msg ?: "",
                                    serverDate = netWorkResponse.serverDate,
                                    status = NetWorkStatus.Failure
                            )
                    if (gradeBookResponse.isSuccess() && gradeBookResponse.data != null) {
                        val textbookMap = gradeBookResponse.data!!.textbook?.firstOrNull { it.textbookId == textbookId }
                        val chapters = gradeBookResponse.data!!.lesson?.firstOrNull { it.key == textbookId }?.value.orEmpty()
                        if (textbookMap != null) {
                            continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.Success, BookInfo(textbookMap, chapters)))
                        } else {
                            continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.TextbookNotFound))
                        }
                        val gradeBookData = gradeBookResponse.data!!
                        saveGradeBook(gradeBookData, bookType, categoryType.value.toString())
                    } else {
                        continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.RequestFailed))
                    }
                    return
                }
                // Codes 103 and 105 get the same handling, except for the sign-in request tag. A
                // sign-in with these codes falls through to the general handling below.
                if ((netWorkResponse.code == "103" || netWorkResponse.code == "105") && requestTag != "api/app/v1/user/signIn") {
                    val gradeBookResponse =
                            NetWorkResponse<GradeBookData>(
                                    code = netWorkResponse.code,
                                    msg = netWorkResponse.msg ?: "",
                                    serverDate = netWorkResponse.serverDate,
                                    status = NetWorkStatus.Failure
                            )
                    if (gradeBookResponse.isSuccess() && gradeBookResponse.data != null) {
                        val textbookMap = gradeBookResponse.data!!.textbook?.firstOrNull { it.textbookId == textbookId }
                        val chapters = gradeBookResponse.data!!.lesson?.firstOrNull { it.key == textbookId }?.value.orEmpty()
                        if (textbookMap != null) {
                            continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.Success, BookInfo(textbookMap, chapters)))
                        } else {
                            continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.TextbookNotFound))
                        }
                        val gradeBookData = gradeBookResponse.data!!
                        saveGradeBook(gradeBookData, bookType, categoryType.value.toString())
                    } else {
                        continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.RequestFailed))
                    }
                    // Unlike the 1001 branch, the logout here runs after the continuation has been
                    // resumed.
                    if (logoutOnExpire) {
                        Interfaces.getUserProvider().logout()
                    }
                    return
                }
                // Code 2007 notifies the user provider of a device binding, then resumes with a
                // response built without data.
                if (netWorkResponse.code == "2007") {
                    Interfaces.getUserProvider().onDeviceBound()
                    val gradeBookResponse =
                            NetWorkResponse<GradeBookData>(
                                    code = "2007",
                                    msg = netWorkResponse.msg ?: "",
                                    serverDate = netWorkResponse.serverDate,
                                    status = NetWorkStatus.Failure
                            )
                    if (gradeBookResponse.isSuccess() && gradeBookResponse.data != null) {
                        val textbookMap = gradeBookResponse.data!!.textbook?.firstOrNull { it.textbookId == textbookId }
                        val chapters = gradeBookResponse.data!!.lesson?.firstOrNull { it.key == textbookId }?.value.orEmpty()
                        if (textbookMap != null) {
                            continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.Success, BookInfo(textbookMap, chapters)))
                        } else {
                            continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.TextbookNotFound))
                        }
                        val gradeBookData = gradeBookResponse.data!!
                        saveGradeBook(gradeBookData, bookType, categoryType.value.toString())
                    } else {
                        continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.RequestFailed))
                    }
                    return
                }
                // Medal updates are piggybacked on any response whose extra has type badge and a
                // non-empty data list. This step does not return, so handling goes on to the data
                // checks below.
                if (netWorkResponse.extra?.type == "badge" && !netWorkResponse.extra?.data.isNullOrEmpty()) {
                    Interfaces.getUserProvider().apply {
                        // The provider's medal list is cleared and refilled in place, then
                        // listeners are notified, so holders of that list see the new contents.
                        getMedalList().clear()
                        getMedalList().addAll(netWorkResponse.extra!!.data!!)
                        onMedalListUpdated()
                    }
                }
                // A response with no data is marked as a successful status but carries no
                // GradeBookData. The same check as elsewhere then decides the lookup result.
                if (netWorkResponse.data == null) {
                    val gradeBookResponse =
                            NetWorkResponse<GradeBookData>(
                                    code = netWorkResponse.code ?: "-1000",
                                    msg = netWorkResponse.msg ?: "",
                                    serverDate = netWorkResponse.serverDate,
                                    status = NetWorkStatus.Success
                            )
                    if (gradeBookResponse.isSuccess() && gradeBookResponse.data != null) {
                        val textbookMap = gradeBookResponse.data!!.textbook?.firstOrNull { it.textbookId == textbookId }
                        val chapters = gradeBookResponse.data!!.lesson?.firstOrNull { it.key == textbookId }?.value.orEmpty()
                        if (textbookMap != null) {
                            continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.Success, BookInfo(textbookMap, chapters)))
                        } else {
                            continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.TextbookNotFound))
                        }
                        val gradeBookData = gradeBookResponse.data!!
                        saveGradeBook(gradeBookData, bookType, categoryType.value.toString())
                    } else {
                        continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.RequestFailed))
                    }
                    return
                }
                // Recorded before the conversion below, so if the conversion throws, the catch
                // block reports the server's code and message instead of -1001.
                msg = netWorkResponse.msg
                errCode = netWorkResponse.code
                // Round-trip the data through JSON to get it as GradeBookData
                val type = object : TypeToken<GradeBookData>() {}.type
                // Serializing data back to JSON and reading it with a TypeToken turns the untyped
                // value into a GradeBookData. The non-null assertion relies on data being
                // non-null, which was checked above.
                val dataObject = Gson().fromJson<GradeBookData>(Gson().toJson(netWorkResponse.data), type)!!
                if (isStringData) {
                    // Keep the raw "data" field as a JSON string as well
                    val jsonData = JsonParser.parseString(responseString).asJsonObject.get("data")
                    var jsonString = ""
                    if (jsonData.isJsonObject) {
                        jsonString = Gson().toJson(jsonData.asJsonObject)
                    } else if (jsonData.isJsonArray) {
                        jsonString = Gson().toJson(jsonData.asJsonArray)
                    } else if (jsonData.isJsonPrimitive) {
                        // A primitive is taken as its plain text, so a JSON string comes without
                        // quotes and the number 5 becomes "5".
                        jsonString = jsonData.asString
                    } else if (jsonData.isJsonNull) {
                        jsonString = ""
                    }
                    // Same as the branch below, except that stringData also carries the raw JSON
                    // text of data.
                    val gradeBookResponse =
                            NetWorkResponse<GradeBookData>(
                                    code = netWorkResponse.code ?: "-1000",
                                    msg = netWorkResponse.msg ?: "",
                                    serverDate = netWorkResponse.serverDate,
                                    status = NetWorkStatus.Success,
                                    data = dataObject,
                                    stringData = jsonString
                            )
                    if (gradeBookResponse.isSuccess() && gradeBookResponse.data != null) {
                        val textbookMap = gradeBookResponse.data!!.textbook?.firstOrNull { it.textbookId == textbookId }
                        val chapters = gradeBookResponse.data!!.lesson?.firstOrNull { it.key == textbookId }?.value.orEmpty()
                        if (textbookMap != null) {
                            continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.Success, BookInfo(textbookMap, chapters)))
                        } else {
                            continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.TextbookNotFound))
                        }
                        val gradeBookData = gradeBookResponse.data!!
                        saveGradeBook(gradeBookData, bookType, categoryType.value.toString())
                    } else {
                        continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.RequestFailed))
                    }
                } else {
                    // The code falls back to -1000 only when the server sent none. The status is
                    // Success with the converted GradeBookData attached.
                    val gradeBookResponse =
                            NetWorkResponse<GradeBookData>(
                                    code = netWorkResponse.code ?: "-1000",
                                    msg = netWorkResponse.msg ?: "",
                                    serverDate = netWorkResponse.serverDate,
                                    status = NetWorkStatus.Success,
                                    data = dataObject
                            )
                    if (gradeBookResponse.isSuccess() && gradeBookResponse.data != null) {
                        val textbookMap = gradeBookResponse.data!!.textbook?.firstOrNull { it.textbookId == textbookId }
                        val chapters = gradeBookResponse.data!!.lesson?.firstOrNull { it.key == textbookId }?.value.orEmpty()
                        if (textbookMap != null) {
                            continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.Success, BookInfo(textbookMap, chapters)))
                        } else {
                            continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.TextbookNotFound))
                        }
                        val gradeBookData = gradeBookResponse.data!!
                        saveGradeBook(gradeBookData, bookType, categoryType.value.toString())
                    } else {
                        continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.RequestFailed))
                    }
                }
            } catch (e: Exception) {
                // Any exception from reading, parsing or converting lands here. The message is
                // logged under the RetrofitUtil tag.
                Logger.error("RetrofitUtil", e.message ?: "")
                // Keeps a server code recorded before the failure. For example, code 200 read
                // before a failed conversion stays 200, and with none recorded the code is -1001.
                errCode = if (errCode.isNullOrEmpty()) "-1001" else errCode
                msg = if (msg.isNullOrEmpty()) getString2(R.string.network_request_failed) else msg
                val netWorkResponse =
                        NetWorkResponse<GradeBookData>(
                                code = errCode,
                                msg = msg,
                                status = NetWorkStatus.Failure
                        )
                if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                    val textbookMap = netWorkResponse.data!!.textbook?.firstOrNull { it.textbookId == textbookId }
                    val chapters = netWorkResponse.data!!.lesson?.firstOrNull { it.key == textbookId }?.value.orEmpty()
                    if (textbookMap != null) {
                        continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.Success, BookInfo(textbookMap, chapters)))
                    } else {
                        continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.TextbookNotFound))
                    }
                    val gradeBookData = netWorkResponse.data!!
                    saveGradeBook(gradeBookData, bookType, categoryType.value.toString())
                } else {
                    continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.RequestFailed))
                }
            }
        } else {
            // HTTP errors use the status code as the error code: a 404 response gives code "404"
            // with the HTTP reason phrase as the message.
            val errCode = response.code().toString()
            val msg = response.message() ?: ""
            val netWorkResponse =
                    NetWorkResponse<GradeBookData>(
                            code = errCode,
                            msg = msg,
                            status = NetWorkStatus.Failure
                    )
            // This response is also built without data, so the same check as elsewhere decides
            // between the lookup and RequestFailed.
            if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                val textbookMap = netWorkResponse.data!!.textbook?.firstOrNull { it.textbookId == textbookId }
                val chapters = netWorkResponse.data!!.lesson?.firstOrNull { it.key == textbookId }?.value.orEmpty()
                if (textbookMap != null) {
                    continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.Success, BookInfo(textbookMap, chapters)))
                } else {
                    continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.TextbookNotFound))
                }
                val gradeBookData = netWorkResponse.data!!
                saveGradeBook(gradeBookData, bookType, categoryType.value.toString())
            } else {
                continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.RequestFailed))
            }
        }
    }

    /**
     * Called when Retrofit could not get a response at all. The tag is removed and the
     * continuation is resumed from a -1000 failure response built without data, just like an empty
     * body.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.callMap?.remove(requestTag)
        val netWorkResponse =
                NetWorkResponse<GradeBookData>(
                        code = "-1000",
                        msg = getString2(R.string.network_request_failed),
                        status = NetWorkStatus.Failure
                )
        if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
            val textbookMap = netWorkResponse.data!!.textbook?.firstOrNull { it.textbookId == textbookId }
            val chapters = netWorkResponse.data!!.lesson?.firstOrNull { it.key == textbookId }?.value.orEmpty()
            if (textbookMap != null) {
                continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.Success, BookInfo(textbookMap, chapters)))
            } else {
                continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.TextbookNotFound))
            }
            val gradeBookData = netWorkResponse.data!!
            saveGradeBook(gradeBookData, bookType, categoryType.value.toString())
        } else {
            continuation.resume(BookInfoLookupResult(BookInfoLookupStatus.RequestFailed))
        }
    }

}
