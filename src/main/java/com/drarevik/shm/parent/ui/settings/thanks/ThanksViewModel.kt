/*
 * Loads three lists of people to thank from one POST endpoint and exposes them as
 * Compose-observable lists for the settings screen. `init` starts the request. The callback parses
 * the server's JSON envelope and reacts to session codes by asking the user provider to log in
 * again or to clear the login state. When the envelope carries a badge extra, it replaces the
 * stored medal list. When the envelope has data, it converts that data to ThanksResData and
 * appends its actors, experts and devs to the matching lists. Every other path builds a failure
 * NetWorkResponse and appends only if that result reports success, so the lists only ever grow.
 */
package com.drarevik.shm.parent.ui.settings.thanks

import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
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
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback

class ThanksViewModel : ViewModel() {

    /**
     * Snapshot-state lists, so a composable reading them recomposes as entries are appended;
     * getData only appends and nothing here clears them, so each further successful call adds the
     * same entries again.
     */
    val actors = mutableStateListOf<ThanksItem>()
    val experts = mutableStateListOf<ThanksItem>()
    val devs = mutableStateListOf<ThanksItem>()
    /**
     * The request starts as soon as the ViewModel is constructed, and the lists fill
     * asynchronously once the response arrives.
     */
    init {
        getData()
    }

