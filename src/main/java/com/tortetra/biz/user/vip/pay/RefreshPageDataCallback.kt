/*
 * Receives the Retrofit result of the goods request made during a PayViewModel page refresh and
 * turns it into a NetWorkResponse<GetGoodsInfoResData>, which decides whether the view model's
 * goods lists, selected goods id and tip text are replaced. Both callbacks first drop the request
 * tag from RetrofitUtil's pending calls, then sort the outcome: transport failure, HTTP error,
 * empty body, the server codes 1001, 103/105 and 2007, a success without data, or a success whose
 * data is parsed into goods. Each outcome ends in a call to PayViewModel.notifyRefreshPartDone
 * with the shared partDone and pendingParts references and a flag that is true only when the
 * wrapper reports success and carries data. hideLoading is consulted only for codes 1001 and
 * 103/105, and parseRawData decides whether the data member is also kept as raw text.
 */
package com.tortetra.biz.user.vip.pay

import com.google.gson.Gson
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
import kotlin.jvm.internal.Ref
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Handles the goods request issued while [PayViewModel] refreshes its page data. */
class RefreshPageDataCallback(
    private val tag: String,
    private val hideLoading: Boolean,
    private val parseRawData: Boolean,
    private val viewModel: PayViewModel,
    private val partDone: Ref.BooleanRef,
    private val pendingParts: Ref.IntRef
) : Callback<ResponseBody> {
    /**
     * Called by Retrofit when the request could not complete; the throwable is not inspected, and
     * the result is reported with code "-1000" and the localized network error text.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // The tag is removed before any reporting; getPendingCalls may return null, in which case
        // nothing is removed.
        RetrofitUtil.getPendingCalls()?.remove(tag)
                val wrapper = NetWorkResponse<GetGoodsInfoResData>(
                    code = "-1000",
                    msg = getString2(R.string.network_error),
                    status = NetWorkStatus.Failure
                )
                // The goods lists are touched only when the wrapper both reports success and holds
                // data; otherwise the view model keeps the goods it already had.
                if (wrapper.isSuccess() && wrapper.data != null) {
                    // Both lists are cleared before refilling so goods from an earlier refresh
                    // never mix with the new ones; a null single or family list leaves the
                    // matching list empty.
                    viewModel.vipGoods.clear()
                    viewModel.extraGoods.clear()
                    (viewModel.vipGoods).addAll((wrapper.data?.single ?: emptyList()))
                    (viewModel.extraGoods).addAll((wrapper.data?.family ?: emptyList()))
                    // kidFilterMode 0 takes the default selection from vipGoods and any other
                    // value takes it from extraGoods; with vipGoods [A, B] and mode 0,
                    // selectedGoodsId becomes A's goodsId and vipTip A's benefitText.
                    if (viewModel.kidFilterMode.intValue == 0) {
                        // An empty list gives an empty goodsId and tip rather than null.
                        viewModel.selectedGoodsId.value = (viewModel.vipGoods.firstOrNull()?.goodsId ?: "")
                        viewModel.vipTip.value = (viewModel.vipGoods.firstOrNull()?.benefitText ?: "")
                    } else {
                        viewModel.selectedGoodsId.value = (viewModel.extraGoods.firstOrNull()?.goodsId ?: "")
                        viewModel.vipTip.value = (viewModel.extraGoods.firstOrNull()?.benefitText ?: "")
                    }
                }
                // Only this flag reaches the refresh bookkeeping; it is true under the same
                // condition that guarded the goods update above.
                val isOkSuccess = wrapper.isSuccess() && wrapper.data != null
                // partDone and pendingParts are Ref boxes passed by reference, so any change made
                // to them through this call is seen by every holder of the same boxes.
                PayViewModel.notifyRefreshPartDone(partDone, pendingParts, viewModel, isOkSuccess)
            }

    /**
     * Called for every HTTP reply; a 2xx status goes on to body parsing, any other status is
     * reported as a failure carrying the HTTP code as text.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // Same pending-call removal as in onFailure, done before the body is read.
        RetrofitUtil.getPendingCalls()?.remove(tag)
                if (response.isSuccessful) {
                    val body = response.body()
                    // A successful status with no body is reported like a transport failure, with
                    // code "-1000".
                    if (body == null) {
                        val wrapper = NetWorkResponse<GetGoodsInfoResData>(
                            code = "-1000",
                            msg = getString2(R.string.network_error),
                            status = NetWorkStatus.Failure
                        )
                        if (wrapper.isSuccess() && wrapper.data != null) {
                            viewModel.vipGoods.clear()
                            viewModel.extraGoods.clear()
                            (viewModel.vipGoods).addAll((wrapper.data?.single ?: emptyList()))
                            (viewModel.extraGoods).addAll((wrapper.data?.family ?: emptyList()))
                            if (viewModel.kidFilterMode.intValue == 0) {
                                viewModel.selectedGoodsId.value = (viewModel.vipGoods.firstOrNull()?.goodsId ?: "")
                                viewModel.vipTip.value = (viewModel.vipGoods.firstOrNull()?.benefitText ?: "")
                            } else {
                                viewModel.selectedGoodsId.value = (viewModel.extraGoods.firstOrNull()?.goodsId ?: "")
                                viewModel.vipTip.value = (viewModel.extraGoods.firstOrNull()?.benefitText ?: "")
                            }
                        }
                        val isOkSuccess = wrapper.isSuccess() && wrapper.data != null
                        PayViewModel.notifyRefreshPartDone(partDone, pendingParts, viewModel, isOkSuccess)
                        // Returning here keeps the parsing below from running on a missing body.
                        return
                    }
                    // Code and message of the server response, reused if parsing its data fails
                    var code: String? = ""
                    var msg: String? = ""
                        try {
                            // ResponseBody.string consumes the stream, so the text is kept in
                            // bodyString and reused later when parseRawData asks for the raw data
                            // member.
                            val bodyString = body.string()
                            val gson = Gson()
                            // Parsing with the raw NetWorkResponse class leaves data without its
                            // generic type, so Gson fills it with plain maps, lists or primitives;
                            // malformed JSON throws here and ends in the catch with code "-1001".
                            val networkResponse = gson.fromJson(bodyString, NetWorkResponse::class.java)
                            // The server date is stored before any code check, so every parsed
                            // reply, including the error codes below, updates it.
                            ServerDateStore.setServerDate(networkResponse.serverDate)
                            Logger.error(
                                "-----",
                                "---tag:::"+tag+"---code::::"+networkResponse.code
                            )

                            // Code 1001 hides the loading indicator first when hideLoading is set,
                            // then reports a failure; data is set to null, so the goods guard
                            // below cannot pass and false is reported.
                            if (networkResponse.code == "1001") {
                                if (hideLoading) Interfaces.userProvider.hideLoading()
                                val wrapper = NetWorkResponse<GetGoodsInfoResData>(
                                    code = networkResponse.code,
                                    msg = networkResponse.msg ?: "",
                                    data = null,
                                    status = NetWorkStatus.Failure,
                                    serverDate = networkResponse.serverDate
                                )
                                if (wrapper.isSuccess() && wrapper.data != null) {
                                    viewModel.vipGoods.clear()
                                    viewModel.extraGoods.clear()
                                    (viewModel.vipGoods).addAll((wrapper.data?.single ?: emptyList()))
                                    (viewModel.extraGoods).addAll((wrapper.data?.family ?: emptyList()))
                                    if (viewModel.kidFilterMode.intValue == 0) {
                                        viewModel.selectedGoodsId.value = (viewModel.vipGoods.firstOrNull()?.goodsId ?: "")
                                        viewModel.vipTip.value = (viewModel.vipGoods.firstOrNull()?.benefitText ?: "")
                                    } else {
                                        viewModel.selectedGoodsId.value = (viewModel.extraGoods.firstOrNull()?.goodsId ?: "")
                                        viewModel.vipTip.value = (viewModel.extraGoods.firstOrNull()?.benefitText ?: "")
                                    }
                                }
                                val isOkSuccess = wrapper.isSuccess() && wrapper.data != null
                                PayViewModel.notifyRefreshPartDone(partDone, pendingParts, viewModel, isOkSuccess)
                                // Returning skips the badge handling and data parsing for this
                                // code.
                                return
                            }

                            // Codes 103 and 105 are reported as failures unless the tag is the
                            // sign-in path; a sign-in request with these codes falls through to
                            // the normal handling below, where its wrapper gets Success status.
                            if (
                                (networkResponse.code == "103" || networkResponse.code == "105")
                                && tag != "api/app/v1/user/signIn"
                            ) {
                                // With data null the goods are left as they are and the reported
                                // flag is false.
                                val wrapper = NetWorkResponse<GetGoodsInfoResData>(
                                    code = networkResponse.code,
                                    msg = networkResponse.msg ?: "",
                                    data = null,
                                    status = NetWorkStatus.Failure,
                                    serverDate = networkResponse.serverDate
                                )
                                if (wrapper.isSuccess() && wrapper.data != null) {
                                    viewModel.vipGoods.clear()
                                    viewModel.extraGoods.clear()
                                    (viewModel.vipGoods).addAll((wrapper.data?.single ?: emptyList()))
                                    (viewModel.extraGoods).addAll((wrapper.data?.family ?: emptyList()))
                                    if (viewModel.kidFilterMode.intValue == 0) {
                                        viewModel.selectedGoodsId.value = (viewModel.vipGoods.firstOrNull()?.goodsId ?: "")
                                        viewModel.vipTip.value = (viewModel.vipGoods.firstOrNull()?.benefitText ?: "")
                                    } else {
                                        viewModel.selectedGoodsId.value = (viewModel.extraGoods.firstOrNull()?.goodsId ?: "")
                                        viewModel.vipTip.value = (viewModel.extraGoods.firstOrNull()?.benefitText ?: "")
                                    }
                                }
                                val isOkSuccess = wrapper.isSuccess() && wrapper.data != null
                                PayViewModel.notifyRefreshPartDone(partDone, pendingParts, viewModel, isOkSuccess)
                                // Unlike the 1001 branch, the loading indicator is hidden only
                                // after notifyRefreshPartDone has run.
                                if (hideLoading) Interfaces.userProvider.hideLoading()
                                return
                            }

                            // Code 2007 first signals an expired sign-in to the user provider,
                            // then reports a failure without data; hideLoading is not consulted on
                            // this path.
                            if (networkResponse.code == "2007") {
                                Interfaces.userProvider.onSignInExpired()
                                val wrapper = NetWorkResponse<GetGoodsInfoResData>(
                                    code = "2007",
                                    msg = networkResponse.msg ?: "",
                                    data = null,
                                    status = NetWorkStatus.Failure,
                                    serverDate = networkResponse.serverDate
                                )
                                if (wrapper.isSuccess() && wrapper.data != null) {
                                    viewModel.vipGoods.clear()
                                    viewModel.extraGoods.clear()
                                    (viewModel.vipGoods).addAll((wrapper.data?.single ?: emptyList()))
                                    (viewModel.extraGoods).addAll((wrapper.data?.family ?: emptyList()))
                                    if (viewModel.kidFilterMode.intValue == 0) {
                                        viewModel.selectedGoodsId.value = (viewModel.vipGoods.firstOrNull()?.goodsId ?: "")
                                        viewModel.vipTip.value = (viewModel.vipGoods.firstOrNull()?.benefitText ?: "")
                                    } else {
                                        viewModel.selectedGoodsId.value = (viewModel.extraGoods.firstOrNull()?.goodsId ?: "")
                                        viewModel.vipTip.value = (viewModel.extraGoods.firstOrNull()?.benefitText ?: "")
                                    }
                                }
                                val isOkSuccess = wrapper.isSuccess() && wrapper.data != null
                                PayViewModel.notifyRefreshPartDone(partDone, pendingParts, viewModel, isOkSuccess)
                                return
                            }

                            // A badge extra is handled for any reply that gets this far, whether
                            // or not it carries data.
                            val extra = networkResponse.extra
                            if (extra != null && extra.type == "badge") {
                                val medals = extra.data
                                // A null or empty medal list leaves the current medals untouched.
                                if (!medals.isNullOrEmpty()) {
                                    // Clearing before adding replaces the medals wholesale, so the
                                    // provider holds exactly the medals of this reply before
                                    // refreshMedals runs.
                                    Interfaces.userProvider.medalList.clear()
                                    Interfaces.userProvider.medalList.addAll(extra.data!!)
                                    Interfaces.userProvider.refreshMedals()
                                }
                            }

                            // A reply without data gets Success status but, with data null, never
                            // passes the goods guard, so the lists stay as they were and false is
                            // reported; a missing code becomes "-1000".
                            if (networkResponse.data == null) {
                                val wrapper = NetWorkResponse<GetGoodsInfoResData>(
                                    code = networkResponse.code ?: "-1000",
                                    msg = networkResponse.msg ?: "",
                                    data = null,
                                    status = NetWorkStatus.Success,
                                    serverDate = networkResponse.serverDate
                                )
                                if (wrapper.isSuccess() && wrapper.data != null) {
                                    viewModel.vipGoods.clear()
                                    viewModel.extraGoods.clear()
                                    (viewModel.vipGoods).addAll((wrapper.data?.single ?: emptyList()))
                                    (viewModel.extraGoods).addAll((wrapper.data?.family ?: emptyList()))
                                    if (viewModel.kidFilterMode.intValue == 0) {
                                        viewModel.selectedGoodsId.value = (viewModel.vipGoods.firstOrNull()?.goodsId ?: "")
                                        viewModel.vipTip.value = (viewModel.vipGoods.firstOrNull()?.benefitText ?: "")
                                    } else {
                                        viewModel.selectedGoodsId.value = (viewModel.extraGoods.firstOrNull()?.goodsId ?: "")
                                        viewModel.vipTip.value = (viewModel.extraGoods.firstOrNull()?.benefitText ?: "")
                                    }
                                }
                                val isOkSuccess = wrapper.isSuccess() && wrapper.data != null
                                PayViewModel.notifyRefreshPartDone(partDone, pendingParts, viewModel, isOkSuccess)
                            } else {
                                // Code and message are captured only now, so an exception from the
                                // typed parse below keeps the server's values, while an exception
                                // earlier leaves them empty.
                                msg = networkResponse.msg
                                code = networkResponse.code
                                // The anonymous TypeToken subclass carries GetGoodsInfoResData as
                                // the target type for Gson.
                                val dataType = object : TypeToken<GetGoodsInfoResData>() {}.type
                                // The untyped data goes through toJson and back to become
                                // GetGoodsInfoResData; if Gson returns null, the !! throws and the
                                // catch reports a failure.
                                val parsedData: GetGoodsInfoResData =
                                    gson.fromJson<GetGoodsInfoResData>(gson.toJson(networkResponse.data), dataType)!!

                                // parseRawData only adds rawData to the wrapper; the goods update
                                // that follows is the same in both branches.
                                if (parseRawData) {
                                    // Reparses the saved body text as a JSON tree to read the data
                                    // member as it was sent.
                                    val jsonObject = JsonParser.parseString(bodyString).asJsonObject
                                    val rawDataElement = jsonObject.get("data")

                                    // The data member becomes text: an object or array turns into
                                    // compact JSON, a primitive into its plain value, so
                                    // {"data":"abc"} gives abc and {"data":5} gives 5, and JSON
                                    // null gives an empty string.
                                    val rawDataString = when {
                                        rawDataElement.isJsonObject -> Gson().toJson(rawDataElement.asJsonObject)
                                        rawDataElement.isJsonArray -> Gson().toJson(rawDataElement.asJsonArray)
                                        rawDataElement.isJsonPrimitive -> rawDataElement.asString
                                        rawDataElement.isJsonNull -> ""
                                        else -> ""
                                    }

                                    val wrapper = NetWorkResponse<GetGoodsInfoResData>(
                                        code = networkResponse.code ?: "-1000",
                                        msg = networkResponse.msg ?: "",
                                        data = parsedData,
                                        rawData = rawDataString,
                                        status = NetWorkStatus.Success,
                                        serverDate = networkResponse.serverDate
                                    )
                                    // parsedData is non-null here, so the goods are replaced
                                    // whenever the wrapper's isSuccess holds.
                                    if (wrapper.isSuccess() && wrapper.data != null) {
                                        viewModel.vipGoods.clear()
                                        viewModel.extraGoods.clear()
                                        (viewModel.vipGoods).addAll((wrapper.data?.single ?: emptyList()))
                                        (viewModel.extraGoods).addAll((wrapper.data?.family ?: emptyList()))
                                        // With single [A, B], family [C] and kidFilterMode 1, the
                                        // else branch selects C's goodsId and benefitText.
                                        if (viewModel.kidFilterMode.intValue == 0) {
                                            viewModel.selectedGoodsId.value = (viewModel.vipGoods.firstOrNull()?.goodsId ?: "")
                                            viewModel.vipTip.value = (viewModel.vipGoods.firstOrNull()?.benefitText ?: "")
                                        } else {
                                            viewModel.selectedGoodsId.value = (viewModel.extraGoods.firstOrNull()?.goodsId ?: "")
                                            viewModel.vipTip.value = (viewModel.extraGoods.firstOrNull()?.benefitText ?: "")
                                        }
                                    }
                                    val isOkSuccess = wrapper.isSuccess() && wrapper.data != null
                                    // Reports true only when the goods update above ran.
                                    PayViewModel.notifyRefreshPartDone(partDone, pendingParts, viewModel, isOkSuccess)
                                } else {
                                    // Same wrapper as the raw-data branch but without rawData.
                                    val wrapper = NetWorkResponse<GetGoodsInfoResData>(
                                        code = networkResponse.code ?: "-1000",
                                        msg = networkResponse.msg ?: "",
                                        data = parsedData,
                                        status = NetWorkStatus.Success,
                                        serverDate = networkResponse.serverDate
                                    )
                                    if (wrapper.isSuccess() && wrapper.data != null) {
                                        viewModel.vipGoods.clear()
                                        viewModel.extraGoods.clear()
                                        (viewModel.vipGoods).addAll((wrapper.data?.single ?: emptyList()))
                                        (viewModel.extraGoods).addAll((wrapper.data?.family ?: emptyList()))
                                        if (viewModel.kidFilterMode.intValue == 0) {
                                            viewModel.selectedGoodsId.value = (viewModel.vipGoods.firstOrNull()?.goodsId ?: "")
                                            viewModel.vipTip.value = (viewModel.vipGoods.firstOrNull()?.benefitText ?: "")
                                        } else {
                                            viewModel.selectedGoodsId.value = (viewModel.extraGoods.firstOrNull()?.goodsId ?: "")
                                            viewModel.vipTip.value = (viewModel.extraGoods.firstOrNull()?.benefitText ?: "")
                                        }
                                    }
                                    val isOkSuccess = wrapper.isSuccess() && wrapper.data != null
                                    // Reports the parsed outcome for the branch without raw data.
                                    PayViewModel.notifyRefreshPartDone(partDone, pendingParts, viewModel, isOkSuccess)
                                }
                            }
                        } catch (e: Exception) {
                            // Any exception thrown in the try block lands here and is logged under
                            // the RetrofitUtil tag with its message, or an empty string when it
                            // has none.
                            Logger.error("RetrofitUtil", e.message ?: "")
                            // A null or empty code becomes "-1001"; for malformed JSON code is
                            // still "" and becomes "-1001", while a failure in the typed parse
                            // keeps the server code captured earlier.
                            code = if (code.isNullOrEmpty()) {
                                "-1001"
                            } else {
                                code
                            }

                            // A null or empty message falls back to the localized network error
                            // string.
                            msg = if (msg.isNullOrEmpty()) {
                                getString2(R.string.network_error)
                            } else {
                                msg
                            }
                            // The wrapper carries the resolved code and message with Failure
                            // status.
                            val wrapper = NetWorkResponse<GetGoodsInfoResData>(
                                code = code,
                                msg = msg,
                                status = NetWorkStatus.Failure
                            )
                            if (wrapper.isSuccess() && wrapper.data != null) {
                                viewModel.vipGoods.clear()
                                viewModel.extraGoods.clear()
                                (viewModel.vipGoods).addAll((wrapper.data?.single ?: emptyList()))
                                (viewModel.extraGoods).addAll((wrapper.data?.family ?: emptyList()))
                                if (viewModel.kidFilterMode.intValue == 0) {
                                    viewModel.selectedGoodsId.value = (viewModel.vipGoods.firstOrNull()?.goodsId ?: "")
                                    viewModel.vipTip.value = (viewModel.vipGoods.firstOrNull()?.benefitText ?: "")
                                } else {
                                    viewModel.selectedGoodsId.value = (viewModel.extraGoods.firstOrNull()?.goodsId ?: "")
                                    viewModel.vipTip.value = (viewModel.extraGoods.firstOrNull()?.benefitText ?: "")
                                }
                            }
                            val isOkSuccess = wrapper.isSuccess() && wrapper.data != null
                            // The bookkeeping is called on the exception path too, with the flag
                            // from this wrapper.
                            PayViewModel.notifyRefreshPartDone(partDone, pendingParts, viewModel, isOkSuccess)
                        }
                } else {
                    // The body is not read for non-2xx statuses; a 500 reply, for example, becomes
                    // code "500" with the reply's status message, or an empty message if none is
                    // given.
                    val msgStr = response.message() ?: ""
                    val wrapper = NetWorkResponse<GetGoodsInfoResData>(
                        code = response.code().toString(),
                        msg = msgStr,
                        status = NetWorkStatus.Failure
                    )
                    // Same guarded goods update; with Failure status it depends on what isSuccess
                    // returns for this wrapper.
                    if (wrapper.isSuccess() && wrapper.data != null) {
                        viewModel.vipGoods.clear()
                        viewModel.extraGoods.clear()
                        (viewModel.vipGoods).addAll((wrapper.data?.single ?: emptyList()))
                        (viewModel.extraGoods).addAll((wrapper.data?.family ?: emptyList()))
                        if (viewModel.kidFilterMode.intValue == 0) {
                            viewModel.selectedGoodsId.value = (viewModel.vipGoods.firstOrNull()?.goodsId ?: "")
                            viewModel.vipTip.value = (viewModel.vipGoods.firstOrNull()?.benefitText ?: "")
                        } else {
                            viewModel.selectedGoodsId.value = (viewModel.extraGoods.firstOrNull()?.goodsId ?: "")
                            viewModel.vipTip.value = (viewModel.extraGoods.firstOrNull()?.benefitText ?: "")
                        }
                    }
                    val isOkSuccess = wrapper.isSuccess() && wrapper.data != null
                    // Reports the HTTP error outcome to the shared refresh bookkeeping.
                    PayViewModel.notifyRefreshPartDone(partDone, pendingParts, viewModel, isOkSuccess)
                }
            }
}
