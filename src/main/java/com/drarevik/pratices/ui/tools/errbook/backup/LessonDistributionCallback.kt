/*
 * Handles the reply to a Retrofit call for lesson distributions and turns it into the error book
 * view model's lesson dropdown state. onResponse first drops the request path from RetrofitUtil's
 * call map and records the server date. It then branches on the envelope code: session codes 1001,
 * 103/105 and 2007 call into the user provider, a badge extra refreshes the medal list, and a
 * reply that carries data is converted to typed lesson entries. HTTP errors, empty bodies, parse
 * errors and onFailure build a failure response with no lessons. Each path rebuilds
 * lessonDistributions, unitOptions and selectedOptionId the same way, but only when the view
 * model's selected date still equals requestedDate.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import com.google.gson.Gson
import com.google.gson.JsonParser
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
 * Callback for the lesson distribution request. Every outcome rebuilds the view model's
 * lesson options, as long as the selected date is still the requested one.
 */
class LessonDistributionCallback(
    private val path: String,
    private val dismissLoading: Boolean,
    private val parseRawData: Boolean,
    private val viewModel: ErrNoteBookViewModelBak,
    private val requestedDate: String
):Callback<ResponseBody> {
    
    /**
     * A non-2xx status goes to the outer else, and a 2xx with no body gets code -1000. A 2xx with
     * a body is parsed, and the session codes (1001, 2007, and 103/105 outside sign-in) or a
     * missing data field return early with only the default option.
     */
    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>
    ) {
        // The call map entry is removed under the same path the callback was built with, before
        // any branch runs, so every outcome of onResponse removes it.
        val url = path
        
        if (RetrofitUtil.getCallMap() != null)
            RetrofitUtil.getCallMap()?.remove(url)

        if (response.isSuccessful) {
            val body = response.body()
            if (body != null) {
                // msg and code start empty and are filled only after the session and empty-data
                // branches pass. An exception before that point therefore falls back to code -1001
                // and the generic network message in the catch block.
                var msg: String? = ""
                var code: String? = ""
                try {
                    // First try to get the successful response
                    val strBody = body.string()
                    // The body is parsed into the untyped envelope first, so the code, message,
                    // server date and extra can be checked before the data is converted.
                    // body.string() consumes the body, so strBody is the only copy of its text.
                    val gson = Gson()
                    var t: NetWorkResponse<*> = gson.fromJson(
                        strBody, NetWorkResponse::class.java
                    )
                    // The server date is stored before any branch, so even session-error replies
                    // update it.
                    ServerDateStore.setServerDate(t.serverDate)
                    Logger.error("-----", "---tag:::" + path + "---code::::" + t.code)

                    // rawBody keeps the original text because Gson has already turned t.data into
                    // generic maps and lists. The raw data branch re-reads the data field from
                    // this string.
                    val rawBody = strBody

                    if (t.code == "1001") {
                        // For 1001, logout runs before the date check below, so it happens even
                        // when the reply is stale.
                        if (dismissLoading) {
                            Interfaces.getUserProvider().logout()
                        }
                        // The replacement response carries data = null, so the loop below adds no
                        // lessons and the dropdown ends with only option 0.
                        t = NetWorkResponse<List<ErrNoteBookLessonDistribution>>(
                            code = t.code,
                            msg = t.msg ?: "",
                            data = null,
                            serverDate = t.serverDate,
                            status = NetWorkStatus.Failure
                        )
                        // update the new datas fo viebmodel
                        if(viewModel.selectedDate.value != requestedDate) return
                        // Initialize lesson options from distribution data
                        viewModel.lessonDistributions.clear()
                        // This runs only after the selectedDate check above. A reply for a date
                        // the user has already left therefore does not replace the options shown
                        // for the new date.
                        viewModel.unitOptions.clear()
                        
                        // Always add the default option
                        viewModel.unitOptions.add(DropDownItem(0, getString2(Res.R.string.default_option)))

                        // Add lesson options from API data
                        (t.data ?: emptyList()).forEachIndexed { index, lesson ->
                            val optionNumber = index + 1
                            // Option ids are 1-based so that 0 stays the default. With two
                            // lessons, unitOptions holds ids 0, 1 and 2, and lessonDistributions
                            // holds keys 1 and 2, so id 0 maps to no lesson.
                            viewModel.lessonDistributions[optionNumber] = lesson
                            // The label falls back field by field: a null courseName with
                            // textbookName "Algebra" gives "Algebra", and all three null give an
                            // empty label.
                            val displayName = lesson.courseName ?: lesson.textbookName ?: lesson.textbookId ?: ""
                            viewModel.unitOptions.add(DropDownItem(optionNumber, displayName))
                        }

                        // Select the default option
                        viewModel.selectedOptionId.intValue = 0
                        // Returning here skips the badge handling, the data conversion and the
                        // shared selection step below.
                        return

                    } else if ((t.code == "103" || t.code == "105") && path != "api/app/v1/user/signIn") {
                        // 103 and 105 take this branch only when the path is not the sign-in path.
                        // On sign-in they fall through to the badge and data checks.
                        t = NetWorkResponse<List<ErrNoteBookLessonDistribution>>(
                            code = t.code,
                            msg = t.msg ?: "",
                            data = null,
                            serverDate = t.serverDate,
                            status = NetWorkStatus.Failure
                        )
                        // Handle API failure by still setting up the default option
                        // update the new datas fo viebmodel
                        if(viewModel.selectedDate.value == requestedDate) {
                            // Initialize lesson options from distribution data
                            viewModel.lessonDistributions.clear()
                            // Here the date check wraps the rebuild instead of returning, so the
                            // logout after it still runs for a stale reply.
                            viewModel.unitOptions.clear()

                            // Always add the default option
                            viewModel.unitOptions.add(DropDownItem(0, getString2(Res.R.string.default_option)))

                            // Add lesson options from API data
                            (t.data ?: emptyList()).forEachIndexed { index, lesson ->
                                val optionNumber = index + 1
                                viewModel.lessonDistributions[optionNumber] = lesson
                                val displayName = lesson.courseName ?: lesson.textbookName ?: lesson.textbookId ?: ""
                                viewModel.unitOptions.add(DropDownItem(optionNumber, displayName))
                            }

                            // Select the default option
                            viewModel.selectedOptionId.intValue = 0
                        }
                        // Unlike 1001, logout here runs after the option rebuild.
                        if (dismissLoading) {
                            Interfaces.getUserProvider().logout()
                        }
                        return

                    } else if (t.code == "2007") {
                        // 2007 is passed to the user provider before the date check, so it is
                        // handled even when the reply is stale.
                        Interfaces.getUserProvider().handleCode2007()

                        t = NetWorkResponse<List<ErrNoteBookLessonDistribution>>(
                            code = "2007",
                            msg = t.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Failure,
                            serverDate = t.serverDate
                        )
                        // update the new datas fo viebmodel
                        if(viewModel.selectedDate.value != requestedDate) return
                        // Initialize lesson options from distribution data
                        viewModel.lessonDistributions.clear()
                        viewModel.unitOptions.clear()
                        
                        // Always add the default option
                        viewModel.unitOptions.add(DropDownItem(0, getString2(Res.R.string.default_option)))

                        // Add lesson options from API data
                        (t.data ?: emptyList()).forEachIndexed { index, lesson ->
                            val optionNumber = index + 1
                            viewModel.lessonDistributions[optionNumber] = lesson
                            val displayName = lesson.courseName ?: lesson.textbookName ?: lesson.textbookId ?: ""
                            viewModel.unitOptions.add(DropDownItem(optionNumber, displayName))
                        }
                        
                        // Select the default option
                        viewModel.selectedOptionId.intValue = 0
                        return
                        
                    } else if(t.extra?.type == "badge"){
                        // The medal list is replaced only when the badge extra holds at least one
                        // entry; an empty or missing list keeps the current medals. This branch
                        // does not return, so the reply still goes through the data checks below.
                        if (t.extra?.data != null){
                            if (t.extra!!.data!!.isNotEmpty()) {
                                // The list is cleared and refilled in place, and onMedalsUpdated
                                // is called only after the refill is complete.
                                Interfaces.getUserProvider().getMedalList().clear()
                                Interfaces.getUserProvider().getMedalList().addAll(t.extra!!.data!!)
                                Interfaces.getUserProvider().onMedalsUpdated()
                            }
                        }

                    }
                    
                    // A reply without data counts as success with no lessons, so the dropdown
                    // again holds only the default option. The code falls back to -1000 when the
                    // server sent none.
                    if (t.data == null) {
                        t = NetWorkResponse<List<ErrNoteBookLessonDistribution>>(code = t.code ?: "-1000", msg = t.msg?:"", status = NetWorkStatus.Success, data = null, serverDate = t.serverDate)
                        // update the new datas fo viebmodel
                        if(viewModel.selectedDate.value != requestedDate) return
                        // Initialize lesson options from distribution data
                        viewModel.lessonDistributions.clear()
                        viewModel.unitOptions.clear()
                        
                        // Always add the default option
                        viewModel.unitOptions.add(DropDownItem(0, getString2(Res.R.string.default_option)))

                        // Add lesson options from API data
                        (t.data ?: emptyList()).forEachIndexed { index, lesson ->
                            val optionNumber = index + 1
                            viewModel.lessonDistributions[optionNumber] = lesson
                            val displayName = lesson.courseName ?: lesson.textbookName ?: lesson.textbookId ?: ""
                            viewModel.unitOptions.add(DropDownItem(optionNumber, displayName))
                        }
                        
                        // Select the default option
                        viewModel.selectedOptionId.intValue = 0
                        return
                    }
                    
                    // code and msg are captured here, so a conversion failure below reports the
                    // server's code and message instead of -1001.
                    msg = t.msg
                    code = t.code

                    // Parse the successful response data
                    val type = LessonDistributionListToken().type
                    // t.data came from an untyped parse, so it is serialized back to JSON and read
                    // again with the list token to get typed lesson entries. A data value that is
                    // not a list of lesson objects throws here and ends in the catch block.
                    val result = gson.fromJson<List<ErrNoteBookLessonDistribution>>(gson.toJson(t.data), type)!!

                    // Handle successful response with data
                    if (parseRawData) {
                        // Parse rawData
                        val rawJson = JsonParser.parseString(rawBody).asJsonObject
                        val dataField = rawJson.get("data")
                        // The raw data string is the field's own JSON for objects and arrays, the
                        // bare value for primitives and empty for JSON null. For example, data
                        // [{"courseName":"A"}] yields that array text.
                        val rawDataString: String = if (dataField.isJsonObject)
                            Gson().toJson(dataField.asJsonObject)
                        else if (dataField.isJsonArray)
                            Gson().toJson(dataField.asJsonArray)
                        else if (dataField.isJsonPrimitive)
                            // A primitive is read through asString, so a number such as 5 becomes
                            // "5" and a string loses its quotes.
                            dataField.asString
                        else if (dataField.isJsonNull){
                            ""
                        }
                        else{
                            ""
                        }
                        // Create successful response
                        t = NetWorkResponse<List<ErrNoteBookLessonDistribution>>(
                            code = t.code ?: "-1000",
                            msg = t.msg ?: "",
                            data = result,
                            rawData = rawDataString,
                            status = NetWorkStatus.Success,
                            serverDate = t.serverDate
                        )
                        // update the new datas fo viebmodel
                        if(viewModel.selectedDate.value != requestedDate) return
                        // Initialize lesson options from distribution data
                        viewModel.lessonDistributions.clear()
                        viewModel.unitOptions.clear()

                        // Always add the default option
                        viewModel.unitOptions.add(DropDownItem(0, getString2(Res.R.string.default_option)))

                        // Add lesson options from API data
                        (t.data ?: emptyList()).forEachIndexed { index, lesson ->
                            val optionNumber = index + 1
                            // Both data branches add the same converted result; they differ only
                            // in whether the response object also carries rawData.
                            viewModel.lessonDistributions[optionNumber] = lesson
                            val displayName = lesson.courseName ?: lesson.textbookName ?: lesson.textbookId ?: ""
                            viewModel.unitOptions.add(DropDownItem(optionNumber, displayName))
                        }

                    } else {
                        // Create successful response
                        t = NetWorkResponse<List<ErrNoteBookLessonDistribution>>(
                            code = t.code ?: "-1000",
                            msg = t.msg ?: "",
                            data = result,
                            status = NetWorkStatus.Success,
                            serverDate = t.serverDate
                        )
                        // update the new datas fo viebmodel
                        if(viewModel.selectedDate.value != requestedDate) return
                        // Initialize lesson options from distribution data
                        viewModel.lessonDistributions.clear()
                        viewModel.unitOptions.clear()

                        // Always add the default option
                        viewModel.unitOptions.add(DropDownItem(0, getString2(Res.R.string.default_option)))

                        // Add lesson options from API data
                        (t.data ?: emptyList()).forEachIndexed { index, lesson ->
                            val optionNumber = index + 1
                            viewModel.lessonDistributions[optionNumber] = lesson
                            val displayName = lesson.courseName ?: lesson.textbookName ?: lesson.textbookId ?: ""
                            viewModel.unitOptions.add(DropDownItem(optionNumber, displayName))
                        }
                    }
                    
                    // Select the default option
                    viewModel.selectedOptionId.intValue = 0
                    // The default selection is shared by both data branches. A stale reply has
                    // already returned above and leaves the current selection untouched.
                    return

                } catch (t: Exception) {
                    // Any exception from reading the body, parsing, conversion or the option
                    // rebuild lands here, so options may be rebuilt a second time.
                    Logger.error("RetrofitUtil", t.message ?: "")
                    
                    // On any parsing error, still use the custom error handling
                    val errorCode = if (code.isNullOrEmpty()) "-1001" else code
                    // For example, a body that is not valid JSON throws before code is set, so the
                    // error is -1001 with the network error text. A conversion failure later keeps
                    // the server's code and message unless they are empty.
                    val errorMsg = if (msg.isNullOrEmpty()) getString2(R.string.network_error) else msg
                    
                    // err is built without a data argument, so the loop below depends on the
                    // constructor's default. With no data, it leaves only the default option.
                    val err = NetWorkResponse<List<ErrNoteBookLessonDistribution>>(
                        code = errorCode,
                        msg = errorMsg,
                        status = NetWorkStatus.Failure
                    )
                    // update the new datas fo viebmodel
                    if(viewModel.selectedDate.value != requestedDate) return
                    // Initialize lesson options from distribution data
                    viewModel.lessonDistributions.clear()
                    viewModel.unitOptions.clear()
                    
                    // Always add the default option
                    viewModel.unitOptions.add(DropDownItem(0, getString2(Res.R.string.default_option)))

                    // Add lesson options from API data
                    (err.data ?: emptyList()).forEachIndexed { index, lesson ->
                        val optionNumber = index + 1
                        viewModel.lessonDistributions[optionNumber] = lesson
                        val displayName = lesson.courseName ?: lesson.textbookName ?: lesson.textbookId ?: ""
                        viewModel.unitOptions.add(DropDownItem(optionNumber, displayName))
                    }
                    
                    // Select the default option
                    viewModel.selectedOptionId.intValue = 0
                    
                }
            } else {
                // A 2xx reply with no body is reported as -1000 with the network error message and
                // leaves only the default option.
                val err = NetWorkResponse<List<ErrNoteBookLessonDistribution>>(
                    code = "-1000",
                    msg = getString2(R.string.network_error),
                    status = NetWorkStatus.Failure
                )
                // update the new datas fo viebmodel
                if(viewModel.selectedDate.value != requestedDate) return
                // Initialize lesson options from distribution data
                viewModel.lessonDistributions.clear()
                viewModel.unitOptions.clear()

                // Always add the default option
                viewModel.unitOptions.add(DropDownItem(0, getString2(Res.R.string.default_option)))

                // Add lesson options from API data
                (err.data ?: emptyList()).forEachIndexed { index, lesson ->
                    val optionNumber = index + 1
                    viewModel.lessonDistributions[optionNumber] = lesson
                    val displayName = lesson.courseName ?: lesson.textbookName ?: lesson.textbookId ?: ""
                    viewModel.unitOptions.add(DropDownItem(optionNumber, displayName))
                }

                // Select the default option
                viewModel.selectedOptionId.intValue = 0
            }
        } else {
            // For an HTTP error the envelope is never read: the status number becomes the code
            // (500 gives "500") and the reason phrase becomes the message.
            val errorCode = response.code().toString()
            val errorMsg = response.message() ?: ""

            val err = NetWorkResponse<List<ErrNoteBookLessonDistribution>>(
                code = errorCode,
                msg = errorMsg,
                status = NetWorkStatus.Failure
            )
            // update the new datas fo viebmodel
            if(viewModel.selectedDate.value != requestedDate) return
            // Initialize lesson options from distribution data
            viewModel.lessonDistributions.clear()
            viewModel.unitOptions.clear()
            
            // Always add the default option
            viewModel.unitOptions.add(DropDownItem(0, getString2(Res.R.string.default_option)))

            // Add lesson options from API data
            (err.data ?: emptyList()).forEachIndexed { index, lesson ->
                val optionNumber = index + 1
                viewModel.lessonDistributions[optionNumber] = lesson
                val displayName = lesson.courseName ?: lesson.textbookName ?: lesson.textbookId ?: ""
                viewModel.unitOptions.add(DropDownItem(optionNumber, displayName))
            }
            
            // Select the default option
            viewModel.selectedOptionId.intValue = 0
        }
    }

    /**
     * Retrofit calls this when no HTTP reply was obtained, such as on a transport error or
     * cancellation. Like onResponse, it removes the call map entry first.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        val url = path
        if (RetrofitUtil.getCallMap() != null)
            RetrofitUtil.getCallMap()?.remove(url)
        
        // The throwable is not inspected: every failure maps to -1000 and the generic network
        // message, and the dropdown is reset only if the date still matches.
        val err = NetWorkResponse<List<ErrNoteBookLessonDistribution>>(
            code = "-1000",
            msg = getString2(R.string.network_error),
            status = NetWorkStatus.Failure
        )
        // update the new datas fo viebmodel
        if(viewModel.selectedDate.value != requestedDate) return
        // Initialize lesson options from distribution data
        viewModel.lessonDistributions.clear()
        viewModel.unitOptions.clear()
        
        // Always add the default option
        viewModel.unitOptions.add(DropDownItem(0, getString2(Res.R.string.default_option)))

        // Add lesson options from API data
        (err.data ?: emptyList()).forEachIndexed { index, lesson ->
            val optionNumber = index + 1
            viewModel.lessonDistributions[optionNumber] = lesson
            val displayName = lesson.courseName ?: lesson.textbookName ?: lesson.textbookId ?: ""
            viewModel.unitOptions.add(DropDownItem(optionNumber, displayName))
        }
        // Select the default option
        viewModel.selectedOptionId.intValue = 0
    }
}
