/*
 * Handles the result of a sign-info request, turning each outcome into a NetWorkResponse and
 * acting on it in one repeated way. When that response reports success with data, the data is
 * stored as the view model's SignInfo. With navigateHome set, the app then goes to "home", and if
 * todayFirst is 1 it also opens the continue-sign page. Transport failures, HTTP errors, an empty
 * body and parse errors all become Failure responses. Server codes 1001 and 103/105 can reset the
 * user, 2007 clears the session, and a badge extra replaces the user's medal list. Each handled
 * path drops the request's entry from RetrofitUtil.callMap at the start and sets
 * viewModel.refreshing to false.
 */
package com.tortetra.base.ui.localweb

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.projectbase.model.SignInfo
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString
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
 * apiPath is both the key removed from RetrofitUtil.callMap and the value compared with the
 * sign-in endpoint. clearUser decides whether codes 1001 and 103/105 reset the user. parseRawData
 * adds the raw "data" JSON to the success response. navigateHome gates every navigation this
 * callback makes.
 */
class SignInfoCallback(
    private val apiPath: String,
    private val clearUser: Boolean,
    private val parseRawData: Boolean,
    private val viewModel: CommonLocalWebViewModel,
    private val navigateHome: Boolean
) : Callback<ResponseBody> {
    /**
     * Retrofit calls this when no HTTP response arrived. The failure is mapped to code "-1000"
     * with the network_error text and status Failure, then goes through the same decision as every
     * other outcome.
     */
    override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
        // Runs first, so the entry for this path leaves RetrofitUtil.callMap before any handling
        // that might throw.
        RetrofitUtil.callMap?.remove(apiPath)
        val netWorkResponse = NetWorkResponse<Any?>(
            "-1000", getString(R.string.network_error),
            status = NetWorkStatus.Failure
        )
        // Only a response that reports success and has non-null data replaces viewModel.signInfo.
        // Any other response keeps the previous value and, with navigateHome, still opens the home
        // route.
        if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
            viewModel.signInfo = (netWorkResponse.data as SignInfo?)
            if (navigateHome) {
                ZNavigator.navigate("home")
                // The continue-sign page opens only after the home navigation, and it gets the
                // SignInfo just stored under the "signInfo" key.
                if (viewModel.signInfo != null && viewModel.signInfo!!.todayFirst == 1) {
                    ZNavigator.navigateWithArguments(
                        "practice_continue_sign_page",
                        mapOf("signInfo" to viewModel.signInfo)
                    )
                }
            }
        } else if (navigateHome) {
            ZNavigator.navigate("home")
        }
        // onFailure has no other exit, so the flag is reset here after the navigation choice.
        viewModel.refreshing.value= false
    }

    /**
     * Retrofit calls this with any HTTP response. It branches on HTTP success first, then on a
     * missing body, then on the code in the server's JSON envelope.
     */
    override fun onResponse(
        call: Call<ResponseBody?>,
        response: Response<ResponseBody?>
    ) {
        RetrofitUtil.callMap?.remove(apiPath)
        if (response.isSuccessful) {
            val responseBody = response.body()
            // A 2xx status with no body is treated exactly like a transport failure, with code
            // "-1000" and the network_error text.
            if (responseBody == null) {
                val netWorkResponse = NetWorkResponse<Any?>(
                    "-1000", getString(R.string.network_error),
                    status = NetWorkStatus.Failure
                )
                if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                    viewModel.signInfo = (netWorkResponse.data as SignInfo?)
                    if (navigateHome) {
                        ZNavigator.navigate("home")
                        if (viewModel.signInfo != null && viewModel.signInfo!!.todayFirst == 1) {
                            ZNavigator.navigateWithArguments(
                                "practice_continue_sign_page",
                                mapOf("signInfo" to viewModel.signInfo)
                            )
                        }
                    }
                } else if (navigateHome) {
                    ZNavigator.navigate("home")
                }
            } else {
                // Both start empty so that the catch block can tell whether the server's code and
                // msg were taken before the exception. They are filled in only after the
                // early-return checks.
                var errorMsg = ""
                var errorCode = ""
                try {
                    // The body is read once here, and bodyString is reused below for the raw "data" parse.
                    val bodyString = responseBody.string()
                    val gson = Gson()
                    // The envelope is parsed without a type for data. data is read again below
                    // with the sign-info type token. Malformed JSON throws here and ends in the
                    // catch with code "-1001".
                    val netWorkResponse = gson.fromJson(bodyString, NetWorkResponse::class.java)

                    // The server date is stored from every parsed envelope before any code check,
                    // so even the early-return codes update it.
                    ServerDateStore.setServerDate(netWorkResponse.serverDate)
                    Logger.error("-----", "---tag:::" + apiPath + "---code::::" + netWorkResponse.code)
                    // For code 1001 the user is reset first, but only when clearUser is set. The
                    // result is a Failure carrying the server's code, msg and serverDate with null
                    // data.
                    if (netWorkResponse.code == "1001") {
                        if (clearUser) {
                            Interfaces.userProvider.resetUser()
                        }
                        val signInfoResponse = NetWorkResponse<Any?>(
                            netWorkResponse.code, netWorkResponse.msg ?: "",
                            null, status = NetWorkStatus.Failure, serverDate = netWorkResponse.serverDate
                        )
                        if (signInfoResponse.isSuccess && signInfoResponse.data != null) {
                            viewModel.signInfo = (signInfoResponse.data as SignInfo?)
                            if (navigateHome) {
                                ZNavigator.navigate("home")
                                if (viewModel.signInfo != null && viewModel.signInfo!!.todayFirst == 1) {
                                    ZNavigator.navigateWithArguments(
                                        "practice_continue_sign_page",
                                        mapOf("signInfo" to viewModel.signInfo)
                                    )
                                }
                            }
                        } else if (navigateHome) {
                            ZNavigator.navigate("home")
                        }
                        // Every early return skips the reset at the end of onResponse, so each one
                        // clears the flag itself before returning.
                        viewModel.refreshing.value= false
                        return
                    }

                    // Codes 103 and 105 are handled here for every path except the sign-in
                    // endpoint. For that endpoint they fall through to the badge, null-data and
                    // parse steps below.
                    if ((netWorkResponse.code == "103" || netWorkResponse.code == "105") &&
                        apiPath != "api/app/v1/user/signIn"
                    ) {
                        val signInfoResponse = NetWorkResponse<Any?>(
                            netWorkResponse.code, netWorkResponse.msg ?: "",
                            null, status = NetWorkStatus.Failure, serverDate = netWorkResponse.serverDate
                        )
                        if (signInfoResponse.isSuccess && signInfoResponse.data != null) {
                            viewModel.signInfo = (signInfoResponse.data as SignInfo?)
                            if (navigateHome) {
                                ZNavigator.navigate("home")
                                if (viewModel.signInfo != null && viewModel.signInfo!!.todayFirst == 1) {
                                    ZNavigator.navigateWithArguments(
                                        "practice_continue_sign_page",
                                        mapOf("signInfo" to viewModel.signInfo)
                                    )
                                }
                            }
                        } else if (navigateHome) {
                            ZNavigator.navigate("home")
                        }
                        viewModel.refreshing.value=false
                        // Unlike the 1001 branch, the user is reset only after refreshing has been
                        // cleared and the navigation has run.
                        if (clearUser) {
                            Interfaces.userProvider.resetUser()
                        }
                        return
                    }

                    // Code 2007 clears the session whatever clearUser says, then follows the same
                    // null-data Failure handling as the codes above.
                    if (netWorkResponse.code == "2007") {
                        Interfaces.userProvider.clearSession()
                        val signInfoResponse = NetWorkResponse<Any?>(
                            "2007", netWorkResponse.msg ?: "",
                            null, status = NetWorkStatus.Failure, serverDate = netWorkResponse.serverDate
                        )
                        if (signInfoResponse.isSuccess && signInfoResponse.data != null) {
                            viewModel.signInfo = (signInfoResponse.data as SignInfo?)
                            if (navigateHome) {
                                ZNavigator.navigate("home")
                                if (viewModel.signInfo != null && viewModel.signInfo!!.todayFirst == 1) {
                                    ZNavigator.navigateWithArguments(
                                        "practice_continue_sign_page",
                                        mapOf("signInfo" to viewModel.signInfo)
                                    )
                                }
                            }
                        } else if (navigateHome) {
                            ZNavigator.navigate("home")
                        }
                        viewModel.refreshing.value=false
                        return
                    }

                    // A "badge" extra replaces the user's medal list
                    if (netWorkResponse.extra != null &&
                        netWorkResponse.extra!!.type == "badge" &&
                        netWorkResponse.extra!!.data is Collection<*> &&
                        (netWorkResponse.extra!!.data as Collection<*>).isNotEmpty()
                    ) {
                        // This runs before the null-data check, so a badge list is applied even
                        // when the envelope has no data. An empty or non-collection extra leaves
                        // the medals unchanged.
                        Interfaces.userProvider.medals.clear()
                        Interfaces.userProvider.medals.addAll(
                            netWorkResponse.extra!!.data as Collection<MedalBean>
                        )
                        Interfaces.userProvider.notifyMedalsChanged()
                    }

                    // When the envelope has no data and its code is not one of those handled
                    // above, the result is reported as Success with null data. The code falls back
                    // to "-1000" when the server sent none.
                    if (netWorkResponse.data == null) {
                        val signInfoResponse = NetWorkResponse<Any?>(
                            netWorkResponse.code ?: "-1000",
                            netWorkResponse.msg ?: "",
                            null,
                            status = NetWorkStatus.Success,
                            serverDate = netWorkResponse.serverDate
                        )
                        if (signInfoResponse.isSuccess && signInfoResponse.data != null) {
                            viewModel.signInfo = (signInfoResponse.data as SignInfo?)
                            if (navigateHome) {
                                ZNavigator.navigate("home")
                                if (viewModel.signInfo != null && viewModel.signInfo!!.todayFirst == 1) {
                                    ZNavigator.navigateWithArguments(
                                        "practice_continue_sign_page",
                                        mapOf("signInfo" to viewModel.signInfo)
                                    )
                                }
                            }
                        } else if (navigateHome) {
                            ZNavigator.navigate("home")
                        }
                        viewModel.refreshing.value= false
                        return
                    }

                    // From here on the server's msg and code are kept. A later exception then
                    // reports them instead of the fallbacks, unless they were null and so became
                    // empty.
                    errorMsg = netWorkResponse.msg?:""
                    errorCode = netWorkResponse.code?:""
                    val type = CommonLocalWebViewModelGetSignInfoTypeToken().type
                    // data is converted by writing the untyped value back to JSON and reading it
                    // with the type token's type. If that gives null, !! throws, and the catch
                    // below handles the exception.
                    val data = gson.fromJson<Any>(gson.toJson(netWorkResponse.data), type)!!

                    if (parseRawData) {
                        // Keep the raw JSON of "data" next to the parsed value
                        val jsonObject = JsonParser.parseString(bodyString).asJsonObject
                        // bodyString is parsed a second time because the Gson envelope holds the
                        // parsed value but not its JSON text.
                        val dataElement = jsonObject["data"]
                        // Objects and arrays are written back as compact JSON. A primitive gives
                        // its own text, so the number 12 becomes "12" and a string loses its
                        // quotes. JSON null gives an empty string.
                        val rawDataJson = when {
                            dataElement.isJsonObject -> {
                                val jsonObject = dataElement.asJsonObject
                                Gson().toJson(jsonObject)
                            }
                            dataElement.isJsonArray -> {
                                val jsonArray = dataElement.asJsonArray
                                Gson().toJson(jsonArray)
                            }
                            dataElement.isJsonPrimitive -> dataElement.asString
                            dataElement.isJsonNull -> ""
                            else -> ""
                        }
                        // This matches the response built in the else branch below, plus the raw
                        // "data" text.
                        val signInfoResponse = NetWorkResponse(
                            netWorkResponse.code ?: "-1000",
                            netWorkResponse.msg ?: "",
                            data,
                            rawData = rawDataJson,
                            status = NetWorkStatus.Success,
                            serverDate = netWorkResponse.serverDate
                        )
                        if (signInfoResponse.isSuccess && signInfoResponse.data != null) {
                            // If data is not a SignInfo, this cast throws ClassCastException. The
                            // catch then reports the server's code and msg as a Failure, and no
                            // navigation has happened yet.
                            viewModel.signInfo = (signInfoResponse.data as SignInfo?)
                            if (navigateHome) {
                                ZNavigator.navigate("home")
                                if (viewModel.signInfo != null && viewModel.signInfo!!.todayFirst == 1) {
                                    ZNavigator.navigateWithArguments(
                                        "practice_continue_sign_page",
                                        mapOf("signInfo" to viewModel.signInfo)
                                    )
                                }
                            }
                        } else if (navigateHome) {
                            ZNavigator.navigate("home")
                        }
                    } else {
                        // Without parseRawData, rawData is left to the constructor's default.
                        val signInfoResponse = NetWorkResponse<Any?>(
                            netWorkResponse.code ?: "-1000",
                            netWorkResponse.msg ?: "",
                            data,
                            status = NetWorkStatus.Success,
                            serverDate = netWorkResponse.serverDate
                        )
                        if (signInfoResponse.isSuccess && signInfoResponse.data != null) {
                            viewModel.signInfo = (signInfoResponse.data as SignInfo?)
                            if (navigateHome) {
                                ZNavigator.navigate("home")
                                if (viewModel.signInfo != null && viewModel.signInfo!!.todayFirst == 1) {
                                    ZNavigator.navigateWithArguments(
                                        "practice_continue_sign_page",
                                        mapOf("signInfo" to viewModel.signInfo)
                                    )
                                }
                            }
                        } else if (navigateHome) {
                            ZNavigator.navigate("home")
                        }
                    }
                } catch (e: Exception) {
                    // Any exception thrown while reading, parsing, converting or handling the body
                    // lands here. Only its message is logged.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    // The fallbacks fill only values that are still empty. An exception before the
                    // server's code was taken gives "-1001" with the network_error text. One
                    // thrown later keeps the server's values, so code "42" stays "42".
                    errorCode = errorCode.ifEmpty { "-1001" }
                    errorMsg = errorMsg.ifEmpty { getString(R.string.network_error) }
                    // The refreshing flag is not reset here, because control goes on to the reset
                    // at the end of onResponse.
                    val signInfoResponse = NetWorkResponse<Any?>(
                        errorCode, errorMsg,
                        status = NetWorkStatus.Failure
                    )
                    if (signInfoResponse.isSuccess && signInfoResponse.data != null) {
                        viewModel.signInfo = (signInfoResponse.data as SignInfo?)
                        if (navigateHome) {
                            ZNavigator.navigate("home")
                            if (viewModel.signInfo != null && viewModel.signInfo!!.todayFirst == 1) {
                                ZNavigator.navigateWithArguments(
                                    "practice_continue_sign_page",
                                    mapOf("signInfo" to viewModel.signInfo)
                                )
                            }
                        }
                    } else if (navigateHome) {
                        ZNavigator.navigate("home")
                    }
                }
            }
        } else {
            // A non-2xx status uses the HTTP status as the code, so 404 becomes "404", and the
            // HTTP reason phrase becomes msg.
            val netWorkResponse = NetWorkResponse<Any?>(
                response.code().toString(),
                response.message() ?: "",
                status = NetWorkStatus.Failure
            )
            if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                viewModel.signInfo = (netWorkResponse.data as SignInfo?)
                if (navigateHome) {
                    ZNavigator.navigate("home")
                    if (viewModel.signInfo != null && viewModel.signInfo!!.todayFirst == 1) {
                        ZNavigator.navigateWithArguments(
                            "practice_continue_sign_page",
                            mapOf("signInfo" to viewModel.signInfo)
                        )
                    }
                }
            } else if (navigateHome) {
                ZNavigator.navigate("home")
            }
        }
        // This shared reset covers the empty-body, exception and HTTP-error paths and the
        // data-parsing paths that fall through. The early returns reset the flag themselves.
        viewModel.refreshing.value= false
    }
}
