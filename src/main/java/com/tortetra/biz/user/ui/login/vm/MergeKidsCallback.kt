/*
 * Turns the raw Retrofit body of a request into a NetWorkResponse<UserBean> and passes it to one
 * of two handlers: succeed stores the user, shows a toast, runs MergeKidsNavigateAction and sets a
 * push alias, while fail runs MergeKidsToastAction. Both callbacks first remove the request's path
 * from RetrofitUtil.callMap, and every route ends by setting viewModel.loading to false. Server
 * codes 1001, 103/105 and 2007 change state on Interfaces.userProvider before failing. Other codes
 * can replace the medal list from a "badge" extra before the user data is read. The state touched
 * here is the user provider, ServerDateStore and the view model's loading flag.
 */
package com.tortetra.biz.user.ui.login.vm

import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.drarevik.share.util.UMengUtils
import com.tortetra.biz.user.UserInfoImpl
import com.tortetra.biz.user.model.UserBean
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.tortetra.network.R as UserR

/**
 * The constructor options work as follows: path is both the callMap key and the value compared
 * with the sign-in path, resetState decides whether codes 1001/103/105 reset the user provider,
 * and parseExtra decides whether the raw "data" text is copied into rawData.
 */
class MergeKidsCallback(
    private val path: String,
    private val resetState: Boolean,
    private val parseExtra: Boolean,
    private val viewModel: LoginViewModel
) : Callback<ResponseBody> {

    /**
     * Sets needBind to false on a copy before storing, so the stored user never asks for binding
     * again. The navigation action is launched in viewModelScope, so it runs later, after the
     * toast and the alias call. A missing userId gives an empty alias.
     */
    private fun succeed(data: UserBean) {
        val userBean = data.copy(needBind = false)
        (Interfaces.userProvider as UserInfoImpl).storeUser(userBean, false)
        showShortAppText(getString2(UserR.string.T2))
        viewModel.viewModelScope.launch {
            MergeKidsNavigateAction(viewModel).run()
        }
        UMengUtils.instance.addAlias2(userBean.userId ?: "")
    }

    /**
     * The toast action is launched in viewModelScope, so it runs after this method has returned.
     */
    private fun fail(response: NetWorkResponse<UserBean>) {
        viewModel.viewModelScope.launch {
            MergeKidsToastAction(response).run()
        }
    }

    /**
     * A transport error, such as no connection or a timeout, is turned into a Failure response
     * with code "-1000" and the generic message string a.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.callMap?.remove(path)

        val response = NetWorkResponse<UserBean>(
            code = "-1000",
            msg = getString2(R.string.a),
            status = NetWorkStatus.Failure
        )
        // Goes through the same success check as every other branch, so every outcome reaches
        // either succeed or fail.
        if (response.isSuccess() && response.data != null) {
            succeed(response.data!!)
        } else {
            fail(response)
        }
        viewModel.loading.value = false
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.callMap?.remove(path)

        if (response.isSuccessful) {
            val json = response.body()
            // A successful HTTP status with no body is handled like a transport error, with code
            // "-1000".
            if (json == null) {
                val netWorkResponse = NetWorkResponse<UserBean>(
                    code = "-1000",
                    msg = getString2(R.string.a),
                    status = NetWorkStatus.Failure
                )
                if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                    succeed(netWorkResponse.data!!)
                } else {
                    fail(netWorkResponse)
                }
            } else {
                // These are set only after the data field is known to be non-null. If reading or
                // parsing fails before that, the catch block reports "-1001" and the generic
                // message.
                var code = ""
                var msg = ""
                try {
                    val content = json.string()
                    val tag = path
                    val gson = Gson()
                    // Parsing into the raw NetWorkResponse class leaves data as Gson's untyped
                    // maps and lists. It is converted to a UserBean further down.
                    val netWorkResponse = gson.fromJson(content, NetWorkResponse::class.java)
                    // Runs before the code checks, so the server date is updated from every body
                    // that parses, even for error codes.
                    ServerDateStore.instance.setServerDate(netWorkResponse.serverDate)

                    Logger.error("-----", "---tag:::${tag}---code::::${netWorkResponse.code}")

                    when {
                        // Code 1001 optionally resets the user provider before failing. Each
                        // special-code branch returns early so that the data handling below is
                        // skipped.
                        netWorkResponse.code == "1001" -> {
                            if (resetState) {
                                Interfaces.userProvider.resetState()
                            }
                            val result = NetWorkResponse<UserBean>(
                                code = netWorkResponse.code,
                                msg = netWorkResponse.msg ?: "",
                                status = NetWorkStatus.Failure,
                                serverDate = netWorkResponse.serverDate
                            )
                            if (result.isSuccess() && result.data != null) {
                                succeed(result.data!!)
                            } else {
                                fail(result)
                            }
                            viewModel.loading.value = false
                            return
                        }
                        (netWorkResponse.code == "103" || netWorkResponse.code == "105") &&
                                tag != "api/app/v1/user/signIn" -> {
                            // Codes 103 and 105 are treated as failures only when the path is not
                            // the sign-in endpoint. On sign-in they fall through to the else
                            // branch. Here the reset happens after loading is cleared, not before
                            // the failure as with 1001.
                            val result = NetWorkResponse<UserBean>(
                                code = netWorkResponse.code,
                                msg = netWorkResponse.msg ?: "",
                                status = NetWorkStatus.Failure,
                                serverDate = netWorkResponse.serverDate
                            )
                            if (result.isSuccess() && result.data != null) {
                                succeed(result.data!!)
                            } else {
                                fail(result)
                            }
                            viewModel.loading.value = false
                            if (resetState) {
                                Interfaces.userProvider.resetState()
                            }
                            return
                        }
                        // Code 2007 clears the guide status and always fails with code "2007".
                        netWorkResponse.code == "2007" -> {
                            Interfaces.userProvider.clearGuideStatus()
                            val result = NetWorkResponse<UserBean>(
                                code = "2007",
                                msg = netWorkResponse.msg ?: "",
                                status = NetWorkStatus.Failure,
                                serverDate = netWorkResponse.serverDate
                            )
                            if (result.isSuccess() && result.data != null) {
                                succeed(result.data!!)
                            } else {
                                fail(result)
                            }
                            viewModel.loading.value = false
                            return
                        }
                        else -> {
                            // The medal list is replaced only when the extra has type "badge" and
                            // its data is a non-empty collection. In that case the kids list is
                            // cleared as well. An empty collection leaves both unchanged.
                            netWorkResponse.extra?.let { extra ->
                                if ("badge" == extra.type && (extra.data as? Collection<*>)?.isNotEmpty() == true) {
                                    Interfaces.userProvider.getMedals().clear()
                                    Interfaces.userProvider.getMedals().addAll(extra.data!!)
                                    Interfaces.userProvider.clearKids()
                                }
                            }
                        }
                    }
                    if (netWorkResponse.data != null) {
                        msg = netWorkResponse.msg
                        code = netWorkResponse.code
                        // Writes the untyped data back to JSON and reads it again as a UserBean to
                        // get a typed object. The !! throws if Gson returns null, and the catch
                        // block handles that.
                        val userBean = gson.fromJson<UserBean>(
                            gson.toJson(netWorkResponse.data), object : TypeToken<UserBean>() {}.type
                        )!!
                        // The body is parsed a second time so that rawData keeps the "data" field
                        // exactly as sent.
                        if (parseExtra) {
                            // Keep the raw "data" field of the body as a string
                            val jsonObject = JsonParser.parseString(content).asJsonObject
                            val data = jsonObject.get("data")
                            var dataValue = ""
                            // An object or array becomes its JSON text, a primitive becomes its
                            // string (for example 5 becomes "5"), and JSON null leaves an empty
                            // string.
                            if (data.isJsonObject) {
                                dataValue = Gson().toJson(data.asJsonObject)
                            } else if (data.isJsonArray) {
                                dataValue = Gson().toJson(data.asJsonArray)
                            } else if (data.isJsonPrimitive) {
                                dataValue = data.asString
                            } else if (data.isJsonNull) {
                            }
                            val result = NetWorkResponse<UserBean>(
                                code = netWorkResponse.code ?: "-1000",
                                msg = netWorkResponse.msg ?: "",
                                status = NetWorkStatus.Success,
                                data = userBean,
                                rawData = dataValue,
                                serverDate = netWorkResponse.serverDate
                            )
                            if (result.isSuccess() && result.data != null) {
                                succeed(result.data!!)
                            } else {
                                fail(result)
                            }
                        } else {
                            val result = NetWorkResponse<UserBean>(
                                code = netWorkResponse.code ?: "-1000",
                                msg = netWorkResponse.msg ?: "",
                                status = NetWorkStatus.Success,
                                data = userBean,
                                serverDate = netWorkResponse.serverDate
                            )
                            if (result.isSuccess() && result.data != null) {
                                succeed(result.data!!)
                            } else {
                                fail(result)
                            }
                        }
                        // Clears loading and returns here, so the final reset at the end of the
                        // method does not run a second time on this route.
                        viewModel.loading.value = false
                        return
                    } else {
                        // Data is missing but the status is still Success. Whether it counts as
                        // success is left to the isSuccess and data checks below.
                        val result = NetWorkResponse<UserBean>(
                            code = netWorkResponse.code ?: "-1000",
                            msg = netWorkResponse.msg ?: "",
                            status = NetWorkStatus.Success,
                            serverDate = netWorkResponse.serverDate
                        )
                        if (result.isSuccess() && result.data != null) {
                            succeed(result.data!!)
                        } else {
                            fail(result)
                        }
                    }
                } catch (e: Exception) {
                    // Catches failures while reading, parsing or converting the body and turns
                    // them into a Failure response that keeps any code and message already
                    // captured.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    val result = NetWorkResponse<UserBean>(
                        code = if (code.isEmpty()) "-1001" else code,
                        msg = if (msg.isEmpty()) getString2(R.string.a) else msg,
                        status = NetWorkStatus.Failure
                    )
                    if (result.isSuccess() && result.data != null) {
                        succeed(result.data!!)
                    } else {
                        fail(result)
                    }
                }
            }
        } else {
            // A non-2xx HTTP status uses the status number as the code, so 404 becomes "404", with
            // the HTTP reason phrase as the message.
            val netWorkResponse = NetWorkResponse<UserBean>(
                code = response.code().toString(),
                msg = response.message() ?: "",
                status = NetWorkStatus.Failure
            )
            if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                succeed(netWorkResponse.data!!)
            } else {
                fail(netWorkResponse)
            }
        }

        // Reached by the routes that have not already returned: no body, no user data, a caught
        // exception, or a non-2xx status.
        viewModel.loading.value = false
    }
}
