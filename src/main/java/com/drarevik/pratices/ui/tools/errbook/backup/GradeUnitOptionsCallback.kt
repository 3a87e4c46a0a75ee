/*
 * Handles the Retrofit reply for a grade-and-unit options request and reports the outcome to a
 * suspended coroutine through the Boolean continuation. onResponse reads the raw body once and
 * parses it into a generic NetWorkResponse envelope. It records the server date, then branches on
 * the envelope's code: codes 1001, 103, 105 and 2007 go to user-provider handlers, a badge extra
 * refreshes the shared medal list, and a non-null data payload is converted into a list of
 * UnitOptionsResData. On that data path the list is copied into the ErrBookViewModel's option
 * lists, and the first entry seeds the current grade, semester, textbook and unit. Both callbacks
 * first drop the request's tag from RetrofitUtil.callMap, and each path resumes the continuation
 * once.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.Interfaces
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
 * The constructor arguments: tag is both the key removed from RetrofitUtil.callMap and the value
 * compared with the sign-in path; hideLoading decides whether the login-expired handler runs for
 * 1001, 103 and 105; useRawData picks the branch that also extracts the raw data text; model
 * receives the parsed options; continuation receives true or false.
 */
class GradeUnitOptionsCallback(
    private val tag: String,
    private val hideLoading: Boolean,
    private val useRawData: Boolean,
    private val model: ErrBookViewModel,
    private val continuation: CancellableContinuation<Boolean>
) : Callback<ResponseBody> {

    /**
     * Runs when the server answered at all: an HTTP 2xx response with a body goes through JSON
     * parsing, while an empty body or a non-2xx status only builds a failure bean from what is at
     * hand.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // The entry is removed before anything else, so it is dropped on every path, including the
        // ones that return early or end in the catch block.
        RetrofitUtil.callMap?.remove(tag)

        // Retrofit's isSuccessful is true only for status codes 200 to 299; any other status goes
        // to the outer else branch.
        if (response.isSuccessful) {
            val resultString = response.body()
            if (resultString != null) {
                // msg and code live outside the try so the catch block can reuse whatever the
                // server sent; they are filled only once the data branch is reached, otherwise the
                // catch falls back to "-1001" and the network error text.
                var msg = ""
                var code = ""
                try {
                    // string() reads the whole stream and closes it, so it can be called only
                    // once; jsonBody is kept for the second, raw parse in the useRawData branch.
                    val jsonBody = resultString.string()
                    val gson = Gson()
                    // Parsed with a plain class literal, so the generic data field comes back as
                    // Gson's untyped maps and lists and has to be converted again further down.
                    val netWorkResponseBean =
                        gson.fromJson(
                            jsonBody, NetWorkResponse::class.java
                        )
                    // The server date is stored for every parsed envelope, before any code check,
                    // so even session replies update it.
                    ServerDateStore.setServerDate(netWorkResponseBean.serverDate)

                    // Logs the tag and server code of each parsed reply at error level.
                    Logger.error(
                        "-----",
                        "---tag:::${tag}---code::::${netWorkResponseBean.code}"
                    )
                    // For code 1001 the login-expired handler runs, when hideLoading is set,
                    // before the continuation is resumed.
                    if (netWorkResponseBean.code == "1001") {
                        if (hideLoading) {
                            Interfaces.userProvider.handleLoginExpired()
                        }
                        // Built with the server's code and message, null data and Failure status,
                        // so the data check below cannot pass and the caller gets false.
                        val newBean = NetWorkResponse<List<UnitOptionsResData>>(
                            netWorkResponseBean.code,
                            netWorkResponseBean.msg ?: "",
                            null,
                            status = NetWorkStatus.Failure,
                            serverDate = netWorkResponseBean.serverDate
                        )
                        // Update step repeated in every branch: only a bean that reports success
                        // and carries a list replaces the model's options; otherwise the model
                        // keeps its previous state and the caller gets false.
                        if (newBean.isSuccess() && newBean.data != null) {
                            // Clearing before addAll keeps the list equal to the new reply, with
                            // no old entries mixed in.
                            model.gradeUnitOptions.clear()
                            model.gradeUnitOptions.addAll(newBean.data!!)
                            // gradeOptions is rebuilt from scratch by the loop below, one dropdown
                            // item per grade entry.
                            model.gradeOptions.clear()
                            // Example: a reply with two entries, the first holding lessons with
                            // unitIds 12 and 15, yields gradeOptions items 0 and 1, unitId 12, and
                            // unitOptions holding both lessons; an empty reply leaves gradeOptions
                            // empty, never enters the index-0 block, and still resumes true.
                            model.gradeUnitOptions.forEachIndexed { index, gradeUnitOptions ->
                                if (index == 0) {
                                    // Only the first entry seeds the current selection, so after
                                    // each refresh the view model points at position 0.
                                    model.grade = gradeUnitOptions.grade
                                    model.semester = gradeUnitOptions.semester
                                    // A missing textbookId becomes an empty string, here and in
                                    // the dropdown item.
                                    model.textbookId = gradeUnitOptions.textbookId ?: ""
                                    // 0 is the index of the entry that seeded the selection above.
                                    model.gradeId.intValue = 0//年级
                                    // A first entry with a null or empty lessonList gives unitId
                                    // 0.
                                    model.unitId.intValue =
                                        gradeUnitOptions.lessonList?.firstOrNull()?.unitId ?: 0//lessonList中的第一条unitId
                                    // unitOptions is replaced with the first entry's lessons so
                                    // the unit list matches the seeded grade; a null lessonList
                                    // leaves it empty.
                                    model.unitOptions.clear()
                                    model.unitOptions.addAll(gradeUnitOptions.lessonList ?: emptyList())
                                }
                                // The item id is the list index, not a server id; label and
                                // textbookId come straight from the entry.
                                model.gradeOptions.add(
                                    DropDownItem(
                                        index,
                                        gradeUnitOptions.label,
                                        gradeUnitOptions.textbookId ?: ""
                                    )
                                )
                            }
                            // Resumes the waiting coroutine; each branch resumes once and then
                            // returns, since resuming the same continuation a second time throws
                            // IllegalStateException.
                            continuation.resume(true)
                        } else {
                            continuation.resume(false)
                        }

                        // Returning here keeps the later code checks and the data parsing from
                        // running for a 1001 reply.
                        return
                    }
                    // Codes 103 and 105 count as session failures for every request except the
                    // sign-in call itself, so a sign-in reply with these codes falls through to
                    // the handling below.
                    if ((netWorkResponseBean.code == "103" || netWorkResponseBean.code == "105")
                        && tag != "api/app/v1/user/signIn"
                    ) {
                        // Same failure bean as for 1001: server code and message, null data.
                        val newBean = NetWorkResponse<List<UnitOptionsResData>>(
                            netWorkResponseBean.code,
                            netWorkResponseBean.msg ?: "",
                            null,
                            status = NetWorkStatus.Failure,
                            serverDate = netWorkResponseBean.serverDate
                        )
                        // With null data this step ends in resume(false).
                        if (newBean.isSuccess() && newBean.data != null) {
                            model.gradeUnitOptions.clear()
                            model.gradeUnitOptions.addAll(newBean.data!!)
                            model.gradeOptions.clear()
                            model.gradeUnitOptions.forEachIndexed { index, gradeUnitOptions ->
                                if (index == 0) {
                                    model.grade = gradeUnitOptions.grade
                                    model.semester = gradeUnitOptions.semester
                                    model.textbookId = gradeUnitOptions.textbookId ?: ""
                                    model.gradeId.intValue = 0//年级
                                    model.unitId.intValue =
                                        gradeUnitOptions.lessonList?.firstOrNull()?.unitId ?: 0//lessonList中的第一条unitId
                                    model.unitOptions.clear()
                                    model.unitOptions.addAll(gradeUnitOptions.lessonList ?: emptyList())
                                }
                                model.gradeOptions.add(
                                    DropDownItem(
                                        index,
                                        gradeUnitOptions.label,
                                        gradeUnitOptions.textbookId ?: ""
                                    )
                                )
                            }
                            continuation.resume(true)
                        } else {
                            continuation.resume(false)
                        }
                        // Unlike the 1001 case, the login-expired handler runs after the
                        // continuation has been resumed.
                        if (hideLoading) {
                            Interfaces.userProvider.handleLoginExpired()
                        }
                        return
                    }
                    // Code 2007 calls handleCode2007 first, whatever hideLoading says, and then
                    // reports failure.
                    if (netWorkResponseBean.code == "2007") {
                        Interfaces.userProvider.handleCode2007()
                        // The code is the literal "2007", equal to the server value just checked.
                        val newBean = NetWorkResponse<List<UnitOptionsResData>>(
                            "2007",
                            netWorkResponseBean.msg ?: "",
                            null,
                            status = NetWorkStatus.Failure,
                            serverDate = netWorkResponseBean.serverDate
                        )
                        // Null data again, so the caller gets false.
                        if (newBean.isSuccess() && newBean.data != null) {
                            model.gradeUnitOptions.clear()
                            model.gradeUnitOptions.addAll(newBean.data!!)
                            model.gradeOptions.clear()
                            model.gradeUnitOptions.forEachIndexed { index, gradeUnitOptions ->
                                if (index == 0) {
                                    model.grade = gradeUnitOptions.grade
                                    model.semester = gradeUnitOptions.semester
                                    model.textbookId = gradeUnitOptions.textbookId ?: ""
                                    model.gradeId.intValue = 0//年级
                                    model.unitId.intValue =
                                        gradeUnitOptions.lessonList?.firstOrNull()?.unitId ?: 0//lessonList中的第一条unitId
                                    model.unitOptions.clear()
                                    model.unitOptions.addAll(gradeUnitOptions.lessonList ?: emptyList())
                                }
                                model.gradeOptions.add(
                                    DropDownItem(
                                        index,
                                        gradeUnitOptions.label,
                                        gradeUnitOptions.textbookId ?: ""
                                    )
                                )
                            }
                            continuation.resume(true)
                        } else {
                            continuation.resume(false)
                        }
                        return
                    }
                    // A badge extra does not end the handling: after the medal list is refreshed,
                    // the same reply continues to the data checks below.
                    if (netWorkResponseBean.extra?.type == "badge") {
                        // isNullOrEmpty() == false holds only for a non-null, non-empty list, so
                        // an empty badge list leaves the current medals in place.
                        if (netWorkResponseBean.extra?.data?.isNullOrEmpty() == false) {
                            // Clear then addAll replaces the medal list held by the user provider,
                            // and notifyMedalsChanged is called only after the list is complete.
                            Interfaces.userProvider.medalList.clear()
                            Interfaces.userProvider.medalList.addAll(netWorkResponseBean.extra?.data!!)//勋章获取
                            Interfaces.userProvider.notifyMedalsChanged()
                        }
                    }

                    // Only a reply with data can fill the model; code and msg are captured first
                    // so a failure during conversion still reports the server's values.
                    if (netWorkResponseBean.data != null) {
                        msg = netWorkResponseBean.msg ?: ""
                        code = netWorkResponseBean.code ?: ""
                        // The TypeToken carries the full generic type, which a class literal
                        // cannot, so Gson builds UnitOptionsResData items instead of maps.
                        val type =
                            object : TypeToken<List<UnitOptionsResData>?>() {}.type
                        // The untyped data from the first parse is written back to JSON and read
                        // again with that type; if the shape does not match, Gson throws and the
                        // catch reports the code and msg captured above, e.g. code "0" with msg
                        // "ok" rather than "-1001".
                        val data =
                            gson.fromJson<List<UnitOptionsResData>>(
                                gson.toJson(netWorkResponseBean.data), type
                            )!!
                        // useRawData also keeps the data field as text next to the parsed list.
                        if (useRawData) {
                            // The body is parsed a second time as a JSON tree so the data field is
                            // read as sent, not as it came out of the first Gson pass.
                            val dataField = JsonParser.parseString(
                                jsonBody
                            ).asJsonObject.get("data")
                            // Objects and arrays are re-serialized to JSON text, a primitive gives
                            // its string form (a number 5 gives "5"), and JSON null gives an empty
                            // string.
                            val rawDataString =
                                if (dataField.isJsonObject) {
                                    Gson().toJson(dataField.asJsonObject)
                                } else if (dataField.isJsonArray) {
                                    Gson().toJson(dataField.asJsonArray)
                                } else if (dataField.isJsonPrimitive) {
                                    dataField.asString
                                } else if (dataField.isJsonNull) {
                                    ""
                                } else {
                                    ""
                                }
                            // A missing server code becomes "-1000"; this bean also carries the
                            // raw text and a Success status.
                            val newBean = NetWorkResponse<List<UnitOptionsResData>>(
                                netWorkResponseBean.code
                                    ?: "-1000",
                                netWorkResponseBean.msg ?: "",
                                data,
                                rawData = rawDataString,
                                serverDate = netWorkResponseBean.serverDate,
                                status = NetWorkStatus.Success,
                            )
                            // The list passed in is the converted data, so a bean that reports
                            // success fills the model here.
                            if (newBean.isSuccess() && newBean.data != null) {
                                model.gradeUnitOptions.clear()
                                model.gradeUnitOptions.addAll(newBean.data!!)
                                model.gradeOptions.clear()
                                model.gradeUnitOptions.forEachIndexed { index, gradeUnitOptions ->
                                    if (index == 0) {
                                        model.grade = gradeUnitOptions.grade
                                        model.semester = gradeUnitOptions.semester
                                        model.textbookId = gradeUnitOptions.textbookId ?: ""
                                        model.gradeId.intValue = 0//年级
                                        model.unitId.intValue =
                                            gradeUnitOptions.lessonList?.firstOrNull()?.unitId ?: 0//lessonList中的第一条unitId
                                        model.unitOptions.clear()
                                        model.unitOptions.addAll(gradeUnitOptions.lessonList ?: emptyList())
                                    }
                                    model.gradeOptions.add(
                                        DropDownItem(
                                            index,
                                            gradeUnitOptions.label,
                                            gradeUnitOptions.textbookId ?: ""
                                        )
                                    )
                                }
                                continuation.resume(true)
                            } else {
                                continuation.resume(false)
                            }
                            // Returns so the branch below does not build a second bean or resume
                            // again.
                            return
                        }
                        // Same bean as in the raw branch, but with no raw text attached.
                        val newBean = NetWorkResponse<List<UnitOptionsResData>>(
                            netWorkResponseBean.code
                                ?: "-1000",
                            netWorkResponseBean.msg ?: "",
                            data,
                            serverDate = netWorkResponseBean.serverDate,
                            status = NetWorkStatus.Success,
                        )
                        // Same model update as in the raw branch, driven by the converted list.
                        if (newBean.isSuccess() && newBean.data != null) {
                            model.gradeUnitOptions.clear()
                            model.gradeUnitOptions.addAll(newBean.data!!)
                            model.gradeOptions.clear()
                            model.gradeUnitOptions.forEachIndexed { index, gradeUnitOptions ->
                                if (index == 0) {
                                    model.grade = gradeUnitOptions.grade
                                    model.semester = gradeUnitOptions.semester
                                    model.textbookId = gradeUnitOptions.textbookId ?: ""
                                    model.gradeId.intValue = 0//年级
                                    model.unitId.intValue =
                                        gradeUnitOptions.lessonList?.firstOrNull()?.unitId ?: 0//lessonList中的第一条unitId
                                    model.unitOptions.clear()
                                    model.unitOptions.addAll(gradeUnitOptions.lessonList ?: emptyList())
                                }
                                model.gradeOptions.add(
                                    DropDownItem(
                                        index,
                                        gradeUnitOptions.label,
                                        gradeUnitOptions.textbookId ?: ""
                                    )
                                )
                            }
                            continuation.resume(true)
                        } else {
                            continuation.resume(false)
                        }
                        // Returns before the no-data fallback.
                        return
                    }

                    // Reached when the envelope had no data and no session code matched; the bean
                    // has Success status but null data, so the check below fails and the caller
                    // gets false.
                    val newBean = NetWorkResponse<List<UnitOptionsResData>>(
                        netWorkResponseBean.code
                            ?: "-1000",
                        netWorkResponseBean.msg ?: "",
                        null,
                        serverDate = netWorkResponseBean.serverDate,
                        status = NetWorkStatus.Success,
                    )
                    if (newBean.isSuccess() && newBean.data != null) {
                        model.gradeUnitOptions.clear()
                        model.gradeUnitOptions.addAll(newBean.data!!)
                        model.gradeOptions.clear()
                        model.gradeUnitOptions.forEachIndexed { index, gradeUnitOptions ->
                            if (index == 0) {
                                model.grade = gradeUnitOptions.grade
                                model.semester = gradeUnitOptions.semester
                                model.textbookId = gradeUnitOptions.textbookId ?: ""
                                model.gradeId.intValue = 0//年级
                                model.unitId.intValue =
                                    gradeUnitOptions.lessonList?.firstOrNull()?.unitId ?: 0//lessonList中的第一条unitId
                                model.unitOptions.clear()
                                model.unitOptions.addAll(gradeUnitOptions.lessonList ?: emptyList())
                            }
                            model.gradeOptions.add(
                                DropDownItem(
                                    index,
                                    gradeUnitOptions.label,
                                    gradeUnitOptions.textbookId ?: ""
                                )
                            )
                        }
                        continuation.resume(true)
                    } else {
                        continuation.resume(false)
                    }
                } catch (e: Exception) {
                    // Any exception from reading, parsing or the handlers above lands here; only
                    // its message is logged, or an empty string if it has none.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    // The failure bean prefers the captured server code and msg, falling back to
                    // "-1001" and the localized network error text when they are still empty.
                    val newBean = NetWorkResponse<List<UnitOptionsResData>>(
                        code.ifEmpty { "-1001" },
                        msg.ifEmpty { getString(R.string.network_error) },
                        status = NetWorkStatus.Failure,
                    )
                    // The bean is built from the codes and text above.
                    if (newBean.isSuccess() && newBean.data != null) {
                        model.gradeUnitOptions.clear()
                        model.gradeUnitOptions.addAll(newBean.data!!)
                        model.gradeOptions.clear()
                        model.gradeUnitOptions.forEachIndexed { index, gradeUnitOptions ->
                            if (index == 0) {
                                model.grade = gradeUnitOptions.grade
                                model.semester = gradeUnitOptions.semester
                                model.textbookId = gradeUnitOptions.textbookId ?: ""
                                model.gradeId.intValue = 0//年级
                                model.unitId.intValue =
                                    gradeUnitOptions.lessonList?.firstOrNull()?.unitId ?: 0//lessonList中的第一条unitId
                                model.unitOptions.clear()
                                model.unitOptions.addAll(gradeUnitOptions.lessonList ?: emptyList())
                            }
                            model.gradeOptions.add(
                                DropDownItem(
                                    index,
                                    gradeUnitOptions.label,
                                    gradeUnitOptions.textbookId ?: ""
                                )
                            )
                        }
                        continuation.resume(true)
                    } else {
                        continuation.resume(false)
                    }
                }
            } else {
                // A 2xx response without a body gets code "-1000" and the network error text.
                val newBean = NetWorkResponse<List<UnitOptionsResData>>(
                    "-1000",
                    getString(R.string.network_error),
                    status = NetWorkStatus.Failure
                )
                if (newBean.isSuccess() && newBean.data != null) {
                    model.gradeUnitOptions.clear()
                    model.gradeUnitOptions.addAll(newBean.data!!)
                    model.gradeOptions.clear()
                    model.gradeUnitOptions.forEachIndexed { index, gradeUnitOptions ->
                        if (index == 0) {
                            model.grade = gradeUnitOptions.grade
                            model.semester = gradeUnitOptions.semester
                            model.textbookId = gradeUnitOptions.textbookId ?: ""
                            model.gradeId.intValue = 0//年级
                            model.unitId.intValue =
                                gradeUnitOptions.lessonList?.firstOrNull()?.unitId ?: 0//lessonList中的第一条unitId
                            model.unitOptions.clear()
                            model.unitOptions.addAll(gradeUnitOptions.lessonList ?: emptyList())
                        }
                        model.gradeOptions.add(
                            DropDownItem(
                                index,
                                gradeUnitOptions.label,
                                gradeUnitOptions.textbookId ?: ""
                            )
                        )
                    }
                    continuation.resume(true)
                } else {
                    continuation.resume(false)
                }
            }
        } else {
            // For a non-2xx status the HTTP code becomes the bean code, e.g. a 404 gives "404",
            // with the HTTP reason phrase as the message.
            val newBean = NetWorkResponse<List<UnitOptionsResData>>(
                response.code().toString(),
                response.message() ?: "",
                status = NetWorkStatus.Failure
            )
            if (newBean.isSuccess() && newBean.data != null) {
                model.gradeUnitOptions.clear()
                model.gradeUnitOptions.addAll(newBean.data!!)
                model.gradeOptions.clear()
                model.gradeUnitOptions.forEachIndexed { index, gradeUnitOptions ->
                    if (index == 0) {
                        model.grade = gradeUnitOptions.grade
                        model.semester = gradeUnitOptions.semester
                        model.textbookId = gradeUnitOptions.textbookId ?: ""
                        model.gradeId.intValue = 0//年级
                        model.unitId.intValue =
                            gradeUnitOptions.lessonList?.firstOrNull()?.unitId ?: 0//lessonList中的第一条unitId
                        model.unitOptions.clear()
                        model.unitOptions.addAll(gradeUnitOptions.lessonList ?: emptyList())
                    }
                    model.gradeOptions.add(
                        DropDownItem(
                            index,
                            gradeUnitOptions.label,
                            gradeUnitOptions.textbookId ?: ""
                        )
                    )
                }
                continuation.resume(true)
            } else {
                continuation.resume(false)
            }
        }
    }

    /**
     * Retrofit calls this when no response was received, such as on a network error or a cancelled
     * call; like onResponse, it first drops the call-map entry.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.callMap?.remove(tag)
        // Same code and text as the empty-body case, so the bean alone does not tell the two
        // apart.
        val newBean = NetWorkResponse<List<UnitOptionsResData>>(
            "-1000",
            getString(R.string.network_error),
            status = NetWorkStatus.Failure,
        )
        if (newBean.isSuccess() && newBean.data != null) {
            model.gradeUnitOptions.clear()
            model.gradeUnitOptions.addAll(newBean.data!!)
            model.gradeOptions.clear()
            model.gradeUnitOptions.forEachIndexed { index, gradeUnitOptions ->
                if (index == 0) {
                    model.grade = gradeUnitOptions.grade
                    model.semester = gradeUnitOptions.semester
                    model.textbookId = gradeUnitOptions.textbookId ?: ""
                    model.gradeId.intValue = 0//年级
                    model.unitId.intValue =
                        gradeUnitOptions.lessonList?.firstOrNull()?.unitId ?: 0//lessonList中的第一条unitId
                    model.unitOptions.clear()
                    model.unitOptions.addAll(gradeUnitOptions.lessonList ?: emptyList())
                }
                model.gradeOptions.add(
                    DropDownItem(
                        index,
                        gradeUnitOptions.label,
                        gradeUnitOptions.textbookId ?: ""
                    )
                )
            }
            continuation.resume(true)
        } else {
            // Resumes the waiting coroutine with false when the check above fails.
            continuation.resume(false)
        }
    }
}
