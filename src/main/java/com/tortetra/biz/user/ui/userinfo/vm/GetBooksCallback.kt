/*
 * Handles the result of a Retrofit request for one subject's grade textbooks and reports to a
 * suspended coroutine whether the view model now holds books. Both callbacks first drop the
 * request from the shared call map. They then turn the outcome into a
 * NetWorkResponse<GradeBookData>: a transport error, an empty body, an HTTP error, a server error
 * code, unparseable JSON or a parsed payload. When that response passes isSuccess() and has data,
 * the books go into the view model slot for the subject chosen by type, are saved under grade and
 * type, and the continuation resumes with true. Otherwise the copy stored by saveGradeBook is
 * loaded, resuming true if one exists and false if not. Some server codes also log the user out,
 * expire the session or replace the user's medals.
 */
package com.tortetra.biz.user.ui.userinfo.vm

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.base.loadGradeBook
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
 * Retrofit Callback whose outcome reaches the caller through continuation as a Boolean. requestKey
 * names the call-map entry to remove and is also compared with the sign-in path. logoutOnError
 * decides whether codes 1001, 103 and 105 log the user out. rawData adds the data field's original
 * JSON text to the built response. type selects the subject (1, 2 or 3) and, turned into a string,
 * forms the cache key together with grade.
 */
