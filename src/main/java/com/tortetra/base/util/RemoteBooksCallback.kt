/*
 * Handles the result of a Retrofit call that fetches a grade book and turns every outcome into a
 * single Boolean resumption of a suspended coroutine. Each path first removes the call's path from
 * RetrofitUtil.callMap and then wraps the outcome in a NetWorkResponse. When that response reports
 * success with data, the book goes to onSuccess, is cached with saveGradeBook, and the
 * continuation resumes with true. Otherwise the book cached earlier under the same bookType and
 * requestId is delivered, resuming with true, or false when nothing is cached. Some server codes
 * also trigger logout or user-provider notifications.
 */
package com.tortetra.base.util

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.base.loadGradeBook
import com.tortetra.base.model.GradeBookData
import com.tortetra.base.saveGradeBook
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString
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
 * path is the key removed from RetrofitUtil.callMap and is logged. clearSession decides whether
 * codes 1001, 103 and 105 log the user out. extractData also keeps the raw data element as text.
 * bookType and requestId are passed as grade and subject to saveGradeBook and loadGradeBook; for
 * example, requestId 7 with bookType 2 uses grade 2 and subject "7".
 */
class RemoteBooksCallback(
    private val path: String,
    private val clearSession: Boolean,
    private val extractData: Boolean,
    private val onSuccess: (requestId: Int, item: GradeBookData) -> Unit,
    private val requestId: Int,
    private val bookType: Int,
    private val continuation: CancellableContinuation<Boolean>
) : Callback<ResponseBody> {

    /**
     * Runs when no HTTP response arrived. The response gets code "-1000", the network_error text
     * and no data argument, so the result normally comes from the cached book.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Removed before any other work so the path no longer maps to this finished call; the ?.
        // skips the removal when callMap is null.
        RetrofitUtil.callMap?.remove(path)
        val netWorkResponse =
            NetWorkResponse<GradeBookData>("-1000", getString(R.string.network_error), status = NetWorkStatus.Failure)
        // Every branch of this class repeats this step: fresh data with a success flag is
        // delivered and cached, and anything else falls back to loadGradeBook.
        if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
            onSuccess.invoke(requestId, netWorkResponse.data!!)
            saveGradeBook(
                bookData = netWorkResponse.data!!,
                grade = bookType,
                subject = requestId.toString()
            )
            continuation.resume(true)
        } else {
            // A previously saved book still counts as a successful load for the awaiting
            // coroutine, so the caller gets true even though the network failed.
            val gradeBookData =
                loadGradeBook(grade = bookType, subject = requestId.toString())
            if (gradeBookData != null) {
                onSuccess.invoke(requestId, gradeBookData)
                continuation.resume(true)
            } else {
                // false tells the caller that neither the network nor the cache produced a book.
                continuation.resume(false)
            }
        }
    }

    /**
     * Runs for any HTTP response. Non-2xx statuses, an empty body, special envelope codes and
     * parse errors each take their own branch, and all of them end in the same deliver-or-fallback
     * step.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.callMap?.remove(path)
        // code and tips stay empty until the envelope turns out to carry data. The catch block
        // reads them, so an exception thrown after they are set reports the server's code and
        // message instead of "-1001" and the network_error text.
        var code = ""
        var tips = ""
        if (response.isSuccessful) {
            val bytes = response.body()
            if (bytes != null) {
                try {
                    // string() consumes the body, so the text is kept in jsonStr; the extractData
                    // branch parses it a second time.
                    val jsonStr = bytes.string()
                    val gson = Gson()
                    // Parsed against the raw NetWorkResponse class, so data has no GradeBookData
                    // type yet and is converted separately below. A body that is not valid JSON
                    // throws into the catch block.
                    val remoteBooks = gson.fromJson(
                        jsonStr,
                        NetWorkResponse::class.java
                    )
                    // The server date is stored before any code check, so it is updated even for
                    // 1001, 103, 105 and 2007 replies.
                    ServerDateStore.setServerDate(remoteBooks.serverDate)
                    // Logs the path and the envelope code of every parsed reply.
                    Logger.error("-----", "---tag:::$path---code::::${remoteBooks.code}")
                    // For code "1001", the user is logged out first, and only when clearSession is
                    // set. The cached book may then still be delivered, and the return skips the
                    // generic data path.
                    if (remoteBooks.code == "1001") {
                        if (clearSession) {
                            Interfaces.getUserProvider().logout()
                        }
                        val netWorkResponse =
                            NetWorkResponse<GradeBookData>(
                                remoteBooks.code,
                                remoteBooks.msg ?: "",
                                serverDate = remoteBooks.serverDate,
                                status = NetWorkStatus.Failure
                            )
                        if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                            onSuccess.invoke(requestId, netWorkResponse.data!!)
                            saveGradeBook(
                                bookData = netWorkResponse.data!!,
                                grade = bookType,
                                subject = requestId.toString()
                            )
                            continuation.resume(true)
                        } else {
                            val gradeBookData =
                                loadGradeBook(grade = bookType, subject = requestId.toString())
                            if (gradeBookData != null) {
                                onSuccess.invoke(requestId, gradeBookData)
                                continuation.resume(true)
                            } else {
                                continuation.resume(false)
                            }
                        }
                        return
                    } else if ((remoteBooks.code == "103" || remoteBooks.code == "105") && path != "api/app/v1/user/signIn") {
                        val netWorkResponse =
                            NetWorkResponse<GradeBookData>(
                                remoteBooks.code,
                                remoteBooks.msg ?: "",
                                serverDate = remoteBooks.serverDate,
                                status = NetWorkStatus.Failure
                            )
                        if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                            onSuccess.invoke(requestId, netWorkResponse.data!!)
                            saveGradeBook(
                                bookData = netWorkResponse.data!!,
                                grade = bookType,
                                subject = requestId.toString()
                            )
                            continuation.resume(true)
                        } else {
                            val gradeBookData = loadGradeBook(
                                grade = bookType,
                                subject = requestId.toString()
                            )
                            if (gradeBookData != null) {
                                onSuccess.invoke(requestId, gradeBookData)
                                continuation.resume(true)
                            } else {
                                continuation.resume(false)
                            }
                        }
                        if (clearSession) {
                            Interfaces.getUserProvider().logout()
                        }
                        return
                    } else if (remoteBooks.code == "2007") {
                        // For code 2007, the user provider is notified before the response is
                        // built and the cache fallback runs.
                        Interfaces.getUserProvider().onServerCode2007()
                        val netWorkResponse =
                            NetWorkResponse<GradeBookData>(
                                "2007",
                                remoteBooks.msg ?: "",
                                serverDate = remoteBooks.serverDate,
                                status = NetWorkStatus.Failure
                            )
                        if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                            onSuccess.invoke(requestId, netWorkResponse.data!!)
                            saveGradeBook(
                                bookData = netWorkResponse.data!!,
                                grade = bookType,
                                subject = requestId.toString()
                            )
                            continuation.resume(true)
                        } else {
                            val gradeBookData =
                                loadGradeBook(grade = bookType, subject = requestId.toString())
                            if (gradeBookData != null) {
                                onSuccess.invoke(requestId, gradeBookData)
                                continuation.resume(true)
                            } else {
                                continuation.resume(false)
                            }
                        }
                        return
                    } else {
                        // A "badge" extra replaces the user's medal list
                        val extra = remoteBooks.extra
                        when {
                            extra != null && extra.type == "badge" -> {
                                val data = extra.data
                                // A null or empty badge list leaves the current medals untouched,
                                // and onMedalsUpdated fires only after the list has been replaced.
                                if (!data.isNullOrEmpty()) {
                                    Interfaces.getUserProvider().getMedalList().clear()
                                    Interfaces.getUserProvider().getMedalList().addAll(data)
                                    Interfaces.getUserProvider().onMedalsUpdated()
                                }
                            }
                        }

                        // If the envelope has data, it goes through this block. If data is null,
                        // the ?: let branch below handles the reply without a book.
                        remoteBooks.data?.let {
                            // These are recorded before the conversion so that a conversion
                            // failure is reported with the server's own code and message.
                            tips = remoteBooks.msg ?: ""
                            code = remoteBooks.code ?: ""

                            // Writing the untyped data back to JSON and reading it with a
                            // TypeToken produces a GradeBookData. Data whose shape does not match
                            // throws into the catch block.
                            val book: GradeBookData =
                                gson.fromJson(gson.toJson(it), object : TypeToken<GradeBookData>() {}.type)
                            var netWorkResponse: NetWorkResponse<GradeBookData>
                            if (extractData) {
                                // The raw data element is read again from jsonStr. Objects and
                                // arrays are re-serialized, so an object {"id":1} becomes the text
                                // {"id":1}; a primitive gives its own string, and JSON null gives
                                // an empty string.
                                val dataElement =
                                    JsonParser.parseString(jsonStr).asJsonObject.get("data")
                                val dataStr: String = when {
                                    dataElement.isJsonObject -> Gson().toJson(dataElement.asJsonObject)
                                    dataElement.isJsonArray -> Gson().toJson(dataElement.asJsonArray)
                                    dataElement.isJsonPrimitive -> dataElement.asString
                                    dataElement.isJsonNull -> ""
                                    else -> ""
                                }
                                // Only this branch fills stringData. After that, both branches
                                // deliver, cache and fall back in the same way.
                                netWorkResponse = NetWorkResponse(
                                    code = remoteBooks.code ?: "-1000",
                                    msg = remoteBooks.msg ?: "",
                                    data = book,
                                    stringData = dataStr,
                                    serverDate = remoteBooks.serverDate,
                                    status = NetWorkStatus.Success
                                )
                                if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                                    onSuccess.invoke(requestId, netWorkResponse.data!!)
                                    saveGradeBook(
                                        bookData = netWorkResponse.data!!,
                                        grade = bookType,
                                        subject = requestId.toString()
                                    )
                                    continuation.resume(true)
                                } else {
                                    val gradeBookData = loadGradeBook(
                                        grade = bookType,
                                        subject = requestId.toString()
                                    )
                                    if (gradeBookData != null) {
                                        onSuccess.invoke(requestId, gradeBookData)
                                        continuation.resume(true)
                                    } else {
                                        continuation.resume(false)
                                    }
                                }
                            } else {
                                // This branch has no raw data text and otherwise matches the
                                // extractData branch.
                                netWorkResponse = NetWorkResponse(
                                    code = remoteBooks.code ?: "-1000",
                                    msg = remoteBooks.msg ?: "",
                                    data = book,
                                    serverDate = remoteBooks.serverDate,
                                    status = NetWorkStatus.Success
                                )
                                if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                                    onSuccess.invoke(requestId, netWorkResponse.data!!)
                                    saveGradeBook(
                                        bookData = netWorkResponse.data!!,
                                        grade = bookType,
                                        subject = requestId.toString()
                                    )
                                    continuation.resume(true)
                                } else {
                                    val gradeBookData = loadGradeBook(
                                        grade = bookType,
                                        subject = requestId.toString()
                                    )
                                    if (gradeBookData != null) {
                                        onSuccess.invoke(requestId, gradeBookData)
                                        continuation.resume(true)
                                    } else {
                                        continuation.resume(false)
                                    }
                                }
                            }
                        } ?: let {
                            // Reached when the envelope has no data. The response is marked
                            // Success but gets no data argument, and when its data is null the
                            // cached book is used instead.
                            val netWorkResponse = NetWorkResponse<GradeBookData>(
                                code = remoteBooks.code ?: "-1000",
                                msg = remoteBooks.msg ?: "",
                                serverDate = remoteBooks.serverDate,
                                status = NetWorkStatus.Success
                            )
                            if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                                onSuccess.invoke(requestId, netWorkResponse.data!!)
                                saveGradeBook(
                                    bookData = netWorkResponse.data!!,
                                    grade = bookType,
                                    subject = requestId.toString()
                                )
                                continuation.resume(true)
                            } else {
                                val gradeBookData = loadGradeBook(
                                    grade = bookType,
                                    subject = requestId.toString()
                                )
                                if (gradeBookData != null) {
                                    onSuccess.invoke(requestId, gradeBookData)
                                    continuation.resume(true)
                                } else {
                                    continuation.resume(false)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception raised inside the try ends up here, including ones from
                    // reading, parsing or converting the body. The message is logged under the
                    // RetrofitUtil tag.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    // "-1001" and the network_error text are used only when no server code or
                    // message was recorded. For example, a GradeBookData conversion that fails
                    // after code "0" was stored keeps "0".
                    val netWorkResponse =
                        NetWorkResponse<GradeBookData>(
                            code.ifEmpty {
                                "-1001"
                            },
                            tips.ifEmpty {
                                getString(R.string.network_error)
                            },
                            status = NetWorkStatus.Failure
                        )
                    if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                        onSuccess.invoke(requestId, netWorkResponse.data!!)
                        saveGradeBook(
                            bookData = netWorkResponse.data!!,
                            grade = bookType,
                            subject = requestId.toString()
                        )
                        continuation.resume(true)
                    } else {
                        val gradeBookData =
                            loadGradeBook(grade = bookType, subject = requestId.toString())
                        if (gradeBookData != null) {
                            onSuccess.invoke(requestId, gradeBookData)
                            continuation.resume(true)
                        } else {
                            continuation.resume(false)
                        }
                    }
                }
            } else {
                // A successful status with a null body is treated like a transport failure, with
                // code "-1000" and the network_error text.
                val netWorkResponse =
                    NetWorkResponse<GradeBookData>("-1000", getString(R.string.network_error), status = NetWorkStatus.Failure)
                if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                    onSuccess.invoke(requestId, netWorkResponse.data!!)
                    saveGradeBook(
                        bookData = netWorkResponse.data!!,
                        grade = bookType,
                        subject = requestId.toString()
                    )
                    continuation.resume(true)
                } else {
                    val gradeBookData =
                        loadGradeBook(grade = bookType, subject = requestId.toString())
                    if (gradeBookData != null) {
                        onSuccess.invoke(requestId, gradeBookData)
                        continuation.resume(true)
                    } else {
                        continuation.resume(false)
                    }
                }
            }
        } else {
            // For a non-2xx status, the HTTP code becomes the response code, so a 404 gives "404"
            // with the status message. The cache fallback then decides the result.
            val netWorkResponse =
                NetWorkResponse<GradeBookData>(
                    response.code().toString(),
                    response.message() ?: "", status = NetWorkStatus.Failure
                )
            if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                onSuccess.invoke(requestId, netWorkResponse.data!!)
                saveGradeBook(
                    bookData = netWorkResponse.data!!,
                    grade = bookType,
                    subject = requestId.toString()
                )
                continuation.resume(true)
            } else {
                val gradeBookData =
                    loadGradeBook(grade = bookType, subject = requestId.toString())
                if (gradeBookData != null) {
                    onSuccess.invoke(requestId, gradeBookData)
                    continuation.resume(true)
                } else {
                    continuation.resume(false)
                }
            }
        }
    }

}
