/*
 * Handles the Retrofit reply for a grade-book request. The raw body is parsed with Gson into a
 * generic NetWorkResponse, its code picks a branch, and the data part is converted into
 * GradeBookData. Every path ends in the same delivery step: when the built response reports
 * success and has data, the book is saved under the view model's grade and category, its
 * grade_category key is marked in loadedKeys, the shared optionInfo holder receives it and
 * getChapterList is called; otherwise _loading is set to true. Both callbacks first remove the
 * call's tag from RetrofitUtil's call map.
 */
package com.drarevik.pratices.ui.specail.unit

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.GradeBookData
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.base.saveGradeBook
import com.tortetra.common.util.getString2

import java.lang.reflect.Type

import kotlin.jvm.internal.Ref

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * tag keys the call map and is compared with the signIn path; saveResponseBody only decides
 * whether handleAuthExpired is called; parserAll decides whether stringData is filled; optionInfo
 * is a Ref.ObjectRef, so the caller's variable sees the book that this asynchronous callback
 * stores.
 */
class BookOptionInfoCallback(
    val tag: String,
    val saveResponseBody: Boolean,
    val parserAll: Boolean,
    val unitPracticeViewModel: UnitPracticeViewModel,
    val optionInfo: Ref.ObjectRef<GradeBookData?>
) :
    Callback<ResponseBody> {
    /**
     * A transport failure builds a Failure response with code -1000 and the localized
     * network_error text, then runs the same delivery step as the other paths.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.getCallMap()?.remove(tag)
        val data = getString2(R.string.network_error)
        val response = NetWorkResponse<GradeBookData>(
            "-1000",
            data,
            status = NetWorkStatus.Failure, //error throwable
        )
        if (response.isSuccess() && response.data != null) {
            saveGradeBook(
                response.data!!,
                unitPracticeViewModel.grade,
                unitPracticeViewModel.categoryType.value.toString()
            )
            // The key joins grade and category with an underscore, e.g. grade 3 and category "A"
            // give "3_A"; a null category value becomes the text "null".
            unitPracticeViewModel.loadedKeys.put(
                (unitPracticeViewModel.grade.toString() + "_" + unitPracticeViewModel.categoryType.value),
                true
            )
            // The holder is set first because getChapterList is passed its element, read back with
            // !!.
            optionInfo.element = response.data!!
            unitPracticeViewModel.getChapterList(optionInfo.element!!)
            return
        }
        // Reached when no book was delivered.
        unitPracticeViewModel._loading.value = true

    }

    /**
     * A 2xx reply with a body is parsed; a null body and a non-2xx status each build a Failure
     * response instead.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.getCallMap()?.remove(tag)
        if (response.isSuccessful) {
            val responseBody = response.body()
            if (responseBody != null) {
                // Declared outside the try so the catch can reuse them; they are filled only just
                // before typed parsing, so an exception in the GradeBookData conversion keeps the
                // server's msg and code, while earlier failures fall back to network_error and
                // -1001.
                var msg = ""
                var code = "";
                try {
                    // string() consumes the body, so it is read once and the same text is reused
                    // for the parserAll branch.
                    val json = responseBody.string()
                    val gson = Gson()
                    // Parsed against the raw class, so data is not yet a GradeBookData and is
                    // converted further down.
                    val responseData = gson.fromJson(json, NetWorkResponse::class.java)
                    // Runs before any branch, so error codes update the stored server date too.
                    ServerDateStore.update(responseData.serverDate)
                    Logger.error("-----", "---tag:::" + tag + "---code::::" + responseData.code)

                    // Code 1001 yields a Failure response with no data, so the delivery step sets
                    // _loading.
                    val netWorkResponse = if (responseData.code == "1001") {
                        if (saveResponseBody) {
                            Interfaces.getUserProvider().handleAuthExpired()
                        }
                        NetWorkResponse<GradeBookData>(
                            responseData.code,
                            responseData.msg ?: "",
                            null,
                            status = NetWorkStatus.Failure,
                            serverDate = responseData.serverDate
                        )
                    } else if ((responseData.code == "103" || responseData.code == "105") && tag != "api/app/v1/user/signIn") {
                        // Codes 103 and 105, for any tag other than signIn, run the delivery step
                        // inline and return, skipping the shared step below.
                        val logoutResponse = NetWorkResponse<GradeBookData>(
                            responseData.code,
                            responseData.msg ?: "",
                            null,
                            status = NetWorkStatus.Failure,
                            serverDate = responseData.serverDate
                        )
                        if (logoutResponse.isSuccess() && logoutResponse.data != null) {
                            saveGradeBook(
                                logoutResponse.data!!,
                                unitPracticeViewModel.grade,
                                unitPracticeViewModel.categoryType.value.toString()
                            )
                            unitPracticeViewModel.loadedKeys.put(
                                (unitPracticeViewModel.grade.toString() + "_" + unitPracticeViewModel.categoryType.value),
                                true
                            )
                            optionInfo.element = logoutResponse.data!!
                            unitPracticeViewModel.getChapterList(optionInfo.element!!)
                        } else {
                            unitPracticeViewModel._loading.value = true
                        }
                        // the provider is notified only after the result has been delivered
                        if (saveResponseBody) {
                            Interfaces.getUserProvider().handleAuthExpired()
                        }
                        return
                    } else if (responseData.code == "2007") {
                        // Called on every 2007 reply, whatever saveResponseBody is.
                        Interfaces.getUserProvider().onResultExpired()
                        NetWorkResponse<GradeBookData>(
                            responseData.code,
                            responseData.msg ?: "",
                            null,
                            status = NetWorkStatus.Failure,
                            serverDate = responseData.serverDate
                        )
                    } else {
                        // The medal list is cleared and refilled only when the badge extra has a
                        // non-empty list; this runs before data is checked, so replies without
                        // data still update medals.
                        if (responseData.extra?.type == "badge") {
                            if (!responseData.extra?.data.isNullOrEmpty()) {
                                Interfaces.getUserProvider().getMedalList().clear()
                                Interfaces.getUserProvider().getMedalList().addAll(
                                    responseData.extra!!.data!!
                                )
                                Interfaces.getUserProvider().onMedalsUpdated()
                            }
                        }
                        if (responseData.data == null) { // a missing 'data' field still yields a successful result
                            // With null data the delivery step below cannot save anything and sets
                            // _loading.
                            NetWorkResponse<GradeBookData>(
                                responseData.code ?: "-1000",
                                responseData.msg ?: "",
                                null,
                                status = NetWorkStatus.Success, //success data = null
                                serverDate = responseData.serverDate
                            )
                        } else {
                            msg = responseData.msg ?: ""
                            code = responseData.code ?: ""
                            // Serializing the generic data back to JSON and parsing it with this
                            // token turns it into a GradeBookData; !! makes a null result throw,
                            // which the catch handles.
                            val type: Type = object : TypeToken<GradeBookData>() {}.type
                            val data = gson.fromJson<GradeBookData>(gson.toJson(responseData.data), type)!!
                            if (parserAll) {
                                // The original text is parsed again to keep the raw data element:
                                // an object or array becomes its JSON text, a primitive such as
                                // "abc" becomes abc without quotes, and JSON null becomes an empty
                                // string.
                                val jsonResult = JsonParser.parseString(json).asJsonObject
                                val dataElement = jsonResult["data"]
                                val dataStr = when {
                                    dataElement.isJsonObject -> Gson().toJson(dataElement.asJsonObject)
                                    dataElement.isJsonArray -> Gson().toJson(dataElement.asJsonArray)
                                    dataElement.isJsonPrimitive -> dataElement.asString
                                    dataElement.isJsonNull -> ""
                                    else -> ""
                                }
                                NetWorkResponse(
                                    responseData.code ?: "-1000",
                                    responseData.msg ?: "",
                                    data,
                                    stringData = dataStr,
                                    status = NetWorkStatus.Success, //success
                                    serverDate = responseData.serverDate
                                )
                            } else {
                                NetWorkResponse(
                                    responseData.code ?: "-1000",
                                    responseData.msg ?: "",
                                    data,
                                    status = NetWorkStatus.Success, //success
                                    serverDate = responseData.serverDate
                                )
                            }
                        }
                    }

                    // Shared delivery step for the 1001, 2007 and ordinary branches.
                    if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                        saveGradeBook(
                            netWorkResponse.data!!,
                            unitPracticeViewModel.grade,
                            unitPracticeViewModel.categoryType.value.toString()
                        )
                        unitPracticeViewModel.loadedKeys.put(
                            (unitPracticeViewModel.grade.toString() + "_" + unitPracticeViewModel.categoryType.value),
                            true
                        )
                        optionInfo.element = netWorkResponse.data!!
                        unitPracticeViewModel.getChapterList(optionInfo.element!!)
                        return
                    }
                    unitPracticeViewModel._loading.value = true
                } catch (e: Exception) {
                    // Also catches exceptions thrown by saveGradeBook or getChapterList inside the
                    // try. With msg and code still empty, the result is network_error and -1001.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    msg = if (msg.isEmpty()) {
                        getString2(R.string.network_error)
                    } else msg
                    code = if (code.isEmpty()) {
                        "-1001"
                    } else code
                    val netWorkResponse = NetWorkResponse<GradeBookData>(
                        code,
                        msg,
                        status = NetWorkStatus.Failure, //error throwable
                    )
                    if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                        saveGradeBook(
                            netWorkResponse.data!!,
                            unitPracticeViewModel.grade,
                            unitPracticeViewModel.categoryType.value.toString()
                        )
                        unitPracticeViewModel.loadedKeys.put(
                            (unitPracticeViewModel.grade.toString() + "_" + unitPracticeViewModel.categoryType.value),
                            true
                        )
                        optionInfo.element = netWorkResponse.data!!
                        unitPracticeViewModel.getChapterList(optionInfo.element!!)
                        return
                    }
                    unitPracticeViewModel._loading.value = true
                }
            } else {
                // A 2xx reply with no body gets code -1000 and the network_error text.
                val data = getString2(R.string.network_error)
                val netWorkResponse = NetWorkResponse<GradeBookData>(
                    "-1000",
                    data,
                    status = NetWorkStatus.Failure, //response.body is null
                )

                if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                    saveGradeBook(
                        netWorkResponse.data!!,
                        unitPracticeViewModel.grade,
                        unitPracticeViewModel.categoryType.value.toString()
                    )
                    unitPracticeViewModel.loadedKeys.put(
                        (unitPracticeViewModel.grade.toString() + "_" + unitPracticeViewModel.categoryType.value),
                        true
                    )
                    optionInfo.element = netWorkResponse.data!!
                    unitPracticeViewModel.getChapterList(optionInfo.element!!)
                    return
                }
                unitPracticeViewModel._loading.value = true
            }
        } else {
            // A non-2xx status uses the HTTP status as its code, e.g. 404 becomes "404", and the
            // HTTP reason phrase as its message.
            val netWorkResponse = NetWorkResponse<GradeBookData>(
                String.format("%s", response.code()) ?: "",
                response.message() ?: "",
                status = NetWorkStatus.Failure, //response isn't success
            )
            if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                saveGradeBook(
                    netWorkResponse.data!!,
                    unitPracticeViewModel.grade,
                    unitPracticeViewModel.categoryType.value.toString()
                )
                unitPracticeViewModel.loadedKeys.put(
                    (unitPracticeViewModel.grade.toString() + "_" + unitPracticeViewModel.categoryType.value),
                    true
                )
                optionInfo.element = netWorkResponse.data!!
                unitPracticeViewModel.getChapterList(optionInfo.element!!)
                return
            }
            unitPracticeViewModel._loading.value = true
        }
    }
}
