/*
 * Handles the Retrofit reply to a request for one month's mistake calendar and writes the result
 * into an ErrNoteBookViewModelBak. Every outcome ends the same way: a missing body, server code
 * 1001, 103/105 or 2007, other codes with or without data, a parse exception, an HTTP error or a
 * transport failure. The call key leaves RetrofitUtil.activeCalls, monthStr leaves
 * requestedMonths, and the result is dropped if the view model's dataVersion or textbookId has
 * changed since the request was made. A result that is kept either marks the matching month's days
 * from the returned mistake date list, or sets textbookEmpty when the month is the selected one.
 * Some server codes first trigger re-login, a forced update or a medal list refresh.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil

import java.lang.reflect.Type

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The constructor captures the request context: callKey identifies the call in
 * RetrofitUtil.activeCalls and is compared with the sign-in path; daysCount decides whether
 * re-login runs; isLoading decides whether the raw data string is kept. monthStr is the key in
 * requestedMonths, month is matched against each month's monthStr and against selectedMonth, and
 * requestVersion and textbookId are the snapshot used to spot stale replies.
 */
class ErrNoteBookViewModelBakGetMonthDataCallback(
    private val callKey: String,
    private val daysCount: Boolean,
    private val isLoading: Boolean,
    private val viewModel: ErrNoteBookViewModelBak,
    private val monthStr: String,
    private val requestVersion: Int,
    private val textbookId: String,
    private val month: String
) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // Freed before any parsing, so the active-call registry is cleared even when a later
        // branch returns early or throws.
        RetrofitUtil.activeCalls?.remove(callKey)
        if (response.isSuccessful) {
            val body = response.body()
            if (body == null) {
                // Built with Failure status; what the view model ends up with is decided by the
                // shared isSuccess/data check below.
                val netResponse = NetWorkResponse<ErrNoteBookCalendarResData>(
                    code = "-1000", msg = getString2(R.string.network_error),
                    status = NetWorkStatus.Failure
                )
                // Removed before the staleness check, so the month can be requested again even
                // when this reply is discarded.
                viewModel.requestedMonths.remove(monthStr)
                // A newer data version or a switched textbook means this reply belongs to an
                // outdated request; returning keeps it from overwriting current calendar state.
                if (requestVersion != viewModel.dataVersion || textbookId != viewModel.textbookId) {
                    return
                }
                if (netResponse.isSuccess && netResponse.data != null) {
                    // Inside the lambda, month still means the constructor's month string, because
                    // the local val is not in scope in its own initializer; the lookup returns
                    // quietly if no displayed month has that monthStr.
                    val month = viewModel.months.find { it.monthStr == month } ?: return
                    val signDates = netResponse.data?.getMistakeDateList()?.toSet() ?: emptySet()
                    // Every day is rewritten, not just the signed ones. A day gets true only if it
                    // belongs to the displayed month and its date is in the set, so a padding day
                    // from a neighbouring month stays false even when its date is listed, and an
                    // earlier sign not in the new set is cleared.
                    month.days.forEach { calendarDay ->
                        calendarDay.isSign().value =
                            calendarDay.isCurrentMonth && signDates.contains(calendarDay.date)
                    }
                    // Marked loaded only after the signs are written, then clearInvalidDate gets
                    // the same date set so it sees the final state.
                    month.isDataLoaded = true
                    viewModel.clearInvalidDate(month, signDates)
                } else {
                    // Here month is the constructor string: the empty flag is raised only when the
                    // failed month is the one the user has selected, so a background month's
                    // failure does not affect the screen.
                    if (month != viewModel.selectedMonth.value) {
                        return
                    }
                    viewModel.textbookEmpty.value = true
                }
            } else {
                // Both stay empty until the body is found to carry data; the catch block falls
                // back to "-1001" and the network error text only if they are still empty at that
                // point.
                var msg: String? = ""
                var serviceCode: String? = ""
                try {
                    // OkHttp's ResponseBody can be read only once, so the text is kept in result
                    // and reused later for the raw JSON parse.
                    val result = body.string()
                    val tag = callKey
                    val useYql = daysCount
                    val isCommon = isLoading
                    // Parsed into the untyped NetWorkResponse first, so that code, msg,
                    // serverDate, extra and data can be examined before data is converted to the
                    // calendar type.
                    val dataResponse = Gson().fromJson(result, NetWorkResponse::class.java)
                    // The server date is stored for every parsed reply, before any code branch can
                    // return.
                    ServerDateStore.setServerDate(dataResponse.serverDate)
                    Logger.error("-----", "---tag:::$tag---code::::${dataResponse.code}")
                    // For code "1001", re-login runs before the view model is updated, and only
                    // when daysCount was true.
                    if (dataResponse.code == "1001") {
                        if (useYql) {
                            Interfaces.getUserProvider().reLogin()
                        }
                        var  netResponse =
                            NetWorkResponse<ErrNoteBookCalendarResData>(
                                code = dataResponse.code, msg = dataResponse.msg ?: "", data = null,
                                status = NetWorkStatus.Failure, serverDate = dataResponse.serverDate
                            )
                        viewModel.requestedMonths.remove(monthStr)

                        // Same stale-reply guard as in the other branches; the re-login above has
                        // already run even when this returns.
                        if (requestVersion != viewModel.dataVersion || textbookId != viewModel.textbookId) {
                            return
                        }
                        if (netResponse.isSuccess && netResponse.data != null) {
                            val month = viewModel.months.find { it.monthStr == month } ?: return
                            val signDates = netResponse.data?.getMistakeDateList()?.toSet() ?: emptySet()

                            month.days.forEach { calendarDay ->
                                calendarDay.isSign().value =
                                    calendarDay.isCurrentMonth && signDates.contains(calendarDay.date)
                            }
                            month.isDataLoaded = true
                            viewModel.clearInvalidDate(month,signDates)
                        } else {
                            if (month != viewModel.selectedMonth.value) {
                                return
                            }
                            viewModel.textbookEmpty.value = true
                            return
                        }
                        return
                    } else if ((dataResponse.code == "103" || dataResponse.code == "105") && tag != "api/app/v1/user/signIn") {
                        var netResponse =
                            NetWorkResponse<ErrNoteBookCalendarResData>(
                                code = dataResponse.code, msg = dataResponse.msg ?: "", data = null,
                                status = NetWorkStatus.Failure, serverDate = dataResponse.serverDate
                            )
                        viewModel.requestedMonths.remove(monthStr)
                        // Unlike the other branches, this wraps the update in a positive check
                        // instead of returning, so the re-login below still runs for a stale
                        // reply.
                        if (requestVersion == viewModel.dataVersion && textbookId == viewModel.textbookId) {
                            if (netResponse.isSuccess && netResponse.data != null) {
                                val month = viewModel.months.find { it.monthStr == month }
                                if(month != null) {
                                    val signDates = netResponse.data?.getMistakeDateList()?.toSet() ?: emptySet()
                                    month.days.forEach { calendarDay ->
                                        calendarDay.isSign().value =
                                            calendarDay.isCurrentMonth && signDates.contains(calendarDay.date)
                                    }
                                    month.isDataLoaded = true
                                    viewModel.clearInvalidDate(month,signDates)
                                }
                            } else {
                                // Raises the empty flag only for the selected month, matching the
                                // early-return form used elsewhere.
                                if (month == viewModel.selectedMonth.value) {
                                    viewModel.textbookEmpty.value = true
                                }
                            }
                        }
                        //重新登录
                        if (useYql) {
                            Interfaces.getUserProvider().reLogin()
                        }
                        return
                    } else if (dataResponse.code == "2007") {

                        // The forced-update hook runs first, whether or not this reply is stale.
                        Interfaces.getUserProvider().handleForceUpdate()


                        var netResponse =
                            NetWorkResponse<ErrNoteBookCalendarResData>(
                                code = "2007", msg = dataResponse.msg ?: "", data = null,
                                status = NetWorkStatus.Failure, serverDate = dataResponse.serverDate
                            )
                        viewModel.requestedMonths.remove(monthStr)
                        if (requestVersion != viewModel.dataVersion || textbookId != viewModel.textbookId) {
                            return
                        }
                        if (netResponse.isSuccess && netResponse.data != null) {
                            val month = viewModel.months.find { it.monthStr == month } ?: return
                            val signDates = netResponse.data?.getMistakeDateList()?.toSet() ?: emptySet()

                            month.days.forEach { calendarDay ->
                                calendarDay.isSign().value =
                                    calendarDay.isCurrentMonth && signDates.contains(calendarDay.date)
                            }
                            month.isDataLoaded = true
                            viewModel.clearInvalidDate(month,signDates)
                        } else {
                            if (month != viewModel.selectedMonth.value) {
                                return
                            }
                            viewModel.textbookEmpty.value = true
                        }
                        return
                    } else {
                        // For any other code, a badge payload replaces the whole medal list and
                        // notifies listeners. An empty or null list leaves the medals untouched,
                        // and processing then continues to the data handling below.
                        val extra = dataResponse.extra
                        if (extra != null && extra.type == "badge") {
                            val data = extra.data
                            if (!data.isNullOrEmpty()) {
                                Interfaces.getUserProvider().getMedalList().clear()
                                Interfaces.getUserProvider()
                                    .getMedalList().addAll(extra.data!!)
                                Interfaces.getUserProvider().notifyMedalsChanged()
                            }
                        }
                    }


                    // Only when data is present are the server msg and code saved for the catch
                    // block. If the conversion below throws, the failure response keeps the
                    // server's values instead of the defaults.
                    if (dataResponse.data != null) {
                        msg = dataResponse.msg
                        serviceCode = dataResponse.code
                        // The already-parsed data is serialized back to JSON and read again
                        // through a TypeToken, which turns the untyped data into
                        // ErrNoteBookCalendarResData.
                        val itemType: Type = object : TypeToken<ErrNoteBookCalendarResData>() {}.type
                        val data: ErrNoteBookCalendarResData = Gson().fromJson<ErrNoteBookCalendarResData>(
                            Gson().toJson(dataResponse.data), itemType
                        )!!
                        // When isLoading was true, the raw data element is also kept as text.
                        // Objects and arrays are re-serialized; a primitive uses its own string,
                        // so "abc" becomes abc without quotes; JSON null becomes "".
                        if (isCommon) {
                            val jsonData: JsonObject = JsonParser.parseString(result).asJsonObject
                            var resultString = ""
                            val dataElement = jsonData.get("data")
                            when {
                                dataElement.isJsonObject -> {
                                    val jsonObject = dataElement.asJsonObject
                                    resultString = Gson().toJson(jsonObject)
                                }

                                dataElement.isJsonArray -> {
                                    val jsonArray = dataElement.asJsonArray
                                    resultString = Gson().toJson(jsonArray)
                                }

                                dataElement.isJsonPrimitive -> {
                                    resultString = dataElement.asString  // 字符串
                                }

                                dataElement.isJsonNull -> {
                                    resultString = ""
                                }
                                else -> {
                                    resultString = ""
                                }
                            }
                            // Success status with the converted data and the raw text, passed to
                            // the same isSuccess/data check used by every other branch.
                            val netResponse = NetWorkResponse<ErrNoteBookCalendarResData>(
                                code = dataResponse.code ?: "-1000",
                                msg = dataResponse.msg ?: "",
                                data = data,
                                stringData = resultString,
                                status = NetWorkStatus.Success, serverDate = dataResponse.serverDate
                            )

                            viewModel.requestedMonths.remove(monthStr)
                            if (requestVersion != viewModel.dataVersion || textbookId != viewModel.textbookId) {
                                return
                            }

                            if (netResponse.isSuccess && netResponse.data != null) {
                                val month = viewModel.months.find { it.monthStr == month } ?: return
                                val signDates = netResponse.data?.getMistakeDateList()?.toSet() ?: emptySet()
                                month.days.forEach { calendarDay ->
                                    calendarDay.isSign().value =
                                        calendarDay.isCurrentMonth && signDates.contains(calendarDay.date)
                                }
                                month.isDataLoaded = true
                                viewModel.clearInvalidDate(month,signDates)
                            } else {
                                if (month != viewModel.selectedMonth.value) {
                                    return
                                }
                                viewModel.textbookEmpty.value = true
                                return
                            }
                        } else {
                            // Same as the branch above but without stringData.
                            val netResponse =
                                NetWorkResponse<ErrNoteBookCalendarResData>(
                                    code = dataResponse.code ?: "-1000", msg = dataResponse.msg ?: "",
                                    data = data,
                                    status = NetWorkStatus.Success, serverDate = dataResponse.serverDate
                                )
                            viewModel.requestedMonths.remove(monthStr)
                            if (requestVersion != viewModel.dataVersion || textbookId != viewModel.textbookId) {
                                return
                            }
                            if (netResponse.isSuccess && netResponse.data != null) {
                                val month = viewModel.months.find { it.monthStr == month } ?: return
                                val signDates = netResponse.data?.getMistakeDateList()?.toSet() ?: emptySet()
                                month.days.forEach { calendarDay ->
                                    calendarDay.isSign().value =
                                        calendarDay.isCurrentMonth && signDates.contains(calendarDay.date)
                                }
                                month.isDataLoaded = true
                                viewModel.clearInvalidDate(month,signDates)
                            } else {
                                if (month != viewModel.selectedMonth.value) {
                                    return
                                }
                                viewModel.textbookEmpty.value = true
                                return
                            }
                        }
                        // Returning here means the code below runs only when the parsed reply has
                        // no data.
                        return
                    }
                    // A reply without data is built with Success status and null data and passed
                    // through the same check.
                    val netResponse =
                        NetWorkResponse<ErrNoteBookCalendarResData>(
                            code = dataResponse.code ?: "-1000", msg = dataResponse.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Success, serverDate = dataResponse.serverDate
                        )
                    viewModel.requestedMonths.remove(monthStr)
                    if (requestVersion != viewModel.dataVersion || textbookId != viewModel.textbookId) {
                        return
                    }
                    if (netResponse.isSuccess && netResponse.data != null) {
                        val month = viewModel.months.find { it.monthStr == month } ?: return
                        val signDates = netResponse.data?.getMistakeDateList()?.toSet() ?: emptySet()
                        month.days.forEach { calendarDay ->
                            calendarDay.isSign().value =
                                calendarDay.isCurrentMonth && signDates.contains(calendarDay.date)
                        }
                        month.isDataLoaded = true
                        viewModel.clearInvalidDate(month,signDates)
                    } else {
                        if (month != viewModel.selectedMonth.value) {
                            return
                        }
                        viewModel.textbookEmpty.value = true
                    }
                } catch (e: java.lang.Exception) {
                    // Any exception thrown inside the try block ends here, whether from reading
                    // the body, parsing, converting data or updating the view model.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    if (serviceCode.isNullOrEmpty()) {
                        serviceCode = "-1001"
                    }
                    if (msg.isNullOrEmpty()) {
                        msg = getString2(R.string.network_error)
                    }
                    // The code is serviceCode or "-1001" and the message is the server msg or the
                    // network error text. For example, malformed JSON fails at the first fromJson,
                    // so both defaults apply.
                    val netResponse = NetWorkResponse<ErrNoteBookCalendarResData>(
                        code = serviceCode, msg = msg,
                        status = NetWorkStatus.Failure
                    )
                    // requestedMonths is cleared again here, since the exception may have been
                    // thrown before any branch reached its own removal.
                    viewModel.requestedMonths.remove(monthStr)
                    if (requestVersion != viewModel.dataVersion || textbookId != viewModel.textbookId) {
                        return
                    }
                    if (netResponse.isSuccess && netResponse.data != null) {
                        val month = viewModel.months.find { it.monthStr == month } ?: return
                        val signDates = netResponse.data?.getMistakeDateList()?.toSet() ?: emptySet()
                        month.days.forEach { calendarDay ->
                            calendarDay.isSign().value =
                                calendarDay.isCurrentMonth && signDates.contains(calendarDay.date)
                        }
                        month.isDataLoaded = true
                        viewModel.clearInvalidDate(month,signDates)
                    } else {
                        if (month != viewModel.selectedMonth.value) {
                            return
                        }
                        viewModel.textbookEmpty.value = true
                        return
                    }
                }
            }
        } else {
            // For an unsuccessful HTTP response, the code is the HTTP status as text, for example
            // "500", and the message is the HTTP reason phrase.
            val netResponse =
                NetWorkResponse<ErrNoteBookCalendarResData>(
                    code = response.code().toString(), msg = response.message() ?: "",
                    status = NetWorkStatus.Failure
                )
            // This follows the same removal, staleness check and empty-flag rule as the parsed
            // branches.
            viewModel.requestedMonths.remove(monthStr)
            if (requestVersion != viewModel.dataVersion || textbookId != viewModel.textbookId) {
                return
            }
            if (netResponse.isSuccess && netResponse.data != null) {
                val month = viewModel.months.find { it.monthStr == month } ?: return
                val signDates = netResponse.data?.getMistakeDateList()?.toSet() ?: emptySet()
                month.days.forEach { calendarDay ->
                    calendarDay.isSign().value =
                        calendarDay.isCurrentMonth && signDates.contains(calendarDay.date)
                }
                month.isDataLoaded = true
                viewModel.clearInvalidDate(month,signDates)
            } else {
                if (month != viewModel.selectedMonth.value) {
                    return
                }
                viewModel.textbookEmpty.value = true
            }
        }
    }
    /**
     * Called when no HTTP response arrived at all; the cleanup is the same as in onResponse.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.activeCalls?.remove(callKey)
        // This always uses the generic "-1000" code and the network error text, because there is
        // no server reply to take a code or message from.
        var netResponse =
            NetWorkResponse<ErrNoteBookCalendarResData>(
                code = "-1000", msg = getString2(R.string.network_error), status = NetWorkStatus.Failure
            )
        // Removal comes before the staleness check here too, so a failed month can be requested
        // again later.
        viewModel.requestedMonths.remove(monthStr)
        if (requestVersion != viewModel.dataVersion || textbookId != viewModel.textbookId) {
            return
        }
        if (netResponse.isSuccess && netResponse.data != null) {
            val month = viewModel.months.find { it.monthStr == month } ?: return
            val signDates = netResponse.data?.getMistakeDateList()?.toSet() ?: emptySet()
            month.days.forEach { calendarDay ->
                calendarDay.isSign().value =
                    calendarDay.isCurrentMonth && signDates.contains(calendarDay.date)
            }
            month.isDataLoaded = true
            viewModel.clearInvalidDate(month, signDates)

        } else {
            // Only the selected month raises the empty flag; failures for other months leave the
            // view model unchanged apart from the request bookkeeping above.
            if (month != viewModel.selectedMonth.value) {
                return
            }
            viewModel.textbookEmpty.value = true
        }
    }
}