    /**
     * 感谢名单
     */
    fun getData() {
        // Both flags are fixed locals: refreshUser lets session-error codes trigger reLogin, and
        // useRawData picks the branch that also keeps the raw text of the "data" field.
        val refreshUser = true
        val useRawData = false
        val path =  "api/app/v1/help/stafflist"
        // Posts an empty body and takes the reply as a raw ResponseBody, so the envelope is parsed
        // by hand in onResponse rather than by a Retrofit converter.
        val call: Call<ResponseBody> = RetrofitUtil.service().postBody(path, emptyMap<String, Any>())
        // Registers the in-flight call under its path; both callbacks remove that entry first, so
        // it exists only while the request is pending.
        RetrofitUtil.callCache().put(path, call)
        call.enqueue(object : Callback<ResponseBody> {
            // Transport-level failure, such as no connection or a timeout: the result gets code
            // "-1000" and the localized request_failed message.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                if (RetrofitUtil.callCache() != null) {
                    RetrofitUtil.callCache().remove(path)
                }
                val result: NetWorkResponse<ThanksResData> = NetWorkResponse(
                    code = "-1000",
                    msg = getString(R.string.request_failed),
                    status = NetWorkStatus.Failure
                )
                // The lists change here only if result.isSuccess reports success for this
                // Failure-status result built without data.
                if (result.isSuccess) {
                    result.data?.actors?.let { it1 -> actors.addAll(it1) }
                    result.data?.experts?.let { it1 -> experts.addAll(it1) }
                    result.data?.devs?.let { it1 -> devs.addAll(it1) }
                }
            }

            override fun onResponse(
                call: Call<ResponseBody>,
                response: retrofit2.Response<ResponseBody>
            ) {
                if (RetrofitUtil.callCache() != null) {
                    RetrofitUtil.callCache().remove(path)
                }
                var result: NetWorkResponse<ThanksResData>
                // isSuccessful covers HTTP 200-299; any other status goes to the final else
                // branch, which keeps the HTTP code.
                if (response.isSuccessful) {
                    val resp = response.body()
                    // These are filled only once the envelope has data, so the catch block can
                    // report the server's code and msg if converting that data throws; until then
                    // they stay empty and the catch falls back to "-1001".
                    var message = ""
                    var code = ""
                    if (resp == null) {
                        result = NetWorkResponse(
                            code = "-1000",
                            msg = getString(R.string.request_failed),
                            status = NetWorkStatus.Failure
                        )
                        if (result.isSuccess) {
                            result.data?.actors?.let { it1 -> actors.addAll(it1) }
                            result.data?.experts?.let { it1 -> experts.addAll(it1) }
                            result.data?.devs?.let { it1 -> devs.addAll(it1) }
                        }
                    } else {
                        try {
                            // An OkHttp ResponseBody can be read only once, so the text is kept in
                            // bodyString for both Gson parsing and the raw-data branch.
                            val bodyString = resp.string()
                            val tag = path
                            val gson = Gson()
                            // Parsing with the raw NetWorkResponse class leaves the generic data
                            // field as Gson's untyped structures (maps and lists), which is why it
                            // is converted again below.
                            val r = gson.fromJson(
                                bodyString,
                                NetWorkResponse::class.java
                            )
                            // The server date is stored from every parsed envelope, before any
                            // code check, so session-error responses update it too.
                            ServerDateStore.setServerDate(r.serverDate)
                            Logger.e("-----","---tag:::"+tag+"---code::::"+r.code)
                            // Code "1001" asks the user provider to log in again when refreshUser
                            // is set, then records a failure result with the server's code and
                            // msg.
                            if (r.code == "1001") {
                                if (refreshUser) {
                                    Interfaces.userProvider().reLogin()
                                }
                                result =
                                    NetWorkResponse(
                                        code = r.code,
                                        msg = r.msg ?: "",
                                        status = NetWorkStatus.Failure,
                                        serverDate = r.serverDate,
                                    )
                                if (result.isSuccess) {
                                    result.data?.actors?.let { it1 -> actors.addAll(it1) }
                                    result.data?.experts?.let { it1 -> experts.addAll(it1) }
                                    result.data?.devs?.let { it1 -> devs.addAll(it1) }
                                }
                            } else if ((r.code == "103" || r.code == "105")
                                && tag != "api/app/v1/user/signIn"
                            ) {
                                // Same handling as "1001" for codes "103" and "105", except that
                                // the failure result is built before reLogin. The signIn exclusion
                                // never matches here, because tag is always the stafflist path.
                                result =
                                    NetWorkResponse(
                                        code = r.code,
                                        msg = r.msg ?: "",
                                        status = NetWorkStatus.Failure,
                                        serverDate = r.serverDate,
                                    )
                                if (result.isSuccess) {
                                    result.data?.actors?.let { it1 ->
                                        actors.addAll(
                                            it1
                                        )
                                    }
                                    result.data?.experts?.let { it1 ->
                                        experts.addAll(
                                            it1
                                        )
                                    }
                                    result.data?.devs?.let { it1 -> devs.addAll(it1) }
                                }
                                if (refreshUser) {
                                    Interfaces.userProvider().reLogin()
                                }
                            } else if (r.code == "2007") {
                                // Code "2007" clears the stored login state without triggering
                                // reLogin, and the result keeps "2007" as its code.
                                Interfaces.userProvider().clearLoginState()
                                result =
                                    NetWorkResponse(
                                        code = "2007",
                                        msg = r.msg ?: "",
                                        status = NetWorkStatus.Failure,
                                        serverDate = r.serverDate,
                                    )
                                if (result.isSuccess) {
                                    result.data?.actors?.let { it1 ->
                                        actors.addAll(
                                            it1
                                        )
                                    }
                                    result.data?.experts?.let { it1 ->
                                        experts.addAll(
                                            it1
                                        )
                                    }
                                    result.data?.devs?.let { it1 -> devs.addAll(it1) }
                                }
                            } else {
                                //成就徽章更新
                                r.extra?.let { r_extra ->
                                    r_extra.type?.let { r_type ->
                                        if (r_type == "badge") {
                                            // An empty or missing list leaves the stored
                                            // medals as they are.
                                            val list = r.extra?.data
                                            if (!list.isNullOrEmpty()) {
                                                // Replaces the provider's medal list in place
                                                // (clear, then addAll) and notifies only after the
                                                // list is complete, so listeners never see it
                                                // half-filled.
                                                Interfaces.userProvider().medalList().clear()
                                                Interfaces.userProvider().medalList().addAll(r.extra?.data!!)
                                                Interfaces.userProvider().notifyMedalsChanged()
                                            }
                                        }
                                    }
                                }
                                // A null data field skips conversion and yields a success result
                                // without data; code and msg are captured first so a conversion
                                // failure can still report them.
                                if (r.data != null) {
                                    message = r.msg ?: ""
                                    code = r.code ?: ""
                                    // Round-trips the untyped data through JSON with a TypeToken
                                    // to get a typed ThanksResData; if fromJson returns null, the
                                    // !! throws and the catch block reports the already captured
                                    // code and msg.
                                    val type = object : TypeToken<ThanksResData>() {}.type
                                    val json = gson.toJson(r.data)
                                    val realData = gson.fromJson<ThanksResData>(json, type)!!
                                    // With useRawData fixed to false, only the else branch below
                                    // runs as written.
                                    if (useRawData) {
                                        val jsonObject = JsonParser.parseString(bodyString)
                                            .asJsonObject
                                        // Keeps the "data" field as text: objects and arrays are
                                        // re-serialized, a primitive gives its plain string (for
                                        // example abc, not "abc"), and JSON null leaves the empty
                                        // string.
                                        val dataElement = jsonObject.get("data")
                                        var dataString = ""
                                        if (dataElement.isJsonObject) {
                                            val dataObject = dataElement.asJsonObject
                                            dataString = Gson().toJson(dataObject)
                                        } else if (dataElement.isJsonArray) {
                                            val dataArray = dataElement.asJsonArray
                                            dataString = Gson().toJson(dataArray)
                                        } else if (dataElement.isJsonPrimitive) {
                                            dataString = dataElement.getAsString()
                                        } else if (dataElement.isJsonNull) {
                                        }
                                        // Same success result as the other branch, plus rawData
                                        // holding the text captured above.
                                        result =
                                            NetWorkResponse(
                                                code = r.code ?: "-1000",
                                                msg = r.msg ?: "",
                                                data = realData,
                                                status = NetWorkStatus.Success,
                                                serverDate = r.serverDate,
                                                rawData = dataString

                                            )
                                        if (result.isSuccess) {
                                            result.data?.actors?.let { it1 ->
                                                actors.addAll(
                                                    it1
                                                )
                                            }
                                            result.data?.experts?.let { it1 ->
                                                experts.addAll(
                                                    it1
                                                )
                                            }
                                            result.data?.devs?.let { it1 -> devs.addAll(it1) }
                                        }
                                    } else {
                                        // Success result carrying the converted data and no raw
                                        // text.
                                        result =
                                            NetWorkResponse(
                                                code = r.code ?: "-1000",
                                                msg = r.msg ?: "",
                                                data = realData,
                                                status = NetWorkStatus.Success,
                                                serverDate = r.serverDate,
                                                rawData = null
                                            )
                                        // Each list is appended independently, so a null actors,
                                        // experts or devs field is skipped while the others are
                                        // still added; entries keep server order after any already
                                        // present.
                                        if (result.isSuccess) {
                                            result.data?.actors?.let { it1 ->
                                                actors.addAll(
                                                    it1
                                                )
                                            }
                                            result.data?.experts?.let { it1 ->
                                                experts.addAll(
                                                    it1
                                                )
                                            }
                                            result.data?.devs?.let { it1 -> devs.addAll(it1) }
                                        }
                                    }
                                } else {
                                    // The envelope had no data, so this success result carries
                                    // nothing to append.
                                    result =
                                        NetWorkResponse(
                                            code = r.code ?: "-1000",
                                            msg = r.msg ?: "",
                                            status = NetWorkStatus.Success,
                                            serverDate = r.serverDate,
                                        )
                                    if (result.isSuccess) {
                                        result.data?.actors?.let { it1 -> actors.addAll(it1) }
                                        result.data?.experts?.let { it1 -> experts.addAll(it1) }
                                        result.data?.devs?.let { it1 -> devs.addAll(it1) }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Any exception from reading the body, parsing, the session or medal
                            // handling, or the typed conversion ends here; a null exception
                            // message is logged as an empty string.
                            Logger.e(
                                "RetrofitUtil",
                                if (e.message == null) "" else e.message!!
                            )
                            // Falls back field by field: if the failure came before code and
                            // message were set, the result is "-1001" with request_failed; if the
                            // typed conversion failed after an envelope such as code "0" with msg
                            // "ok", the result is "0" with "ok".
                            result =
                                NetWorkResponse(
                                    code = if (code.isEmpty()) "-1001" else code,
                                    msg = if (message.isEmpty()) getString(R.string.request_failed) else message,
                                    status = NetWorkStatus.Failure
                                )
                            if (result.isSuccess) {
                                result.data?.actors?.let { it1 ->
                                    actors.addAll(
                                        it1
                                    )
                                }
                                result.data?.experts?.let { it1 ->
                                    experts.addAll(
                                        it1
                                    )
                                }
                                result.data?.devs?.let { it1 -> devs.addAll(it1) }
                            }
                        }
                    }
                } else {
                    // Non-2xx HTTP reply: the result takes the status as text (for example 500
                    // becomes "500") and the HTTP reason phrase, or an empty string if that is
                    // null.
                    result =
                        NetWorkResponse(
                            code = response.code().toString(),
                            msg = response.message() ?: "",
                            status = NetWorkStatus.Failure
                        )
                    if (result.isSuccess) {
                        result.data?.actors?.let { it1 -> actors.addAll(it1) }
                        result.data?.experts?.let { it1 -> experts.addAll(it1) }
                        result.data?.devs?.let { it1 -> devs.addAll(it1) }
                    }
                }
            }
        })
    }

}
