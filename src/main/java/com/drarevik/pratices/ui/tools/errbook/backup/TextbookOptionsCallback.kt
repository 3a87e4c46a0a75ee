/*
 * Turns the result of a Retrofit call for textbook unit options into drop-down entries on
 * ErrNoteBookViewModelBak, then resumes a suspended coroutine with whether the list was filled.
 * Both callbacks first remove the request's entry from RetrofitUtil.callMap. Every path then
 * builds a NetWorkResponse and runs the same step: if the response reports success with data, the
 * items are deduplicated into DropDownItem rows after a fixed first row, copied into the view
 * model, and the continuation resumes with true; otherwise it resumes with false. Successful HTTP
 * bodies are parsed with Gson and the server date is stored. Certain server codes also trigger a
 * logout or an account-restriction callback.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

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
 * requestKey names the callMap entry to remove and is compared with the sign-in path. clearSession
 * decides whether codes 1001, 103 and 105 also log the user out. parseRawData chooses whether the
 * raw "data" node is kept as a string. viewModel receives the options, and continuation receives
 * true or false.
 */
class TextbookOptionsCallback(
    val requestKey: String,
    val clearSession: Boolean,
    val parseRawData: Boolean,
    val viewModel: ErrNoteBookViewModelBak,
    val continuation: CancellableContinuation<Boolean>
) : Callback<ResponseBody> {

    /**
     * No HTTP response arrived, so no body is read: a Failure response with code "-1000" and the
     * R.string.a message goes through the shared fill-or-resume step.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // The entry is removed before anything else, so it is gone whichever branch follows.
        RetrofitUtil.callMap?.remove(requestKey)
        val errorResponse = NetWorkResponse<List<UnitOptionsResData>>(
            code = "-1000",
            msg = getString(R.string.a),
            status = NetWorkStatus.Failure
        )
        // This step is repeated on every path. Only a response whose isSuccess is true and whose
        // data is non-null fills the options; any other response leaves the view model as it was
        // and resumes with false.
        if (errorResponse.isSuccess && errorResponse.data != null) {
            val list = mutableListOf<DropDownItem>()
            val dedupSet = mutableSetOf<String>()
            // Row 0 is always the fixed entry from Res.R.string.l0, so real textbooks start at
            // index 1.
            list.add(DropDownItem(0, getString(Res.R.string.l0)))

            var index = 1
            errorResponse.data!!.forEach { item ->
                val id = item.textbookId.orEmpty()
                // Items are keyed by textbookId, or by label when the id is null or blank
                // (orEmpty, then ifBlank). Example: ids "t1", "t1", null with label "G2", and ""
                // with label "G2" give the keys "t1", "t1", "G2", "G2".
                val dedupKey = id.ifBlank { item.label }
                // add returns false for a key already seen, so later duplicates are dropped and
                // index grows only for kept items; in the example above, the first and third items
                // are kept with indexes 1 and 2, leaving no gap.
                if (dedupSet.add(dedupKey)) {
                    list.add(DropDownItem(index, item.label, id))
                    index += 1
                }
            }
            // The options are replaced rather than appended, so entries from an earlier load do
            // not remain.
            viewModel.textbookOptions.clear()
            viewModel.textbookOptions.addAll(list)
            // Selection returns to row 0, which every filled list contains. hasLoaded and
            // isMathCategory are set to true each time a list is filled.
            viewModel.selectedUnitId.value = 0
            viewModel.hasLoaded = true
            viewModel.isMathCategory.value = true
            // The view model is updated before this resume, so the new options are in place when
            // the suspended caller continues.
            continuation.resume(true)
        } else {
            continuation.resume(false)
        }
    }

    /**
     * The response is handled in three stages: a non-2xx status, a missing body, and a body that
     * is parsed and dispatched on the server's own code field. All parsing runs inside a try whose
     * catch falls back to a Failure response.
     */
    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>
    ) {
        RetrofitUtil.callMap?.remove(requestKey)
        // For a non-2xx status, the HTTP status number and message become the code and msg of a
        // Failure response, and the body is not read.
        if (!response.isSuccessful) {
            val errorResponse = NetWorkResponse<List<UnitOptionsResData>>(
                code = response.code().toString(),
                msg = response.message().orEmpty(),
                status = NetWorkStatus.Failure
            )
            if (errorResponse.isSuccess && errorResponse.data != null) {
                val list = mutableListOf<DropDownItem>()
                val dedupSet = mutableSetOf<String>()
                list.add(DropDownItem(0, getString(Res.R.string.l0)))

                var index = 1
                errorResponse.data!!.forEach { item ->
                    val id = item.textbookId.orEmpty()
                    val dedupKey = id.ifBlank { item.label }
                    if (dedupSet.add(dedupKey)) {
                        list.add(DropDownItem(index, item.label, id))
                        index += 1
                    }
                }
                viewModel.textbookOptions.clear()
                viewModel.textbookOptions.addAll(list)
                viewModel.selectedUnitId.value = 0
                viewModel.hasLoaded = true
                viewModel.isMathCategory.value = true
                continuation.resume(true)
            } else {
                continuation.resume(false)
            }
            return
        }
        // A 2xx response with a null body gets the same "-1000" code and R.string.a message as
        // onFailure.
        val body = response.body() ?: run {
            val errorResponse = NetWorkResponse<List<UnitOptionsResData>>(
                code = "-1000",
                msg = getString(R.string.a),
                status = NetWorkStatus.Failure
            )
            if (errorResponse.isSuccess && errorResponse.data != null) {
                val list = mutableListOf<DropDownItem>()
                val dedupSet = mutableSetOf<String>()
                list.add(DropDownItem(0, getString(Res.R.string.l0)))

                var index = 1
                errorResponse.data!!.forEach { item ->
                    val id = item.textbookId.orEmpty()
                    val dedupKey = id.ifBlank { item.label }
                    if (dedupSet.add(dedupKey)) {
                        list.add(DropDownItem(index, item.label, id))
                        index += 1
                    }
                }
                viewModel.textbookOptions.clear()
                viewModel.textbookOptions.addAll(list)
                viewModel.selectedUnitId.value = 0
                viewModel.hasLoaded = true
                viewModel.isMathCategory.value = true
                continuation.resume(true)
            } else {
                continuation.resume(false)
            }
            return
        }
        // These stay empty until the server code is outside the special cases and data is
        // non-null. An exception after they are set, such as while converting the items, reports
        // the server's own code and msg.
        var serviceMsg = ""
        var serviceCode = ""
        try {
            // string() consumes the body stream, so bodyString is the only copy; it is read again
            // below for the raw "data" node.
            val bodyString = body.string()
            val tag = requestKey
            val clearTag = clearSession
            val includeRawData = parseRawData
            val gson = Gson()
            // Parsing with the raw NetWorkResponse class gives Gson no type argument for data, so
            // data comes back as generic Gson collections rather than UnitOptionsResData items.
            val serverResponse = gson.fromJson(bodyString, NetWorkResponse::class.java)
            // The server date is stored for every body that parses, before any code check,
            // including bodies carrying error codes.
            ServerDateStore.setServerDate(serverResponse.serverDate)
            Logger.error("-----", "---tag:::$tag---code::::${serverResponse.code}")
            // For code 1001, logout runs before the continuation resumes, and only when
            // clearSession is true.
            if (serverResponse.code == "1001") {
                if (clearTag) {
                    Interfaces.userProvider.logout()
                }
                // The server's code, msg and date are carried over, but data is always null here.
                val errorResponse = NetWorkResponse<List<UnitOptionsResData>>(
                    code = serverResponse.code,
                    msg = serverResponse.msg ?: "",
                    data = null,
                    status = NetWorkStatus.Failure,
                    serverDate = serverResponse.serverDate
                )
                if (errorResponse.isSuccess && errorResponse.data != null) {
                    val list = mutableListOf<DropDownItem>()
                    val dedupSet = mutableSetOf<String>()
                    list.add(DropDownItem(0, getString(Res.R.string.l0)))

                    var index = 1
                    errorResponse.data!!.forEach { item ->
                        val id = item.textbookId.orEmpty()
                        val dedupKey = id.ifBlank { item.label }
                        if (dedupSet.add(dedupKey)) {
                            list.add(DropDownItem(index, item.label, id))
                            index += 1
                        }
                    }
                    viewModel.textbookOptions.clear()
                    viewModel.textbookOptions.addAll(list)
                    viewModel.selectedUnitId.value = 0
                    viewModel.hasLoaded = true
                    viewModel.isMathCategory.value = true
                    continuation.resume(true)
                } else {
                    continuation.resume(false)
                }
            } else if ((serverResponse.code == "103" || serverResponse.code == "105") && tag != "api/app/v1/user/signIn") {
                val errorResponse = NetWorkResponse<List<UnitOptionsResData>>(
                    code = serverResponse.code,
                    msg = serverResponse.msg ?: "",
                    data = null,
                    status = NetWorkStatus.Failure,
                    serverDate = serverResponse.serverDate
                )
                if (errorResponse.isSuccess && errorResponse.data != null) {
                    val list = mutableListOf<DropDownItem>()
                    val dedupSet = mutableSetOf<String>()
                    list.add(DropDownItem(0, getString(Res.R.string.l0)))

                    var index = 1
                    errorResponse.data!!.forEach { item ->
                        val id = item.textbookId.orEmpty()
                        val dedupKey = id.ifBlank { item.label }
                        if (dedupSet.add(dedupKey)) {
                            list.add(DropDownItem(index, item.label, id))
                            index += 1
                        }
                    }
                    viewModel.textbookOptions.clear()
                    viewModel.textbookOptions.addAll(list)
                    viewModel.selectedUnitId.value = 0
                    viewModel.hasLoaded = true
                    viewModel.isMathCategory.value = true
                    continuation.resume(true)
                } else {
                    continuation.resume(false)
                }
                if (clearTag) {
                    Interfaces.userProvider.logout()
                }
            } else if (serverResponse.code == "2007") {
                // onAccountRestricted runs whatever clearSession holds, before the continuation
                // resumes.
                Interfaces.userProvider.onAccountRestricted()
                val errorResponse = NetWorkResponse<List<UnitOptionsResData>>(
                    code = "2007",
                    msg = serverResponse.msg ?: "",
                    data = null,
                    status = NetWorkStatus.Failure,
                    serverDate = serverResponse.serverDate
                )
                if (errorResponse.isSuccess && errorResponse.data != null) {
                    val list = mutableListOf<DropDownItem>()
                    val dedupSet = mutableSetOf<String>()
                    list.add(DropDownItem(0, getString(Res.R.string.l0)))

                    var index = 1
                    errorResponse.data!!.forEach { item ->
                        val id = item.textbookId.orEmpty()
                        val dedupKey = id.ifBlank { item.label }
                        if (dedupSet.add(dedupKey)) {
                            list.add(DropDownItem(index, item.label, id))
                            index += 1
                        }
                    }
                    viewModel.textbookOptions.clear()
                    viewModel.textbookOptions.addAll(list)
                    viewModel.selectedUnitId.value = 0
                    viewModel.hasLoaded = true
                    viewModel.isMathCategory.value = true
                    continuation.resume(true)
                } else {
                    continuation.resume(false)
                }
            } else {
                // This runs only in the general branch. A "badge" extra with a non-empty data
                // collection replaces userProvider.medalList with that collection, and
                // notifyMedalsChanged follows. A null or empty collection leaves the medal list
                // unchanged.
                if (serverResponse.extra != null && serverResponse.extra!!.type == "badge") {
                    val medals: Collection<MedalBean>? = serverResponse.extra!!.data
                    if (medals != null && medals.isNotEmpty()) {
                        Interfaces.userProvider.medalList.clear()
                        Interfaces.userProvider.medalList.addAll(serverResponse.extra!!.data!!)
                        Interfaces.userProvider.notifyMedalsChanged()
                    }
                }
                // A missing data field ends here with status Success but null data, which the
                // shared step does not treat as filled.
                if (serverResponse.data == null) {
                    val errorResponse = NetWorkResponse<List<UnitOptionsResData>>(
                        code = serverResponse.code ?: "-1000",
                        msg = serverResponse.msg ?: "",
                        data = null,
                        status = NetWorkStatus.Success,
                        serverDate = serverResponse.serverDate
                    )
                    if (errorResponse.isSuccess && errorResponse.data != null) {
                        val list = mutableListOf<DropDownItem>()
                        val dedupSet = mutableSetOf<String>()
                        list.add(DropDownItem(0, getString(Res.R.string.l0)))

                        var index = 1
                        errorResponse.data!!.forEach { item ->
                            val id = item.textbookId.orEmpty()
                            val dedupKey = id.ifBlank { item.label }
                            if (dedupSet.add(dedupKey)) {
                                list.add(DropDownItem(index, item.label, id))
                                index += 1
                            }
                        }
                        viewModel.textbookOptions.clear()
                        viewModel.textbookOptions.addAll(list)
                        viewModel.selectedUnitId.value = 0
                        viewModel.hasLoaded = true
                        viewModel.isMathCategory.value = true
                        continuation.resume(true)
                    } else {
                        continuation.resume(false)
                    }
                    return
                }
                serviceMsg = serverResponse.msg.orEmpty()
                serviceCode = serverResponse.code.orEmpty()
                // The TypeToken keeps the List<UnitOptionsResData> argument at runtime.
                // Round-tripping data through toJson and fromJson turns the generic collections
                // into typed items. If that conversion throws, the catch runs with serviceCode and
                // serviceMsg already set.
                val dataType = object : TypeToken<List<UnitOptionsResData>>() {}.type
                val parsedData: List<UnitOptionsResData> =
                    gson.fromJson<List<UnitOptionsResData>>(gson.toJson(serverResponse.data), dataType)!!
                if (includeRawData) {
                    // Keep the "data" node as a JSON string next to the parsed value
                    val dataEntry = JsonParser.parseString(bodyString).asJsonObject.get("data")
                    // Object and array nodes are serialized back to JSON text, a primitive is
                    // taken as its string form, and JSON null becomes "". Example: "data":[{...}]
                    // yields that array's JSON text, and "data":"abc" yields abc.
                    val rawData: String = if (dataEntry.isJsonObject) {
                        Gson().toJson(dataEntry.asJsonObject)
                    } else if (dataEntry.isJsonArray) {
                        Gson().toJson(dataEntry.asJsonArray)
                    } else if (dataEntry.isJsonPrimitive) {
                        dataEntry.asString
                    } else if (dataEntry.isJsonNull) {
                        ""
                    } else {
                        ""
                    }
                    // rawData travels only inside builtResult, and the fill step reads data alone,
                    // so this branch and the one without rawData give the same options for the
                    // same items.
                    val builtResult = NetWorkResponse<List<UnitOptionsResData>>(
                        code = serverResponse.code ?: "-1000",
                        msg = serverResponse.msg ?: "",
                        data = parsedData,
                        rawData = rawData,
                        status = NetWorkStatus.Success,
                        serverDate = serverResponse.serverDate
                    )
                    if (builtResult.isSuccess && builtResult.data != null) {
                        val list = mutableListOf<DropDownItem>()
                        val dedupSet = mutableSetOf<String>()
                        list.add(DropDownItem(0, getString(Res.R.string.l0)))

                        var index = 1
                        builtResult.data!!.forEach { item ->
                            val id = item.textbookId.orEmpty()
                            val dedupKey = id.ifBlank { item.label }
                            if (dedupSet.add(dedupKey)) {
                                list.add(DropDownItem(index, item.label, id))
                                index += 1
                            }
                        }
                        viewModel.textbookOptions.clear()
                        viewModel.textbookOptions.addAll(list)
                        viewModel.selectedUnitId.value = 0
                        viewModel.hasLoaded = true
                        viewModel.isMathCategory.value = true
                        continuation.resume(true)
                    } else {
                        continuation.resume(false)
                    }
                } else {
                    val errorResponse = NetWorkResponse<List<UnitOptionsResData>>(
                        code = serverResponse.code ?: "-1000",
                        msg = serverResponse.msg ?: "",
                        data = parsedData,
                        status = NetWorkStatus.Success,
                        serverDate = serverResponse.serverDate
                    )
                    if (errorResponse.isSuccess && errorResponse.data != null) {
                        val list = mutableListOf<DropDownItem>()
                        val dedupSet = mutableSetOf<String>()
                        list.add(DropDownItem(0, getString(Res.R.string.l0)))

                        var index = 1
                        errorResponse.data!!.forEach { item ->
                            val id = item.textbookId.orEmpty()
                            val dedupKey = id.ifBlank { item.label }
                            if (dedupSet.add(dedupKey)) {
                                list.add(DropDownItem(index, item.label, id))
                                index += 1
                            }
                        }
                        viewModel.textbookOptions.clear()
                        viewModel.textbookOptions.addAll(list)
                        viewModel.selectedUnitId.value = 0
                        viewModel.hasLoaded = true
                        viewModel.isMathCategory.value = true
                        continuation.resume(true)
                    } else {
                        continuation.resume(false)
                    }
                }
            }
        } catch (exception: Exception) {
            // Any exception from reading, parsing or converting the body lands here. An empty
            // serviceCode or serviceMsg, meaning none was recorded or the server sent none, falls
            // back to "-1001" and the R.string.a message.
            Logger.error("RetrofitUtil", exception.message ?: "")
            val errorResponse = NetWorkResponse<List<UnitOptionsResData>>(
                code = serviceCode.ifEmpty { "-1001" },
                msg = serviceMsg.ifEmpty { getString(R.string.a) },
                status = NetWorkStatus.Failure
            )
            if (errorResponse.isSuccess && errorResponse.data != null) {
                val list = mutableListOf<DropDownItem>()
                val dedupSet = mutableSetOf<String>()
                list.add(DropDownItem(0, getString(Res.R.string.l0)))

                var index = 1
                errorResponse.data!!.forEach { item ->
                    val id = item.textbookId.orEmpty()
                    val dedupKey = id.ifBlank { item.label }
                    if (dedupSet.add(dedupKey)) {
                        list.add(DropDownItem(index, item.label, id))
                        index += 1
                    }
                }
                viewModel.textbookOptions.clear()
                viewModel.textbookOptions.addAll(list)
                viewModel.selectedUnitId.value = 0
                viewModel.hasLoaded = true
                viewModel.isMathCategory.value = true
                continuation.resume(true)
            } else {
                continuation.resume(false)
            }
        }
    }
}
