/*
 * Handles the reply to a Retrofit call and, when the reply carries a qualifying campaign popup,
 * publishes it to the view model's campaignPopup. Every outcome first drops the url from
 * RetrofitUtil.callMap: success, HTTP error, missing body, parse exception or transport failure.
 * Each outcome is then wrapped in a NetWorkResponse and put through the same popup check. The body
 * is parsed once into a generic NetWorkResponse to read its code, which chooses between session
 * handling for 1001, 103/105 and 2007 and normal handling that may refresh medals and convert data
 * into VipFreeCampaignPopupResponse.
 */
package com.tortetra.biz.user.vip.pay

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.VipFreeCampaignPopupResponse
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
 * url is both the key removed from RetrofitUtil.callMap and the value compared against the sign-in
 * path. checkUser decides whether session error codes log the user out, and parseData decides
 * whether the raw data field is also extracted as a string. viewModel is the only place results
 * are delivered.
 */
class VipTipCallback(
    private val url: String,
    private val checkUser: Boolean,
    private val parseData: Boolean,
    private val viewModel: PayViewModel,
) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // Removed before anything else, so the entry for this url is gone even if parsing below
        // throws or returns early.
        RetrofitUtil.callMap?.remove(url)
        if (response.isSuccessful) {
            response.body()?.let {
                var msg: String = ""
                var code: String = ""
                try {
                    // string() consumes the body stream, so the text is kept in jsonData for the
                    // second parse when parseData is set.
                    val jsonData = it.string()
                    val gson = Gson()
                    val bean =
                        gson.fromJson(jsonData, NetWorkResponse::class.java)
                    // The server date is stored for every reply that parses, whatever its code.
                    ServerDateStore.setServerDate(bean.serverDate)
                    com.tortetra.common.util.Logger.error(
                        "-----",
                        "---tag:::" + url + "---code::::" + bean.code
                    )
                    // Code 1001: logout happens before the response is built, and only when
                    // checkUser is true.
                    if (bean.code == "1001") {
                        if (checkUser) {
                            Interfaces.userProvider.logout()
                        }
                        NetWorkResponse<VipFreeCampaignPopupResponse>(
                            bean.code,
                            bean.msg ?: (""),
                            null,
                            null,
                            null,
                            null,
                            NetWorkStatus.Failure,
                            bean.serverDate
                        )
                            ?.let { checkedVip ->
                                val checked: VipFreeCampaignPopupResponse? = checkedVip.data
                                // Popup check used by every branch: isSuccess must be true, data
                                // non-null, showPopup exactly true (null counts as false) and
                                // popupType within 1..3. So type 2 passes, while 0 or 4 leave
                                // campaignPopup unchanged.
                                if (checkedVip.isSuccess && checked != null && checked.showPopup == true && checked.popupType in 1..3) {
                                    viewModel.campaignPopup.value = checked
                                }
                            }
                    } else if ((bean.code == "103" || bean.code == "105") && url != "api/app/v1/user/signIn") {
                        // Codes 103 and 105 are handled here except for the sign-in url, so a 103
                        // from sign-in falls to the normal branch below. Logout, when checkUser is
                        // set, runs after the popup check.
                        NetWorkResponse<VipFreeCampaignPopupResponse>(
                            bean.code,
                            bean.msg ?: (""),
                            null,
                            null,
                            null,
                            null,
                            NetWorkStatus.Failure,
                            bean.serverDate
                        )?.let { checkedVip ->
                            val checked: VipFreeCampaignPopupResponse? = checkedVip.data
                            if (checkedVip.isSuccess && checked != null && checked.showPopup == true && checked.popupType in 1..3) {
                                viewModel.campaignPopup.value = checked
                            }
                        }
                        if (checkUser) {
                            Interfaces.userProvider.logout()
                        }
                    } else if (bean.code == "2007") {
                        // Code 2007 always calls onCodeExpired, regardless of checkUser, and does
                        // not log out here.
                        Interfaces.userProvider.onCodeExpired()

                        NetWorkResponse<VipFreeCampaignPopupResponse>(
                            "2007",
                            bean.msg ?: (""),
                            null,
                            null,
                            null,
                            null,
                            NetWorkStatus.Failure,
                            bean.serverDate
                        )
                            ?.let { checkedVip ->
                                val checked: VipFreeCampaignPopupResponse? = checkedVip.data
                                if (checkedVip.isSuccess && checked != null && checked.showPopup == true && checked.popupType in 1..3) {
                                    viewModel.campaignPopup.value = checked
                                }
                            }
                    } else {
                        // Medals are refreshed only when extra.type is "badge" and its data list
                        // is non-empty; a null or empty list leaves the current medals untouched.
                        if (bean?.extra != null && bean?.extra?.type == "badge") {
                            bean.extra?.let { extra ->
                                if (!extra.data.isNullOrEmpty()) {
                                    // Clearing first makes the provider's list mirror the latest
                                    // server list instead of accumulating entries across replies.
                                    // Listeners are notified only after the list is complete.
                                    Interfaces.userProvider.medals.clear()
                                    Interfaces.userProvider.medals.addAll(extra.data!!)
                                    Interfaces.userProvider.notifyMedalsUpdated()
                                }
                            }
                        }
                        if (bean?.data != null) {
                            // msg and code are captured before the conversion so that, if it
                            // throws, the catch block reports the server's code and message rather
                            // than the defaults.
                            msg = bean.msg ?: ""
                            code = bean.code ?: ""
                            // bean.data was read without a concrete type, so it is written back to
                            // JSON and read again with this TypeToken to get a
                            // VipFreeCampaignPopupResponse. If that read yields null, the !!
                            // throws and the catch block runs.
                            val type = object : TypeToken<VipFreeCampaignPopupResponse>() {}.type
                            val newData: VipFreeCampaignPopupResponse =
                                gson.fromJson<VipFreeCampaignPopupResponse>(gson.toJson(bean.data), type)!!
                            if (parseData) {
                                // The raw text is parsed again to keep the data field as the
                                // server sent it. Objects and arrays are re-serialized, a
                                // primitive gives its plain string (5 becomes "5"), and JSON null
                                // gives an empty string.
                                val jsonObject = JsonParser.parseString(jsonData).asJsonObject
                                val dataElement = jsonObject.get("data")
                                val dataString = when {
                                    dataElement.isJsonObject -> {
                                        val jsonObjectData: JsonObject = dataElement.asJsonObject
                                        Gson().toJson(jsonObjectData)
                                    }

                                    dataElement.isJsonArray -> {
                                        val jsonArray: JsonArray = dataElement.asJsonArray
                                        Gson().toJson(jsonArray)
                                    }

                                    dataElement.isJsonPrimitive -> {
                                        dataElement.asString
                                    }

                                    dataElement.isJsonNull -> {
                                        ""
                                    }

                                    else -> {
                                        ""
                                    }
                                }
                                // Here the response is marked Success and carries both newData and
                                // dataString.
                                NetWorkResponse(
                                    bean.code ?: ("-1000"),
                                    bean.msg ?: (""),
                                    newData,
                                    null,
                                    null,
                                    dataString,
                                    NetWorkStatus.Success,
                                    bean.serverDate
                                )
                                    ?.let { checkedVip ->
                                        val checked: VipFreeCampaignPopupResponse? = checkedVip.data
                                        if (checkedVip.isSuccess && checked != null && checked.showPopup == true && checked.popupType in 1..3) {
                                            viewModel.campaignPopup.value = checked
                                        }
                                    }
                            } else {
                                // Without parseData, the same response is built with no raw data
                                // string.
                                NetWorkResponse(
                                    bean.code ?: ("-1000"),
                                    bean.msg ?: (""),
                                    newData,
                                    null,
                                    null,
                                    null,
                                    NetWorkStatus.Success,
                                    bean.serverDate
                                )?.let { checkedVip ->
                                    val checked: VipFreeCampaignPopupResponse? = checkedVip.data
                                    if (checkedVip.isSuccess && checked != null && checked.showPopup == true && checked.popupType in 1..3) {
                                        viewModel.campaignPopup.value = checked
                                    }
                                }
                            }
                        } else {
                            // A reply with no data is still marked Success, but no popup object is
                            // passed.
                            NetWorkResponse<VipFreeCampaignPopupResponse>(
                                bean.code ?: ("-1000"),
                                bean.msg ?: (""),
                                null,
                                null,
                                null,
                                null,
                                NetWorkStatus.Success,
                                bean.serverDate
                            )?.let { checkedVip ->
                                val checked: VipFreeCampaignPopupResponse? = checkedVip.data
                                if (checkedVip.isSuccess && checked != null && checked.showPopup == true && checked.popupType in 1..3) {
                                    viewModel.campaignPopup.value = checked
                                }
                            }
                        }
                    }


                } catch (e: Exception) {
                    // Any exception from parsing, conversion or the user provider lands here. If
                    // it happened before code and msg were captured, they are empty and the
                    // defaults -1001 and string resource a are used; otherwise the server values
                    // are kept.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    NetWorkResponse<VipFreeCampaignPopupResponse>(
                        if (code.isEmpty()) "-1001" else code,
                        if (msg.isEmpty()) getString2(R.string.a) else msg,
                        null,
                        null,
                        null,
                        null,
                        NetWorkStatus.Failure,
                        null
                    )?.let { checkedVip ->
                        val checked: VipFreeCampaignPopupResponse? = checkedVip.data
                        if (checkedVip.isSuccess && checked != null && checked.showPopup == true && checked.popupType in 1..3) {
                            viewModel.campaignPopup.value = checked
                        }
                    }
                }
                // Returning here keeps a reply that had a body from reaching the no-body handling
                // below.
                return
            }
            // Successful response without a body
            NetWorkResponse<VipFreeCampaignPopupResponse>(
                "-1000",
                getString2(R.string.a),
                null,
                null,
                null,
                null,
                NetWorkStatus.Failure,
                null
            )?.let { checkedVip ->
                val checked: VipFreeCampaignPopupResponse? = checkedVip.data
                if (checkedVip.isSuccess && checked != null && checked.showPopup == true && checked.popupType in 1..3) {
                    viewModel.campaignPopup.value = checked
                }
            }
        } else {
            // For HTTP errors the status number becomes the code, so 404 gives "404", with the
            // HTTP reason phrase as the message.
            NetWorkResponse<VipFreeCampaignPopupResponse>(
                response.code().toString(),
                response.message() ?: (""),
                null,
                null,
                null,
                null,
                NetWorkStatus.Failure,
                null
            )?.let { checkedVip ->
                val checked: VipFreeCampaignPopupResponse? = checkedVip.data
                if (checkedVip.isSuccess && checked != null && checked.showPopup == true && checked.popupType in 1..3) {
                    viewModel.campaignPopup.value = checked
                }
            }
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Transport failures, such as no connection or a timeout, also clear the url entry and
        // report code -1000 with string resource a.
        RetrofitUtil.callMap?.remove(url)
        NetWorkResponse<VipFreeCampaignPopupResponse>(
            "-1000",
            getString2(R.string.a),
            null,
            null,
            null,
            null,
            NetWorkStatus.Failure,
            null
        )?.let { checkedVip ->
            val checked: VipFreeCampaignPopupResponse? = checkedVip.data
            if (checkedVip.isSuccess && checked != null && checked.showPopup == true && checked.popupType in 1..3) {
                viewModel.campaignPopup.value = checked
            }
        }
    }

}
