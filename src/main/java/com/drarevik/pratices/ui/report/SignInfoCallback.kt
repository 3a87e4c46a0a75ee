/*
 * Handles the Retrofit response for a request whose payload is a SignInfo, storing the result on
 * PracticeReportViewModel and routing the app. onResponse reads the body once, parses it into a
 * NetWorkResponse envelope with Gson and records the server date. It then branches on the server
 * code: 1001, 103/105 and 2007 call user-provider hooks and return early, a badge extra replaces
 * the medal list, and a data payload is re-parsed into SignInfo. Every outcome, including HTTP
 * errors, empty bodies, exceptions and onFailure, ends the same way: store SignInfo when present,
 * go home if requested, and reset model.manualSubmit to false.
 */
package com.drarevik.pratices.ui.report

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.projectbase.model.SignInfo
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The tag keys this call's entry in RetrofitUtil.callMap and is compared with the sign-in path.
 * dismissLoading gates the auth-expired hook, useRawData enables extraction of the raw data text,
 * and navigateHome enables routing after the response.
 */
internal class SignInfoCallback(
    private val tag: String,
    private val dismissLoading: Boolean,
    private val useRawData: Boolean,
    private val model: PracticeReportViewModel,
    private val navigateHome: Boolean
) : Callback<ResponseBody> {

    /**
     * Checks run in a fixed order: HTTP status, body presence, then the special codes 1001,
     * 103/105 and 2007, each of which returns before the badge and data handling.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // Removes the entry before any handling, so it is dropped whichever branch follows; the ?.
        // skips removal when callMap is null.
        RetrofitUtil.callMap?.remove(tag)
        if (response.isSuccessful) {
            // 请求成功，处理响应体
            val responseBody = response.body()
            if (responseBody != null) {
                // These are declared outside the try so the catch can report the server's code and
                // message if the failure happens after they are filled.
                var errorCode = ""
                var errorMsg = ""
                try {
                    // OkHttp's ResponseBody.string() consumes the body and can be read only once,
                    // so the text is kept in result and reused for the raw data extraction below.
                    val result = responseBody.string()
                    val shouldDismissLoading = dismissLoading
                    val shouldDismissRawData = useRawData
                    val gson = Gson()
                    // The envelope is parsed without type arguments, so its data field holds
                    // Gson's generic form. An empty body makes fromJson return null, and the next
                    // line then throws into the catch.
                    val data = gson.fromJson(result, NetWorkResponse::class.java)
                    // The server date is stored before any code branching, so it is updated even
                    // for the error codes handled below.
                    ServerDateStore.setServerDate(data.serverDate)
                    Logger.error("-----", "---tag:::${tag}---code::::${data.code}")
                    // For code 1001 the auth-expired hook fires first, and only when
                    // dismissLoading is set, before routing.
                    if (data.code == "1001") {
                        if (shouldDismissLoading) {
                            Interfaces.userProvider.onAuthExpired()
                        }
                        // This response gets no data argument, so signInfo is stored only if the
                        // check below still finds data; otherwise navigateHome alone decides
                        // whether to go home.
                        val netWorkResponse = NetWorkResponse<SignInfo>(
                            data.code, data.msg ?: "",
                            status = NetWorkStatus.Failure,serverDate = data.serverDate
                        )
                        // This routing pattern repeats in every branch. On success with data, the
                        // data is saved to model.signInfo; with navigateHome set, the app goes to
                        // home and, if that saved signInfo has todayFirst == 1, also opens
                        // practice_continue_sign_page with it. Without data, navigateHome still
                        // leads to home.
                        if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                            model.signInfo = netWorkResponse.data!!
                            if (navigateHome) {
                                ZNavigator.navigateTo("home")
                                if (model.signInfo?.todayFirst == 1) {
                                    ZNavigator.navigateWithArguments(
                                        "practice_continue_sign_page",
                                        mapOf("signInfo" to model.signInfo)
                                    )
                                }
                            }
                        } else if (navigateHome) {
                            ZNavigator.navigateTo("home")
                        }
                        // Cleared here because the return skips the reset at the end of
                        // onResponse.
                        model.manualSubmit.value = false
                        return
                    }
                    // A 103 or 105 whose tag is exactly the sign-in path skips this branch and
                    // continues to the badge and data handling. Example: code "103" with tag
                    // "api/app/v1/user/signIn" falls through.
                    if ((data.code == "103" || data.code == "105") && tag != "api/app/v1/user/signIn") {
                        val netWorkResponse = NetWorkResponse<SignInfo>(
                            data.code, data.msg ?: "",
                            status = NetWorkStatus.Failure,serverDate = data.serverDate
                        )
                        if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                            model.signInfo = netWorkResponse.data!!
                            if (navigateHome) {
                                ZNavigator.navigateTo("home")
                                if (model.signInfo?.todayFirst == 1) {
                                    ZNavigator.navigateWithArguments(
                                        "practice_continue_sign_page",
                                        mapOf("signInfo" to model.signInfo)
                                    )
                                }
                            }
                        } else if (navigateHome) {
                            ZNavigator.navigateTo("home")
                        }
                        model.manualSubmit.value = false
                        // Unlike the 1001 branch, the auth-expired hook runs after routing and
                        // after manualSubmit is cleared, and again only when dismissLoading is
                        // set.
                        if (shouldDismissLoading) {
                            Interfaces.userProvider.onAuthExpired()
                        }
                        return
                    }
                    if (data.code == "2007") {
                        // The 2007 hook runs regardless of dismissLoading, before the same routing
                        // step.
                        Interfaces.userProvider.handleCode2007()
                        val netWorkResponse = NetWorkResponse<SignInfo>(
                            "2007", data.msg ?: "",
                            status = NetWorkStatus.Failure,serverDate = data.serverDate
                        )
                        if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                            model.signInfo = netWorkResponse.data!!
                            if (navigateHome) {
                                ZNavigator.navigateTo("home")
                                if (model.signInfo?.todayFirst == 1) {
                                    ZNavigator.navigateWithArguments(
                                        "practice_continue_sign_page",
                                        mapOf("signInfo" to model.signInfo)
                                    )
                                }
                            }
                        } else if (navigateHome) {
                            ZNavigator.navigateTo("home")
                        }
                        model.manualSubmit.value = false
                        return
                    }
                    if (data.extra?.type == "badge") {
                        //勋章
                        val medals = data.extra?.data as? Collection<MedalBean>
                        if (!medals.isNullOrEmpty()) {
                            // The list from getMedalList is cleared and refilled, and then
                            // onMedalsUpdated is called.
                            Interfaces.userProvider.getMedalList().clear()
                            Interfaces.userProvider.getMedalList().addAll(data.extra?.data as Collection<MedalBean>)
                            Interfaces.userProvider.onMedalsUpdated()
                        }
                    }
                    if (data.data != null) {
                        // Recorded before parsing, so a failure in the SignInfo conversion below
                        // is reported with the server's code and message instead of the -1001
                        // default.
                        errorMsg = data.msg ?: ""
                        errorCode = data.code ?: ""
                        val responseDataType = SignInfoTypeToken().type
                        val rawData = data.data
                        // Serializing the generic data back to JSON and parsing it with the
                        // SignInfo type token produces a typed SignInfo. If that yields null, the
                        // !! throws into the catch.
                        val responseData = gson.fromJson<SignInfo>(gson.toJson(rawData), responseDataType)!!
                        if (shouldDismissRawData) {
                            // The original text is parsed again so the data element is taken
                            // exactly as the server sent it, not from the generic form.
                            val jsonElement = JsonParser.parseString(result)
                            val dataElement = jsonElement.asJsonObject.get("data")
                            // Example: "data": {"a":1} gives {"a":1}, "data": 5 gives 5, and
                            // "data": null gives an empty string.
                            val dataString = when {
                                dataElement.isJsonObject -> Gson().toJson(dataElement.asJsonObject)
                                dataElement.isJsonArray -> Gson().toJson(dataElement.asJsonArray)
                                dataElement.isJsonPrimitive -> dataElement.asString
                                dataElement.isJsonNull -> ""
                                else -> ""
                            }
                            val netWorkResponse = NetWorkResponse<SignInfo>(
                                data.code ?: "-1000",
                                data.msg ?: "",
                                responseData,
                                status = NetWorkStatus.Success,serverDate = data.serverDate,
                                rawData = dataString
                            )
                            if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                                model.signInfo = netWorkResponse.data!!
                                if (navigateHome) {
                                    ZNavigator.navigateTo("home")
                                    if (model.signInfo?.todayFirst == 1) {
                                        ZNavigator.navigateWithArguments(
                                            "practice_continue_sign_page",
                                            mapOf("signInfo" to model.signInfo)
                                        )
                                    }
                                }
                            } else if (navigateHome) {
                                ZNavigator.navigateTo("home")
                            }
                        } else {
                            // This builds the same success response without rawData when
                            // useRawData is false.
                            val netWorkResponse = NetWorkResponse<SignInfo>(
                                data.code ?: "-1000",
                                data.msg ?: "",
                                responseData,
                                status = NetWorkStatus.Success,serverDate = data.serverDate
                            )
                            if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                                model.signInfo = netWorkResponse.data!!
                                if (navigateHome) {
                                    ZNavigator.navigateTo("home")
                                    if (model.signInfo?.todayFirst == 1) {
                                        ZNavigator.navigateWithArguments(
                                            "practice_continue_sign_page",
                                            mapOf("signInfo" to model.signInfo)
                                        )
                                    }
                                }
                            } else if (navigateHome) {
                                ZNavigator.navigateTo("home")
                            }
                        }
                    } else {
                        // When the envelope has no data, a success response is built without a
                        // payload, so usually only the navigateHome routing applies.
                        val netWorkResponse = NetWorkResponse<SignInfo>(
                            data.code ?: "-1000",
                            data.msg ?: "",
                            status = NetWorkStatus.Success,serverDate = data.serverDate
                        )
                        if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                            model.signInfo = netWorkResponse.data!!
                            if (navigateHome) {
                                ZNavigator.navigateTo("home")
                                if (model.signInfo?.todayFirst == 1) {
                                    ZNavigator.navigateWithArguments(
                                        "practice_continue_sign_page",
                                        mapOf("signInfo" to model.signInfo)
                                    )
                                }
                            }
                        } else if (navigateHome) {
                            ZNavigator.navigateTo("home")
                        }
                    }
                    model.manualSubmit.value = false
                    return
                } catch (e: Exception) {
                    // This catches failures anywhere in the try: body reading, envelope parsing, a
                    // null envelope, casts, and the SignInfo conversion.
                    val errorMessage = e.message
                    Logger.error("RetrofitUtil", errorMessage ?: "")
                    val netWorkResponse = NetWorkResponse<SignInfo>(
                        errorCode.ifEmpty { "-1001" }, errorMsg.ifEmpty { getString2(R.string.network_error) },
                        status = NetWorkStatus.Failure
                    )
                    if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                        model.signInfo = netWorkResponse.data!!
                        if (navigateHome) {
                            ZNavigator.navigateTo("home")
                            if (model.signInfo?.todayFirst == 1) {
                                ZNavigator.navigateWithArguments(
                                    "practice_continue_sign_page",
                                    mapOf("signInfo" to model.signInfo)
                                )
                            }
                        }
                    } else if (navigateHome) {
                        ZNavigator.navigateTo("home")
                    }
                }
            } else {
                // A successful HTTP status with no body is reported as -1000 with the
                // network_error message.
                val netWorkResponse = NetWorkResponse<SignInfo>(
                    "-1000",
                    getString2(R.string.network_error),
                    status = NetWorkStatus.Failure
                )
                if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                    model.signInfo = netWorkResponse.data!!
                    if (navigateHome) {
                        ZNavigator.navigateTo("home")
                        if (model.signInfo?.todayFirst == 1) {
                            ZNavigator.navigateWithArguments(
                                "practice_continue_sign_page",
                                mapOf("signInfo" to model.signInfo)
                            )
                        }
                    }
                } else if (navigateHome) {
                    ZNavigator.navigateTo("home")
                }
            }
        } else {
            // For a non-2xx status the HTTP code becomes the response code, for example 500 gives
            // "500", and the status message becomes the text.
            val netWorkResponse = NetWorkResponse<SignInfo>(
                response.code().toString(),
                response.message() ?: "",
                status = NetWorkStatus.Failure
            )
            if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                model.signInfo = netWorkResponse.data!!
                if (navigateHome) {
                    ZNavigator.navigateTo("home")
                    if (model.signInfo?.todayFirst == 1) {
                        ZNavigator.navigateWithArguments(
                            "practice_continue_sign_page",
                            mapOf("signInfo" to model.signInfo)
                        )
                    }
                }
            } else if (navigateHome) {
                ZNavigator.navigateTo("home")
            }
        }
        // The paths that don't return early (catch, empty body, HTTP error) reset the flag here.
        model.manualSubmit.value = false
    }

    /**
     * Runs when Retrofit reports that no usable response arrived; the throwable isn't inspected,
     * and the outcome is always -1000 with the network_error message.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // As in onResponse, the tracked call entry is removed first.
        RetrofitUtil.callMap?.remove(tag)
        val netWorkResponse = NetWorkResponse<SignInfo>(
            "-1000",
            getString2(R.string.network_error),
            status = NetWorkStatus.Failure
        )
        if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
            model.signInfo = netWorkResponse.data!!
            if (navigateHome) {
                ZNavigator.navigateTo("home")
                if (model.signInfo?.todayFirst == 1) {
                    ZNavigator.navigateWithArguments(
                        "practice_continue_sign_page",
                        mapOf("signInfo" to model.signInfo)
                    )
                }
            }
        } else if (navigateHome) {
            ZNavigator.navigateTo("home")
        }
        // The flag is reset on this path too, so no outcome leaves manualSubmit set.
        model.manualSubmit.value = false
    }
}