class GetBooksCallback(
    private val requestKey: String,
    private val logoutOnError: Boolean,
    private val rawData: Boolean,
    private val type: Int,
    private val viewModel: UserInfoCheckViewModel,
    private val grade: Int,
    private val continuation: CancellableContinuation<Boolean>,
) : Callback<ResponseBody> {

    /**
     * Called by Retrofit when the request could not be carried out. The throwable t is not
     * inspected, so every transport failure takes the same path.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Removes the entry stored under requestKey before any other work, so it goes away
        // whichever branch follows; the ?. skips this when getCallMap returns null.
        RetrofitUtil.getCallMap()?.remove(requestKey)
        // Builds a Failure response with code -1000, the localized network_error text and null in
        // every payload slot, so the result depends only on what the test below makes of it.
        val netWorkResponse = NetWorkResponse<GradeBookData>(
            "-1000", R.string.network_error.getString2(), null, null, null,null, NetWorkStatus.Failure, null
        )
        // Every path in this class uses this test: only a response that passes isSuccess() and
        // carries data is stored as fresh books, and anything else falls back to the local cache.
        if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
            // type picks the subject: 1 fills the Chinese slot, 2 math and 3 English. Any other
            // value matches no branch, yet the data is still saved and true is returned; for
            // example type 4 saves under key "4" and leaves all three lists untouched.
            when (type) {
                1 -> {
                    viewModel.chineseGradeBook.value = netWorkResponse.data
                    // Clearing before addAll makes the list a replacement, not an append: a list
                    // holding 5 books that receives a textbook of 3 ends with exactly 3.
                    viewModel.chineseBooks.clear()
                    // textbook must be non-null here; the !! throws NullPointerException before
                    // the continuation is resumed.
                    viewModel.chineseBooks.addAll(netWorkResponse.data.textbook!!)
                    // Only the Chinese branch logs the resulting count, at Logger's error level.
                    Logger.error("getBooks","------getBooks, cn book count: ${viewModel.chineseBooks.size}")
                }

                2 -> {
                    viewModel.mathGradeBook.value = netWorkResponse.data
                    viewModel.mathBooks.clear()
                    viewModel.mathBooks.addAll(netWorkResponse.data.textbook!!)
                }

                3 -> {
                    viewModel.englishGradeBook.value = netWorkResponse.data
                    viewModel.englishBooks.clear()
                    viewModel.englishBooks.addAll(netWorkResponse.data.textbook!!)
                }
            }
            // Persists the books under grade and type as a string, the same pair loadGradeBook
            // reads back; with grade 3 and type 2 the key pair is (3, "2"). Saving comes before
            // resuming, so the cache is up to date by the time the caller continues.
            saveGradeBook(netWorkResponse.data, grade, type.toString())
            // Resumes the suspended caller with true, meaning the view model now holds freshly
            // received books.
            continuation.resume(true)
        }else{
            // 失败时尝试使用本地缓存的课本数据
            loadGradeBook(grade, type.toString())?.let { cached ->
                when (type) {
                    // Fallback when no fresh books are stored: the cached GradeBookData for the
                    // same grade and type fills the same subject slot and list, replacing their
                    // contents as in the success path.
                    1 -> { viewModel.chineseGradeBook.value = cached; viewModel.chineseBooks.clear(); viewModel.chineseBooks.addAll(cached.textbook!!) }
                    2 -> { viewModel.mathGradeBook.value = cached; viewModel.mathBooks.clear(); viewModel.mathBooks.addAll(cached.textbook!!) }
                    3 -> { viewModel.englishGradeBook.value = cached; viewModel.englishBooks.clear(); viewModel.englishBooks.addAll(cached.textbook!!) }
                }
                    // resume returns Unit, so let yields a non-null value and the elvis
                    // resume(false) runs only when loadGradeBook returned null. The caller thus
                    // gets true for cached books and false when nothing was cached.
                    continuation.resume(true)
            } ?: continuation.resume(false)
        }
    }

    /**
     * Handles any HTTP reply. Successful statuses are parsed and sorted by the server's code
     * field. Unsuccessful statuses, empty bodies and parse exceptions go through the same
     * fresh-or-cache resolution as onFailure.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // Mirrors onFailure: the call-map entry is removed first, so no return below can skip it.
        RetrofitUtil.getCallMap()?.remove(requestKey)
        // Retrofit's isSuccessful covers HTTP status codes 200 to 299; any other status goes to
        // the last else branch, where the HTTP status becomes the response code.
        if (response.isSuccessful) {
            val body = response.body()
            // A successful status with no body cannot be parsed, so it gets the same -1000 Failure
            // response as a transport error.
            if (body == null) {
                // 响应体为空时按失败处理
                val fallback = NetWorkResponse<GradeBookData>(
                    "-1000",
                    R.string.network_error.getString2(),
                    null,
                    null,
                    null,
                    null,
                NetWorkStatus.Failure,
                    null
                )
                if (fallback.isSuccess() && fallback.data != null) {
                    when (type) {
                        1 -> {
                            viewModel.chineseGradeBook.value = fallback.data
                            viewModel.chineseBooks.clear()
                            viewModel.chineseBooks.addAll(fallback.data.textbook!!)
                            Logger.error("getBooks","------getBooks, cn book count: ${viewModel.chineseBooks.size}")
                        }
                        2 -> {
                            viewModel.mathGradeBook.value = fallback.data
                            viewModel.mathBooks.clear()
                            viewModel.mathBooks.addAll(fallback.data.textbook!!)
                        }
                        3 -> {
                            viewModel.englishGradeBook.value = fallback.data
                            viewModel.englishBooks.clear()
                            viewModel.englishBooks.addAll(fallback.data.textbook!!)
                        }
                    }
                    saveGradeBook(fallback.data, grade, type.toString())
                    continuation.resume(true)
                } else {
                    // 失败时尝试使用本地缓存的课本数据
                    loadGradeBook(grade, type.toString())?.let { cached ->
                        when (type) {
                            1 -> { viewModel.chineseGradeBook.value = cached; viewModel.chineseBooks.clear(); viewModel.chineseBooks.addAll(cached.textbook!!) }
                            2 -> { viewModel.mathGradeBook.value = cached; viewModel.mathBooks.clear(); viewModel.mathBooks.addAll(cached.textbook!!) }
                            3 -> { viewModel.englishGradeBook.value = cached; viewModel.englishBooks.clear(); viewModel.englishBooks.addAll(cached.textbook!!) }
                        }
                            continuation.resume(true)
                    } ?: continuation.resume(false)
                }
                // Leaves onResponse so the parsing below never runs on a null body.
                return
            }
            // 解析出错时用作错误信息
            var msg = ""
            // msg and code start empty and are set only just before the data is converted to
            // GradeBookData. The catch block can therefore tell a conversion failure, which keeps
            // the server's code and message, from an earlier one such as unreadable JSON, which
            // leaves them empty and falls back to -1001 and network_error.
            var code = ""
            try {
                // string() reads the whole body and closes it, so the body can be consumed only
                // once; the text is kept in jsonString and parsed again below when rawData is set.
                val jsonString = body.string()
                val tag = requestKey
                val gson = Gson()
                // Parsed against the raw NetWorkResponse class, so Gson has no type for the
                // generic data field and builds it as plain maps and lists; the typed conversion
                // happens further down. Malformed JSON throws here and lands in the catch.
                val netWorkResponse =
                    gson.fromJson(jsonString, NetWorkResponse::class.java)
                // The server date is stored from every parsed reply before the code is examined,
                // so error replies update it too.
                ServerDateStore.setServerDate(netWorkResponse.serverDate)
                // Logs requestKey and the server code for every parsed reply.
                Logger.error("-----", "---tag:::$tag---code::::${netWorkResponse.code}")
                // Code 1001: when logoutOnError is set, the user is logged out first; then a
                // Failure response that keeps the server's code, message and date is resolved.
                if (netWorkResponse.code == "1001") {
                    if (logoutOnError) {
                        Interfaces.user.logout()
                    }
                    // The message falls back to an empty string when the parsed msg is null.
                    val netWorkResponseError = NetWorkResponse<GradeBookData>(
                        netWorkResponse.code, netWorkResponse.msg ?: "", null, null, null,null, NetWorkStatus.Failure, netWorkResponse.serverDate
                    )
                    // Whether books from a 1001 reply are stored depends on isSuccess() and on the
                    // data slot of the response just built, which got null in every payload slot.
                    if (netWorkResponseError.isSuccess() && netWorkResponseError.data != null) {
                        when (type) {
                            1 -> {
                                viewModel.chineseGradeBook.value = netWorkResponseError.data
                                viewModel.chineseBooks.clear()
                                viewModel.chineseBooks.addAll(netWorkResponseError.data.textbook!!)
                                Logger.error("getBooks","------getBooks, cn book count: ${viewModel.chineseBooks.size}")
                            }

                            2 -> {
                                viewModel.mathGradeBook.value = netWorkResponseError.data
                                viewModel.mathBooks.clear()
                                viewModel.mathBooks.addAll(netWorkResponseError.data.textbook!!)
                            }

                            3 -> {
                                viewModel.englishGradeBook.value = netWorkResponseError.data
                                viewModel.englishBooks.clear()
                                viewModel.englishBooks.addAll(netWorkResponseError.data.textbook!!)
                            }
                        }
                        saveGradeBook(netWorkResponseError.data, grade, type.toString())
                        continuation.resume(true)
                    } else {
                        // Cached books for this grade and subject still answer true, even though
                        // the server reported 1001.
                        loadGradeBook(grade, type.toString())?.let { cached ->
                            when (type) {
                                1 -> { viewModel.chineseGradeBook.value = cached; viewModel.chineseBooks.clear(); viewModel.chineseBooks.addAll(cached.textbook!!) }
                                2 -> { viewModel.mathGradeBook.value = cached; viewModel.mathBooks.clear(); viewModel.mathBooks.addAll(cached.textbook!!) }
                                3 -> { viewModel.englishGradeBook.value = cached; viewModel.englishBooks.clear(); viewModel.englishBooks.addAll(cached.textbook!!) }
                            }
                            continuation.resume(true)
                        } ?: continuation.resume(false)
                    }
                } else if ((netWorkResponse.code == "103" || netWorkResponse.code == "105") && tag != "api/app/v1/user/signIn") {
                    // code==103 || code==105，排除signIn接口
                    val netWorkResponseError = NetWorkResponse<GradeBookData>(
                        netWorkResponse.code, netWorkResponse.msg ?: "", null, null,null, null, NetWorkStatus.Failure, netWorkResponse.serverDate
                    )
                    // Codes 103 and 105 are handled here unless requestKey equals the sign-in
                    // path. A sign-in request that returns 103 fails that test and is handled by
                    // the general branch further down.
                    if (netWorkResponseError.isSuccess() && netWorkResponseError.data != null) {
                        when (type) {
                            1 -> {
                                viewModel.chineseGradeBook.value = netWorkResponseError.data
                                viewModel.chineseBooks.clear()
                                viewModel.chineseBooks.addAll(netWorkResponseError.data.textbook!!)
                                Logger.error("getBooks","------getBooks, cn book count: ${viewModel.chineseBooks.size}")
                            }

                            2 -> {
                                viewModel.mathGradeBook.value = netWorkResponseError.data
                                viewModel.mathBooks.clear()
                                viewModel.mathBooks.addAll(netWorkResponseError.data.textbook!!)
                            }

                            3 -> {
                                viewModel.englishGradeBook.value = netWorkResponseError.data
                                viewModel.englishBooks.clear()
                                viewModel.englishBooks.addAll(netWorkResponseError.data.textbook!!)
                            }
                        }
                        saveGradeBook(netWorkResponseError.data, grade, type.toString())
                        continuation.resume(true)
                    } else {
                        loadGradeBook(grade, type.toString())?.let { cached ->
                            when (type) {
                                1 -> { viewModel.chineseGradeBook.value = cached; viewModel.chineseBooks.clear(); viewModel.chineseBooks.addAll(cached.textbook!!) }
                                2 -> { viewModel.mathGradeBook.value = cached; viewModel.mathBooks.clear(); viewModel.mathBooks.addAll(cached.textbook!!) }
                                3 -> { viewModel.englishGradeBook.value = cached; viewModel.englishBooks.clear(); viewModel.englishBooks.addAll(cached.textbook!!) }
                            }
                            continuation.resume(true)
                        } ?: continuation.resume(false)
                    }
                    // Unlike the 1001 branch, logout is called here after the continuation has
                    // been resumed, not before.
                    if (logoutOnError) {
                        Interfaces.user.logout()
                    }
                } else if (netWorkResponse.code == "2007") {
                    // code==2007
                    Interfaces.user.onSessionExpired()

                    // Code 2007 calls onSessionExpired before building the response and does not
                    // log out, whatever logoutOnError says.
                    val netWorkResponseError = NetWorkResponse<GradeBookData>(
                        netWorkResponse.code, netWorkResponse.msg ?: "", null, null,null, null, NetWorkStatus.Failure, netWorkResponse.serverDate
                    )
                    if (netWorkResponseError.isSuccess() && netWorkResponseError.data != null) {
                        when (type) {
                            1 -> {
                                viewModel.chineseGradeBook.value = netWorkResponseError.data
                                viewModel.chineseBooks.clear()
                                viewModel.chineseBooks.addAll(netWorkResponseError.data.textbook!!)
                                Logger.error("getBooks","------getBooks, cn book count: ${viewModel.chineseBooks.size}")
                            }

                            2 -> {
                                viewModel.mathGradeBook.value = netWorkResponseError.data
                                viewModel.mathBooks.clear()
                                viewModel.mathBooks.addAll(netWorkResponseError.data.textbook!!)
                            }

                            3 -> {
                                viewModel.englishGradeBook.value = netWorkResponseError.data
                                viewModel.englishBooks.clear()
                                viewModel.englishBooks.addAll(netWorkResponseError.data.textbook!!)
                            }
                        }
                        saveGradeBook(netWorkResponseError.data, grade, type.toString())
                        continuation.resume(true)
                        return
                    } else {
                        loadGradeBook(grade, type.toString())?.let { cached ->
                            when (type) {
                                1 -> { viewModel.chineseGradeBook.value = cached; viewModel.chineseBooks.clear(); viewModel.chineseBooks.addAll(cached.textbook!!) }
                                2 -> { viewModel.mathGradeBook.value = cached; viewModel.mathBooks.clear(); viewModel.mathBooks.addAll(cached.textbook!!) }
                                3 -> { viewModel.englishGradeBook.value = cached; viewModel.englishBooks.clear(); viewModel.englishBooks.addAll(cached.textbook!!) }
                            }
                            continuation.resume(true)
                            return
                        } ?: continuation.resume(false)
                    }
                } else {
                    // 处理成就数据
                    if (netWorkResponse.extra != null) {
                        // A reply outside the codes above may carry an extra block. When its type
                        // is badge and its data is non-empty, the user's medals are replaced as a
                        // whole and refreshed, while a null or empty list leaves the current
                        // medals as they are. This runs before the data check, so it applies even
                        // to replies without data.
                        if (netWorkResponse.extra?.type == "badge") {
                            if (!netWorkResponse.extra?.data.isNullOrEmpty()) {
                                Interfaces.user.medals.clear()
                                Interfaces.user.medals.addAll(netWorkResponse.extra!!.data!!)
                                Interfaces.user.refreshMedals()
                            }
                        }
                    }
                    // Only replies whose data field parsed as non-null reach the typed conversion.
                    if (netWorkResponse.data != null) {
                        msg = netWorkResponse.msg
                        code = netWorkResponse.code
                        // Round-trips the untyped data through JSON with a TypeToken to get a real
                        // GradeBookData. A value that does not fit GradeBookData throws and goes
                        // to the catch with code and msg already set.
                        val typeToken = object : TypeToken<GradeBookData>() {}.type
                        val genericData: GradeBookData =
                            gson.fromJson<GradeBookData>(gson.toJson(netWorkResponse.data), typeToken)!!
                        // With rawData, the original JSON text of the data field is passed on as
                        // well, so fields that GradeBookData does not declare are kept in that
                        // text.
                        if (rawData) {
                            // 保留data字段原始的json字符串
                            val jsonElement = JsonParser.parseString(jsonString)
                            val element = jsonElement.asJsonObject.get("data")
                            // Object and array data are written back as compact JSON text; for
                            // example { "a": 1 } becomes {"a":1}.
                            val dataJsonString: String = if (element.isJsonObject) {
                                val dataObject = element.asJsonObject
                                Gson().toJson(dataObject)
                            } else if (element.isJsonArray) {
                                val dataJsonArray = element.asJsonArray
                                Gson().toJson(dataJsonArray)
                            } else if (element.isJsonPrimitive) {
                                // A primitive is returned without JSON quoting: a data value of
                                // "abc" gives abc, and 5 gives 5.
                                element.asString

                            } else if (element.isJsonNull) {
                                ""
                            } else {
                                ""
                            }
                            // Gson can leave code null despite its Kotlin type, hence the -1000
                            // default. The typed data, the raw text and a Success status go into
                            // one response, but whether the books are stored still depends on
                            // isSuccess().
                            val netWorkResponseError = NetWorkResponse<GradeBookData>(
                                netWorkResponse.code ?: "-1000", netWorkResponse.msg ?: "", genericData, null,null, dataJsonString, NetWorkStatus.Success, netWorkResponse.serverDate
                            )
                            // On success, the return ends onResponse right after resuming, so
                            // nothing else in the try block runs.
                            if (netWorkResponseError.isSuccess() && netWorkResponseError.data != null) {
                                when (type) {
                                    1 -> {
                                        viewModel.chineseGradeBook.value = netWorkResponseError.data
                                        viewModel.chineseBooks.clear()
                                        viewModel.chineseBooks.addAll(netWorkResponseError.data.textbook!!)
                                        Logger.error("getBooks","------getBooks, cn book count: ${viewModel.chineseBooks.size}")
                                    }

                                    2 -> {
                                        viewModel.mathGradeBook.value = netWorkResponseError.data
                                        viewModel.mathBooks.clear()
                                        viewModel.mathBooks.addAll(netWorkResponseError.data.textbook!!)
                                    }

                                    3 -> {
                                        viewModel.englishGradeBook.value = netWorkResponseError.data
                                        viewModel.englishBooks.clear()
                                        viewModel.englishBooks.addAll(netWorkResponseError.data.textbook!!)
                                    }
                                }
                                saveGradeBook(netWorkResponseError.data, grade, type.toString())
                                continuation.resume(true)
                                return
                            } else {
                                loadGradeBook(grade, type.toString())?.let { cached ->
                                    when (type) {
                                        1 -> { viewModel.chineseGradeBook.value = cached; viewModel.chineseBooks.clear(); viewModel.chineseBooks.addAll(cached.textbook!!) }
                                        2 -> { viewModel.mathGradeBook.value = cached; viewModel.mathBooks.clear(); viewModel.mathBooks.addAll(cached.textbook!!) }
                                        3 -> { viewModel.englishGradeBook.value = cached; viewModel.englishBooks.clear(); viewModel.englishBooks.addAll(cached.textbook!!) }
                                    }
                                    continuation.resume(true)
                                    return
                                } ?: continuation.resume(false)
                            }
                        } else {
                            // Without rawData, the same response is built with no raw text, and
                            // the outcome rules are unchanged.
                            val netWorkResponseError = NetWorkResponse<GradeBookData>(
                                netWorkResponse.code ?: "-1000", netWorkResponse.msg ?: "", genericData, null,null, null, NetWorkStatus.Success, netWorkResponse.serverDate
                            )
                            if (netWorkResponseError.isSuccess() && netWorkResponseError.data != null) {
                                when (type) {
                                    1 -> {
                                        viewModel.chineseGradeBook.value = netWorkResponseError.data
                                        viewModel.chineseBooks.clear()
                                        viewModel.chineseBooks.addAll(netWorkResponseError.data.textbook!!)
                                        Logger.error("getBooks","------getBooks, cn book count: ${viewModel.chineseBooks.size}")
                                    }

                                    2 -> {
                                        viewModel.mathGradeBook.value = netWorkResponseError.data
                                        viewModel.mathBooks.clear()
                                        viewModel.mathBooks.addAll(netWorkResponseError.data.textbook!!)
                                    }

                                    3 -> {
                                        viewModel.englishGradeBook.value = netWorkResponseError.data
                                        viewModel.englishBooks.clear()
                                        viewModel.englishBooks.addAll(netWorkResponseError.data.textbook!!)
                                    }
                                }
                                saveGradeBook(netWorkResponseError.data, grade, type.toString())
                                continuation.resume(true)
                                return
                            } else {
                                loadGradeBook(grade, type.toString())?.let { cached ->
                                    when (type) {
                                        1 -> { viewModel.chineseGradeBook.value = cached; viewModel.chineseBooks.clear(); viewModel.chineseBooks.addAll(cached.textbook!!) }
                                        2 -> { viewModel.mathGradeBook.value = cached; viewModel.mathBooks.clear(); viewModel.mathBooks.addAll(cached.textbook!!) }
                                        3 -> { viewModel.englishGradeBook.value = cached; viewModel.englishBooks.clear(); viewModel.englishBooks.addAll(cached.textbook!!) }
                                    }
                                    continuation.resume(true)
                                    return
                                } ?: continuation.resume(false)
                            }
                        }
                    } else {
                        // 处理无data返回的情况
                        val netWorkResponseError = NetWorkResponse<GradeBookData>(
                            netWorkResponse.code ?: "-1000",
                            netWorkResponse.msg ?: "",
                            null, null,null, null, NetWorkStatus.Success, netWorkResponse.serverDate
                        )
                        // A reply without data is marked Success but carries null in every payload
                        // slot; its outcome goes through the same test and cache fallback.
                        if (netWorkResponseError.isSuccess() && netWorkResponseError.data != null) {
                            when (type) {
                                1 -> {
                                    viewModel.chineseGradeBook.value = netWorkResponseError.data
                                    viewModel.chineseBooks.clear()
                                    viewModel.chineseBooks.addAll(netWorkResponseError.data.textbook!!)
                                    Logger.error("getBooks","------getBooks, cn book count: ${viewModel.chineseBooks.size}")
                                }

                                2 -> {
                                    viewModel.mathGradeBook.value = netWorkResponseError.data
                                    viewModel.mathBooks.clear()
                                    viewModel.mathBooks.addAll(netWorkResponseError.data.textbook!!)
                                }

                                3 -> {
                                    viewModel.englishGradeBook.value = netWorkResponseError.data
                                    viewModel.englishBooks.clear()
                                    viewModel.englishBooks.addAll(netWorkResponseError.data.textbook!!)
                                }
                            }
                            saveGradeBook(netWorkResponseError.data, grade, type.toString())
                            continuation.resume(true)
                            return
                        } else {
                            loadGradeBook(grade, type.toString())?.let { cached ->
                                when (type) {
                                    1 -> { viewModel.chineseGradeBook.value = cached; viewModel.chineseBooks.clear(); viewModel.chineseBooks.addAll(cached.textbook!!) }
                                    2 -> { viewModel.mathGradeBook.value = cached; viewModel.mathBooks.clear(); viewModel.mathBooks.addAll(cached.textbook!!) }
                                    3 -> { viewModel.englishGradeBook.value = cached; viewModel.englishBooks.clear(); viewModel.englishBooks.addAll(cached.textbook!!) }
                                }
                                continuation.resume(true)
                                return
                            } ?: continuation.resume(false)
                        }
                    }
                }

            } catch (e: Exception) {
                // 处理返回的json格式不对的情况
                Logger.error("RetrofitUtil", e.message?:"")
                // Reached on malformed JSON, a failed GradeBookData conversion or any other
                // exception in the try block. For example, a body that is not JSON leaves code
                // empty and yields -1001 with the network_error text, while a failed conversion
                // keeps the server's code and message.
                val netWorkResponseError = NetWorkResponse<GradeBookData>(
                    if (code.isEmpty()) "-1001" else code,
                    if (msg.isEmpty()) R.string.network_error.getString2() else msg,
                    null, null, null,null, NetWorkStatus.Failure, null
                )
                if (netWorkResponseError.isSuccess() && netWorkResponseError.data != null) {
                    when (type) {
                        1 -> {
                            viewModel.chineseGradeBook.value = netWorkResponseError.data
                            viewModel.chineseBooks.clear()
                            viewModel.chineseBooks.addAll(netWorkResponseError.data.textbook!!)
                            Logger.error("getBooks","------getBooks, cn book count: ${viewModel.chineseBooks.size}")
                        }

                        2 -> {
                            viewModel.mathGradeBook.value = netWorkResponseError.data
                            viewModel.mathBooks.clear()
                            viewModel.mathBooks.addAll(netWorkResponseError.data.textbook!!)
                        }

                        3 -> {
                            viewModel.englishGradeBook.value = netWorkResponseError.data
                            viewModel.englishBooks.clear()
                            viewModel.englishBooks.addAll(netWorkResponseError.data.textbook!!)
                        }
                    }
                    saveGradeBook(netWorkResponseError.data, grade, type.toString())
                    continuation.resume(true)
                    return
                } else {
                    // The cache still covers a malformed reply: stored books for this grade and
                    // subject give true.
                    loadGradeBook(grade, type.toString())?.let { cached ->
                        when (type) {
                            1 -> { viewModel.chineseGradeBook.value = cached; viewModel.chineseBooks.clear(); viewModel.chineseBooks.addAll(cached.textbook!!) }
                            2 -> { viewModel.mathGradeBook.value = cached; viewModel.mathBooks.clear(); viewModel.mathBooks.addAll(cached.textbook!!) }
                            3 -> { viewModel.englishGradeBook.value = cached; viewModel.englishBooks.clear(); viewModel.englishBooks.addAll(cached.textbook!!) }
                        }
                        continuation.resume(true)
                        return
                    } ?: continuation.resume(false)
                }
            }
        } else {
            // 处理返回不成功的情况
            val netWorkResponseError = NetWorkResponse<GradeBookData>(
                response.code().toString(), response.message() ?: "", null, null, null,null, NetWorkStatus.Failure, null
            )
            // HTTP errors carry their status as the code and the status message as msg, so a 404
            // reply becomes code "404"; the body is never read on this path.
            if (netWorkResponseError.isSuccess() && netWorkResponseError.data != null) {
                when (type) {
                    1 -> {
                        viewModel.chineseGradeBook.value = netWorkResponseError.data
                        viewModel.chineseBooks.clear()
                        viewModel.chineseBooks.addAll(netWorkResponseError.data.textbook!!)
                        Logger.error("getBooks","------getBooks, cn book count: ${viewModel.chineseBooks.size}")
                    }

                    2 -> {
                        viewModel.mathGradeBook.value = netWorkResponseError.data
                        viewModel.mathBooks.clear()
                        viewModel.mathBooks.addAll(netWorkResponseError.data.textbook!!)
                    }

                    3 -> {
                        viewModel.englishGradeBook.value = netWorkResponseError.data
                        viewModel.englishBooks.clear()
                        viewModel.englishBooks.addAll(netWorkResponseError.data.textbook!!)
                    }
                }
                saveGradeBook(netWorkResponseError.data, grade, type.toString())
                continuation.resume(true)
                return
            } else {
                // This is the last fallback for the request: cached books give true, otherwise the
                // caller receives false.
                loadGradeBook(grade, type.toString())?.let { cached ->
                    when (type) {
                        1 -> { viewModel.chineseGradeBook.value = cached; viewModel.chineseBooks.clear(); viewModel.chineseBooks.addAll(cached.textbook!!) }
                        2 -> { viewModel.mathGradeBook.value = cached; viewModel.mathBooks.clear(); viewModel.mathBooks.addAll(cached.textbook!!) }
                        3 -> { viewModel.englishGradeBook.value = cached; viewModel.englishBooks.clear(); viewModel.englishBooks.addAll(cached.textbook!!) }
                    }
                    continuation.resume(true)
                    return
                } ?: continuation.resume(false)
            }
        }
    }
}
