/*
 * Handles the response to a lesson-list request and persists any parsed GradeBookData with
 * saveGradeBook under the grade and subject given at construction. Both callbacks first remove the
 * path's entry from RetrofitUtil.callMap. onResponse decodes the body as NetWorkResponse, records
 * the server date, then branches on the response code: 1001, 103 and 105 may log the user out,
 * 2007 reports a restricted account, and any other code may refresh the medal list before data is
 * re-decoded as GradeBookData. Nothing is returned to a caller; the save and the user-provider
 * calls are the only effects.
 */
package com.tortetra.base.util

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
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
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * logoutOnNotLogin controls logout on codes 1001, 103 and 105; parseExtra additionally keeps the
 * raw data JSON as stringData; path keys the callMap entry and is compared with the sign-in
 * endpoint.
 */
class BooksCallback(
    private val path: String,
    private val logoutOnNotLogin: Boolean,
    private val parseExtra: Boolean,
    private val grade: Int,
    private val subject: Int
) : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // Removal runs before any parsing, so the entry is cleared even on the early returns
        // below.
        if (RetrofitUtil.callMap != null) {
            RetrofitUtil.callMap.remove(path)
        }

        val result = if (response.isSuccessful) {
            val resp = response.body()
            if (resp != null) {
                // 解析出错时作为兜底的 msg 和 code
                var msg = ""
                var code = ""
                try {
                    // string() consumes the body, so it is read once here and the same text is
                    // reused for the parseExtra re-parse.
                    val bodyString = resp.string()
                    val gson = Gson()
                    val baseResponseType = NetWorkResponse::class.java
                    val bodyFromJson = gson.fromJson(bodyString, baseResponseType)

                    // The server date is stored for every decoded body, before the code is
                    // examined.
                    ServerDateStore.setServerDate(bodyFromJson.serverDate)
                    Logger.error("-----", "---tag:::$path---code::::${bodyFromJson.code}")
                    // Example: code "1001" with logoutOnNotLogin true logs out and yields a
                    // Failure with null data, so the save check below skips it.
                    val parsed = if (bodyFromJson.code == "1001") {
                        if (logoutOnNotLogin) Interfaces.userProvider.logout()
                        NetWorkResponse<GradeBookData>(
                            code = bodyFromJson.code,
                            msg = bodyFromJson.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Failure,
                            serverDate = bodyFromJson.serverDate
                        )
                    } else if ((bodyFromJson.code == "103" || bodyFromJson.code == "105") &&
                        path != "api/app/v1/user/signIn"
                    ) {
                        // Codes 103 and 105 off the sign-in path build a null-data failure, so
                        // this save check cannot pass; the method then optionally logs out and
                        // returns before the shared save.
                        val failure = NetWorkResponse<GradeBookData>(
                            code = bodyFromJson.code,
                            msg = bodyFromJson.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Failure,
                            serverDate = bodyFromJson.serverDate
                        )
                        if (failure.isSuccess() && failure.data != null) {
                            saveGradeBook(
                                bookData = failure.data!!,
                                grade = grade,
                                subject = subject.toString()
                            )
                        }
                        if (logoutOnNotLogin) Interfaces.userProvider.logout()
                        return
                    } else if (bodyFromJson.code == "2007") {
                        // Account restriction is reported regardless of logoutOnNotLogin, and the
                        // result carries no data.
                        Interfaces.userProvider.onAccountRestricted()
                        NetWorkResponse<GradeBookData>(
                            code = bodyFromJson.code,
                            msg = bodyFromJson.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Failure,
                            serverDate = bodyFromJson.serverDate
                        )
                    } else {
                        val extra = bodyFromJson.extra
                        // A badge extra with a non-empty list replaces the provider's medal list
                        // wholesale before notifying; an absent or empty list leaves it untouched.
                        if (extra != null && extra.type == "badge") {
                            val extraData = extra.data
                            if (extraData != null && extraData.isNotEmpty()) {
                                Interfaces.userProvider.medalList.clear()
                                Interfaces.userProvider.medalList.addAll(extra.data!!)
                                //新获得的勋章
                                Interfaces.userProvider.notifyMedalsChanged()
                            }
                        }
                        // msg and code are captured only here, so an exception after this point
                        // reports the server's values instead of the -1001 and network_error
                        // defaults.
                        if (bodyFromJson.data != null) {

                            msg = bodyFromJson.msg ?: ""
                            code = bodyFromJson.code ?: ""

                            val type = object : TypeToken<GradeBookData>() {}.type
                            // data arrives as a generic parsed object, so it is serialized back to
                            // JSON and decoded with the GradeBookData type; if that yields null,
                            // the forced cast throws into the catch.
                            val data = gson.fromJson<GradeBookData>(gson.toJson(bodyFromJson.data), type)!!
                            if (parseExtra) {
                                // 解析JSON字符串并获取data字段
                                val json = bodyString
                                // The raw body is parsed again to keep the data field's own JSON
                                // text: objects and arrays are re-serialized, primitives use their
                                // string form and JSON null becomes an empty string.
                                val jsonObject = JsonParser.parseString(json).asJsonObject
                                val dataElement = jsonObject.get("data")

                                // 将data字段转换为JSON字符串
                                val dataJsonString = when {
                                    dataElement.isJsonObject -> {
                                        // data是JSON对象
                                        val dataObject = dataElement.asJsonObject
                                        Gson().toJson(dataObject)
                                    }

                                    dataElement.isJsonArray -> {
                                        // data是JSON数组
                                        val dataArray = dataElement.asJsonArray
                                        Gson().toJson(dataArray)
                                    }

                                    dataElement.isJsonPrimitive -> {
                                        // data是基本类型值
                                        dataElement.asString
                                    }

                                    dataElement.isJsonNull -> ""
                                    else -> ""
                                }

                                // A missing code falls back to "-1000" while the status stays
                                // Success.
                                NetWorkResponse<GradeBookData>(
                                    code = bodyFromJson.code ?: "-1000",
                                    msg = bodyFromJson.msg ?: "",
                                    data = data,
                                    status = NetWorkStatus.Success,
                                    stringData = dataJsonString,
                                    serverDate = bodyFromJson.serverDate
                                )
                            } else {
                                NetWorkResponse<GradeBookData>(
                                    code = bodyFromJson.code ?: "-1000",
                                    msg = bodyFromJson.msg ?: "",
                                    data = data,
                                    status = NetWorkStatus.Success,
                                    serverDate = bodyFromJson.serverDate
                                )
                            }
                        } else {
                            // Success without data, so the save check that follows does nothing.
                            NetWorkResponse<GradeBookData>(
                                code = bodyFromJson.code ?: "-1000",
                                msg = bodyFromJson.msg ?: "",
                                data = null,
                                status = NetWorkStatus.Success,
                                serverDate = bodyFromJson.serverDate
                            )
                        }
                    }
                    // Single save point for every decoded body; the return right after keeps the
                    // outer result handling from running.
                    if (parsed.isSuccess() && parsed.data != null) {
                        saveGradeBook(
                            bookData = parsed.data!!,
                            grade = grade,
                            subject = subject.toString()
                        )
                    }
                    return
                } catch (e: Exception) {
                    // Parse failures are only logged and turned into a failure value that is never
                    // passed any data.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    NetWorkResponse<GradeBookData>(
                        code = if (code.isEmpty()) "-1001" else code,
                        msg = if (msg.isEmpty()) getString2(R.string.network_error) else msg,
                        status = NetWorkStatus.Failure
                    )
                }
            } else {
                // A successful HTTP status with an empty body becomes a "-1000" failure.
                NetWorkResponse<GradeBookData>(
                    code = "-1000",
                    msg = getString2(R.string.network_error),
                    status = NetWorkStatus.Failure
                )
            }
        } else {
            // Non-2xx responses use the HTTP status as the code string, e.g. status 404 becomes
            // "404".
            NetWorkResponse<GradeBookData>(
                code = response.code().toString(),
                msg = response.message() ?: "",
                status = NetWorkStatus.Failure
            )
        }
        // Reached only from the catch, empty-body and HTTP-error branches, none of which pass
        // data, so nothing is saved here.
        if (result.isSuccess() && result.data != null) {
            val subject = result.data!!
            saveGradeBook(
                bookData = subject,
                grade = grade,
                subject = this.subject.toString()
            )
        }
    }

    /**
     * Transport failures with no HTTP response clear the call entry and build a network_error
     * failure with no data, so no save follows and nothing else is notified.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // 请求完成，移除call记录
        if (RetrofitUtil.callMap != null) {
            RetrofitUtil.callMap.remove(path)
        }
        val result = NetWorkResponse<GradeBookData>(
            status = NetWorkStatus.Failure,
            code = "-1000",
            msg = getString2(R.string.network_error)
        )
        if (result.isSuccess() && result.data != null) {
            val subject = result.data!!
            saveGradeBook(
                bookData = subject,
                grade = grade,
                subject = this.subject.toString()
            )
        }
    }
}
