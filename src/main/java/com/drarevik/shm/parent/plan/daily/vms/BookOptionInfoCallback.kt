/*
 * Handles the Retrofit reply for a grade's Chinese book and feeds the result into
 * ChineseDailyWordsManageViewModel. Both callbacks first drop the request's key from
 * RetrofitUtil.callMap(), then wrap the outcome in a NetWorkResponse of GradeBookData. When that
 * wrapper reports success and carries data, the book is saved with saveGradeBook, its grade and
 * category key is marked in viewModel.loadedKeys, it is stored in gradeBookRef and passed to
 * callApplyGradeBookData; otherwise viewModel.bookLoading is set to true. Some server codes first
 * trigger logout or handleCode2007, and a "badge" extra can replace the user's medal list.
 */
package com.drarevik.shm.parent.plan.daily.vms

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.GradeBookData
import com.tortetra.base.saveGradeBook
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import kotlin.jvm.internal.Ref
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * key names this call in RetrofitUtil's call map and is checked against the sign-in path;
 * signOutOnError decides whether codes "1001", "103" and "105" log the user out; useRawData adds
 * the raw "data" JSON text as stringData; gradeBookRef is a holder shared with the caller that
 * receives the loaded book.
 */
class BookOptionInfoCallback(
    private val key: String,
    private val signOutOnError: Boolean,
    private val useRawData: Boolean,
    private val viewModel: ChineseDailyWordsManageViewModel,
    private val gradeBookRef: Ref.ObjectRef<Any?>
) : Callback<ResponseBody> {
    /**
     * Runs when the request fails at the transport level, so no body exists and the outcome is
     * always a failed load.
     */
    override fun onFailure(
        call: Call<ResponseBody>,
        t: Throwable
    ) {
        // The safe call skips the removal when callMap() returns null.
        RetrofitUtil.callMap()?.remove(key)
        // data is null, so the check below is false and only bookLoading is set.
        val netWorkResponse = NetWorkResponse<GradeBookData>(
            code = "-1000",
            msg = getString(R.string.network_error),
            data = null,
            status = NetWorkStatus.Failure
        )
        if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
            val book = netWorkResponse.data
            saveGradeBook(book, viewModel.grade, CategoryType.CHINESE.value.toString())
            viewModel.loadedKeys["${viewModel.grade}_${CategoryType.CHINESE.value}"] = true
            gradeBookRef.element = netWorkResponse.data
            // The cast holds because element was assigned a GradeBookData on the line above.
            viewModel.callApplyGradeBookData(gradeBookRef.element as GradeBookData)
        } else {
            viewModel.bookLoading.value = true
        }
    }

    /**
     * A 2xx status with a body is parsed; a 2xx with no body, or any other status, ends as a
     * failed load with bookLoading set.
     */
    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>
    ) {
        RetrofitUtil.callMap()?.remove(key)
        if (response.isSuccessful) {
            val body = response.body()
            // A successful status with no body is handled the same way as onFailure: a failure
            // wrapper with null data.
            if (body == null) {
                val netWorkResponse = NetWorkResponse<GradeBookData>(
                    code = "-1000",
                    msg = getString(R.string.network_error),
                    data = null,
                    status = NetWorkStatus.Failure
                )
                if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                    val book = netWorkResponse.data
                    saveGradeBook(book, viewModel.grade, CategoryType.CHINESE.value.toString())
                    viewModel.loadedKeys["${viewModel.grade}_${CategoryType.CHINESE.value}"] = true
                    gradeBookRef.element = netWorkResponse.data
                    viewModel.callApplyGradeBookData(gradeBookRef.element as GradeBookData)
                } else {
                    viewModel.bookLoading.value = true
                }
                return
            }
            // Declared outside the try so the catch can reuse a code and message already read; if
            // the reply carried code "200" and GradeBookData conversion then threw, the catch
            // reports "200" instead of "-1001".
            var vocabularyJson = ""
            var dataResponse = ""
            var msgResponse = ""
            try {
                // A ResponseBody can be read only once, so the text is kept and reused both for
                // the Gson parse and for the raw data extraction.
                val text = body.string()
                val gson = Gson()
                // 保存服务器的时间
                val parsedResponse = gson.fromJson(text, NetWorkResponse::class.java)
                // The server date is stored before any code is checked, so error replies update it
                // too.
                ServerDateStore.setServerDate(parsedResponse.serverDate)

                Logger.error("-----", "---tag:::${key}---code::::${parsedResponse?.code}")
                // Code "1001": an optional logout, then a failure wrapper without data, so
                // bookLoading is set.
                if (parsedResponse?.code == "1001") {
                    if (signOutOnError) {
                        Interfaces.userProvider.logout()
                    }
                    val netWorkResponse = NetWorkResponse<GradeBookData>(
                        code = parsedResponse.code.orEmpty(),
                        msg = parsedResponse.msg.orEmpty(),
                        status = NetWorkStatus.Failure,
                        serverDate = parsedResponse.serverDate
                    )
                    if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                        val book = netWorkResponse.data
                        saveGradeBook(book, viewModel.grade, CategoryType.CHINESE.value.toString())
                        viewModel.loadedKeys["${viewModel.grade}_${CategoryType.CHINESE.value}"] = true
                        gradeBookRef.element = netWorkResponse.data
                        viewModel.callApplyGradeBookData(gradeBookRef.element as GradeBookData)
                    } else {
                        viewModel.bookLoading.value = true
                    }
                    return
                } else if ((parsedResponse?.code == "103" || parsedResponse?.code == "105") &&
                    key != "api/app/v1/user/signIn"
                ) {
                    // Codes "103" and "105" for any key except the sign-in path; unlike the "1001"
                    // branch, logout comes after bookLoading is updated.
                    val netWorkResponse = NetWorkResponse<GradeBookData>(
                        code = parsedResponse.code.orEmpty(),
                        msg = parsedResponse.msg.orEmpty(),
                        status = NetWorkStatus.Failure,
                        serverDate = parsedResponse.serverDate
                    )
                    if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                        val book = netWorkResponse.data
                        saveGradeBook(book, viewModel.grade, CategoryType.CHINESE.value.toString())
                        viewModel.loadedKeys["${viewModel.grade}_${CategoryType.CHINESE.value}"] = true
                        gradeBookRef.element = netWorkResponse.data
                        viewModel.callApplyGradeBookData(gradeBookRef.element as GradeBookData)
                    } else {
                        viewModel.bookLoading.value = true
                    }
                    if (signOutOnError) {
                        Interfaces.userProvider.logout()
                    }
                    return
                } else if (parsedResponse?.code == "2007") {
                    // Code "2007" calls handleCode2007 before bookLoading is set; logout is not
                    // applied here, whatever signOutOnError is.
                    Interfaces.userProvider.handleCode2007()
                    val netWorkResponse = NetWorkResponse<GradeBookData>(
                        code = "2007",
                        msg = parsedResponse.msg.orEmpty(),
                        status = NetWorkStatus.Failure,
                        serverDate = parsedResponse.serverDate
                    )
                    if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                        val book = netWorkResponse.data
                        saveGradeBook(book, viewModel.grade, CategoryType.CHINESE.value.toString())
                        viewModel.loadedKeys["${viewModel.grade}_${CategoryType.CHINESE.value}"] = true
                        gradeBookRef.element = netWorkResponse.data
                        viewModel.callApplyGradeBookData(gradeBookRef.element as GradeBookData)
                    } else {
                        viewModel.bookLoading.value = true
                    }
                    return
                } else {
                    // A "badge" extra replaces the medal list only when its data casts to a
                    // non-empty collection; a null, empty or non-collection value leaves the list
                    // as it is.
                    if (parsedResponse?.extra?.type == "badge") {
                        val datas = parsedResponse?.extra?.data as? Collection<MedalBean>
                        if (datas != null && datas.isNotEmpty()) {
                            // Clearing, filling and then notifying keeps listeners from seeing a
                            // partly built list.
                            Interfaces.userProvider.medalList().clear()
                            Interfaces.userProvider.medalList().addAll(datas)
                            Interfaces.userProvider.onMedalsUpdated()
                        }
                    }
                    // Only when data is present are the code and message captured for the catch
                    // block.
                    if (parsedResponse?.data != null) {
                        dataResponse = parsedResponse?.code ?: ""
                        msgResponse = parsedResponse?.msg ?: ""
                        // data is converted by writing it back to JSON and reading that as
                        // GradeBookData; a null result throws at !! and ends in the catch, which
                        // then uses the code captured above.
                        val dataTypeToken = object : TypeToken<GradeBookData>() {}.type
                        val data: GradeBookData =
                            gson.fromJson<GradeBookData>(gson.toJson(parsedResponse.data), dataTypeToken)!!
                        // 单独提取 data 的原始 JSON
                        if (useRawData) {
                            // The original text is parsed again to take the "data" member as text:
                            // an object or array is written back to JSON, a primitive gives its
                            // string value, and JSON null or a missing member gives "".
                            vocabularyJson = JsonParser.parseString(text)
                                .asJsonObject
                                .get("data")
                                ?.let { jsonElement ->
                                    when {
                                        jsonElement.isJsonObject -> jsonElement.asJsonObject.let { Gson().toJson(it) }
                                        jsonElement.isJsonArray -> jsonElement.asJsonArray.let { Gson().toJson(it) }
                                        jsonElement.isJsonPrimitive -> jsonElement.asString
                                        jsonElement.isJsonNull -> ""
                                        else -> ""
                                    }
                                } ?: ""
                            // A missing code falls back to "-1000"; the status is Success, yet the
                            // branch below still depends on isSuccess() as well as non-null data.
                            val netWorkResponse = NetWorkResponse(
                                code = parsedResponse.code ?: "-1000",
                                msg = msgResponse,
                                data = data,
                                stringData = vocabularyJson,
                                status = NetWorkStatus.Success,
                                serverDate = parsedResponse.serverDate
                            )
                            if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                                val book = netWorkResponse.data
                                saveGradeBook(book, viewModel.grade, CategoryType.CHINESE.value.toString())
                                // The loaded key joins grade and category value with an
                                // underscore; grade 3 with category value 2 gives "3_2".
                                viewModel.loadedKeys["${viewModel.grade}_${CategoryType.CHINESE.value}"] = true
                                gradeBookRef.element = netWorkResponse.data
                                viewModel.callApplyGradeBookData(gradeBookRef.element as GradeBookData)
                            } else {
                                viewModel.bookLoading.value = true
                            }
                            return
                        } else {
                            // Same as the branch above, but with no stringData.
                            val netWorkResponse = NetWorkResponse(
                                code = parsedResponse.code ?: "-1000",
                                msg = msgResponse,
                                data = data,
                                status = NetWorkStatus.Success,
                                serverDate = parsedResponse.serverDate
                            )
                            if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                                val book = netWorkResponse.data
                                saveGradeBook(book, viewModel.grade, CategoryType.CHINESE.value.toString())
                                viewModel.loadedKeys["${viewModel.grade}_${CategoryType.CHINESE.value}"] = true
                                gradeBookRef.element = netWorkResponse.data
                                viewModel.callApplyGradeBookData(gradeBookRef.element as GradeBookData)
                            } else {
                                viewModel.bookLoading.value = true
                            }
                            return
                        }
                    } else {
                        // The reply had no data, so even with Success status the data check fails
                        // and only bookLoading is set.
                        val netWorkResponse = NetWorkResponse<GradeBookData>(
                            code = parsedResponse?.code ?: "-1000",
                            msg = parsedResponse?.msg.orEmpty(),
                            status = NetWorkStatus.Success,
                            serverDate = parsedResponse.serverDate
                        )
                        if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                            val book = netWorkResponse.data
                            saveGradeBook(book, viewModel.grade, CategoryType.CHINESE.value.toString())
                            viewModel.loadedKeys["${viewModel.grade}_${CategoryType.CHINESE.value}"] = true
                            gradeBookRef.element = netWorkResponse.data
                            viewModel.callApplyGradeBookData(gradeBookRef.element as GradeBookData)
                        } else {
                            viewModel.bookLoading.value = true
                        }
                        return
                    }
                }
            } catch (e: Exception) {
                // Catches any error from reading, parsing or conversion; code falls back to
                // "-1001" and message to the network error string when nothing was captured before
                // the throw.
                Logger.error("RetrofitUtil", e.message ?: "")
                val code = dataResponse.ifEmpty { "-1001" }
                val msg = msgResponse.ifEmpty { getString(R.string.network_error) }
                val netWorkResponse = NetWorkResponse<GradeBookData>(
                    code = code,
                    msg = msg,
                    data = null,
                    status = NetWorkStatus.Failure
                )
                if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                    val book = netWorkResponse.data
                    saveGradeBook(book, viewModel.grade, CategoryType.CHINESE.value.toString())
                    viewModel.loadedKeys["${viewModel.grade}_${CategoryType.CHINESE.value}"] = true
                    gradeBookRef.element = netWorkResponse.data
                    viewModel.callApplyGradeBookData(gradeBookRef.element as GradeBookData)
                } else {
                    viewModel.bookLoading.value = true
                }
                return
            }
        } else {
            // A non-2xx reply reports its HTTP status as text, so status 404 gives code "404",
            // with the HTTP message or "".
            val code = response.code().toString()
            val msg = response.message().orEmpty()
            val netWorkResponse = NetWorkResponse<GradeBookData>(
                code = code,
                msg = msg,
                data = null,
                status = NetWorkStatus.Failure
            )
            if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                val book = netWorkResponse.data
                saveGradeBook(book, viewModel.grade, CategoryType.CHINESE.value.toString())
                viewModel.loadedKeys["${viewModel.grade}_${CategoryType.CHINESE.value}"] = true
                gradeBookRef.element = netWorkResponse.data
                viewModel.callApplyGradeBookData(gradeBookRef.element as GradeBookData)
            } else {
                viewModel.bookLoading.value = true
            }
            return
        }
    }
}
