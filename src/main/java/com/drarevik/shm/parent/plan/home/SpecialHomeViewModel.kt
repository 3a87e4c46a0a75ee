/*
 * Loads a kid's plan list from the server and turns it into a flat list of rows that Compose can
 * observe, for a plan home screen. Creating the ViewModel triggers loadPlanList, which posts the
 * current kid id, stores the pending call in RetrofitUtil's call map under its path, and handles
 * the reply later in a Retrofit callback. Every outcome (transport failure, special app codes,
 * HTTP error, empty body, parse error or a normal reply) is wrapped in a NetWorkResponse and then
 * runs the same step. A successful response that carries data clears planItems and rebuilds it as
 * a header, section labels, plan rows, a create row and a spacer; any other response raises
 * errorState. Every callback path writes loadingState back to false, and replies that carry a
 * badge extra also refresh the user provider's medal list.
 */
package com.drarevik.shm.parent.plan.home

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.util.DensityUtil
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
import java.lang.reflect.Type
import Res.R.string as RR

/**
 * All screen state lives in Compose snapshot objects, so any composable that reads planItems,
 * errorState or loadingState recomposes when the callback changes them. Being a ViewModel, the
 * instance and its rows outlive configuration changes of the screen that owns it.
 */
class SpecialHomeViewModel : ViewModel() {
    /**
     * Holds two kinds of rows mixed together: plan entries decoded from the server, whose type is
     * overwritten to Data, and synthetic rows made by newLabelItem with the fixed ids "1" to "6".
     * The list is replaced as a whole (clear, then re-add) only when a load succeeds with data. A
     * failed load leaves the previous rows in place, so earlier plans stay visible next to
     * errorState.
     */
    val planItems = mutableStateListOf<PlanItem>()
    /**
     * Set back to false at the start of each load and raised by any path whose response is not a
     * success with data. Only the next loadPlanList call clears it again.
     */
    val errorState = mutableStateOf(false)
    /**
     * Becomes true only when loadPlanList is called with showLoading = true, yet every callback
     * path writes false. It therefore reflects only loads that asked for it; a silent load leaves
     * it false from start to finish.
     */
    val loadingState = mutableStateOf(false)

    /**
     * 40 dp converted to pixels through DensityUtil, computed once when the ViewModel is
     * constructed. It is public so callers can read it.
     */
    val paddingPx = DensityUtil.dp2px(40)

    /**
     * Starts a silent load (showLoading false) as soon as the ViewModel exists, so the first fetch
     * never turns loadingState true.
     */
    init {
        loadPlanList()
    }

    /**
     * Builds a synthetic row that carries only an id, a text and a row type, with every other
     * PlanItem constructor slot set to null. Callers pass a fixed id string for each row kind, so
     * within one rebuild each id appears at most once.
     */
    private fun newLabelItem(labelId: String, label: String, type: PlanItemType = PlanItemType.Label): PlanItem {
        return PlanItem(labelId, label, null, null, null, null, null, null, null, null, null, null, type, null)
    }

    /**
     * Fires one asynchronous POST and returns at once; planItems, errorState and loadingState
     * change later, inside the callback. A call made while a showLoading load is running is
     * ignored. After a silent load, which is the default, a second call goes through, enqueues
     * another request and overwrites the call-map entry for the same path.
     */
    fun loadPlanList(showLoading : Boolean = false) {
        // This blocks re-entry only when an earlier call set loadingState. For example, the call
        // from init leaves it false, so a second call made during that first load starts a second
        // request.
        if (loadingState.value) return
        if (showLoading) {
            loadingState.value = true
        }
        // Cleared before the request so that a retry hides the previous error while it runs. It
        // becomes true again only if this new load fails.
        errorState.value = false
        // The endpoint path is also the key in RetrofitUtil's call map and the value compared
        // against the sign-in path in the 103/105 check below.
        val tag = "api/app/v2/plan/list"
        // Fixed to true, so both session-ending branches (code 1001 and codes 103/105) always call
        // logout.
        val clearSession = true
        // Fixed to false, so the raw-JSON block below is skipped and stringData is passed as an
        // empty string.
        val parseRawData = false
        // Sends only the current kid id, read once from the user provider's state when the call is
        // built. After switching kid, the rows refresh only when loadPlanList is called again.
        val params = mapOf(
            "kidId" to Interfaces.getUserProvider().getKidIdState().value
        )
        // The generic post(tag, params) returns a Call of raw ResponseBody, so all JSON decoding
        // is done by hand in onResponse.
        val fRequest = RetrofitUtil
            .getApiService()
            .post(tag, params)

        // Registers the pending call under its path so that code holding the map can reach it by
        // tag. Both callbacks remove the entry when they run.
        RetrofitUtil.getCallMap()[tag] = fRequest

        // Retrofit invokes exactly one of onFailure or onResponse for each enqueued call.
        fRequest.enqueue(object : Callback<ResponseBody> {
            // Handles a transport-level failure, such as no connection, a timeout or a cancelled
            // call. It wraps the fixed code "-1000" with a localized message and status Failure,
            // passes no plan data, and then runs the shared rebuild-or-error step.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Drops the map entry first, so a finished call can no longer be reached by its
                // tag.
                RetrofitUtil.getCallMap()?.remove(tag)
                val netWorkRes = NetWorkResponse<PlanListResData>("-1000", getString2( R.string.a), status = NetWorkStatus.Failure)
                // This rebuild-or-error step is repeated after every outcome below. Only a
                // response that reports success and carries data replaces the rows; anything else
                // sets errorState and leaves planItems untouched.
                if (netWorkRes.isSuccess() && netWorkRes.data != null) {
                    // Clearing first makes the rebuild a full replacement rather than an append,
                    // so repeated loads never duplicate rows.
                    planItems.clear()
                    // The header row with id "1" and empty text always comes first.
                    planItems.add(
                        newLabelItem(
                            "1",
                            "",
                            PlanItemType.Header,
                        )
                    )
                    // Section label "2", with text from RR.h7, comes before the current plans. It
                    // is added even when that list is empty or null.
                    planItems.add(
                        newLabelItem(
                            "2",
                            getString2( RR.h7)
                        )
                    )
                    // Server rows are changed in place so the UI can tell them apart from
                    // synthetic rows by their type. A null currentPlans adds no rows.
                    netWorkRes.data?.currentPlans?.forEach {
                        it.type = PlanItemType.Data
                        planItems.add(it)
                    }
                    // The create row "6" sits between the current plans and the optional sections,
                    // so every successful rebuild contains it.
                    planItems.add(
                        newLabelItem(
                            "6",
                            getString2( RR.g7),
                            PlanItemType.Create,
                        )
                    )
                    // A null pausedPlans skips the whole section. An empty list adds nothing
                    // either, because the label "3" appears only when there is at least one paused
                    // plan.
                    if (netWorkRes.data?.pausedPlans != null) {
                        if (netWorkRes.data?.pausedPlans?.isNotEmpty() == true) {
                            planItems.add(
                                newLabelItem(
                                    "3",
                                    getString2( RR.j7)
                                )
                            )
                        }
                        netWorkRes.data?.pausedPlans?.forEach {
                            it.type = PlanItemType.Data
                            planItems.add(it)
                        }
                    }
                    // Recently completed plans follow the same rule with label "4". For example,
                    // two current plans, an empty pausedPlans and a null recentCompletedPlans give
                    // six rows: header, label "2", the two plans, the create row and the spacer.
                    if (netWorkRes.data?.recentCompletedPlans != null) {
                        if (netWorkRes.data?.recentCompletedPlans?.isNotEmpty() == true) {
                            planItems.add(
                                newLabelItem(
                                    "4",
                                    getString2( RR.i7)
                                )
                            )
                        }
                        netWorkRes.data?.recentCompletedPlans?.forEach {
                            it.type = PlanItemType.Data
                            planItems.add(it)
                        }
                    }
                    // The spacer "5" closes every rebuilt list.
                    planItems.add(
                        newLabelItem(
                            "5",
                            "",
                            PlanItemType.Spacer,
                        )
                    )
                } else {
                    // On failure the previously shown rows stay; only the flag changes.
                    errorState.value = true
                }
                // Reset on both outcomes, so the guard at the top of loadPlanList does not block
                // later calls.
                loadingState.value = false
            }

            // Runs for any HTTP reply. A 2xx reply with a body is decoded and routed by its
            // app-level code, and a 2xx reply with no body gets a fixed failure response. Every
            // 2xx path returns early, so the HTTP-error block at the end handles only non-2xx
            // statuses.
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                // Removed before any decoding, so the entry is gone even if parsing throws.
                RetrofitUtil.getCallMap()?.remove(tag)

                // isSuccessful means an HTTP status from 200 to 299. App-level errors inside the
                // JSON are handled separately below.
                if (response.isSuccessful) {
                    val responseBody = response.body()
                    if (responseBody != null) {
                        // msg and jsoncode stay empty until a data field is found. This lets the
                        // catch block tell an early failure, such as a malformed body, from one
                        // during data conversion, which keeps the server's code and message.
                        var msg = ""
                        var jsoncode = ""
                        // Any exception in this block ends up in the catch and then in the failure
                        // response after it. That includes the !! on the converted data and errors
                        // thrown while rebuilding rows.
                        try {
                            // 取出body中的String数据，此String数据即为json数据
                            val jsonBody = responseBody.string()
                            // 创建一个gson对象
                            val gson = Gson()
                            // 解析 json数据返回回调对象
                            val jsonObj =
                                gson.fromJson(jsonBody, NetWorkResponse::class.java)
                            // Records the server date from every decoded reply before any code is
                            // checked, so replies with session-error codes update it too.
                            ServerDateStore.setServerDate(jsonObj.serverDate)

                            // Logs the path and app code at error level for every decoded reply,
                            // whatever the outcome.
                            Logger.error("-----", "---tag:::$tag---code::::${jsonObj.code}")
                            // For app code "1001", logout runs before the state update. The
                            // response has no data, and the method returns early without reaching
                            // the badge or data handling.
                            if(jsonObj.code == "1001"){
                                if(clearSession){
                                    Interfaces.getUserProvider().logout()
                                }
                                // Built with null data and status Failure, but it still goes
                                // through the same rebuild-or-error step as the other outcomes.
                                val netWorkRes = NetWorkResponse<PlanListResData>(
                                    jsonObj.code,
                                    jsonObj.msg ?: "",
                                    null,
                                    serverDate = jsonObj.serverDate,
                                    status = NetWorkStatus.Failure
                                )
                                if (netWorkRes.isSuccess() && netWorkRes.data != null) {
                                    planItems.clear()
                                    planItems.add(
                                        newLabelItem(
                                            "1",
                                            "",
                                            PlanItemType.Header,
                                        )
                                    )
                                    planItems.add(
                                        newLabelItem(
                                            "2",
                                            getString2( RR.h7)
                                        )
                                    )
                                    netWorkRes.data?.currentPlans?.forEach {
                                        it.type = PlanItemType.Data
                                        planItems.add(it)
                                    }
                                    planItems.add(
                                        newLabelItem(
                                            "6",
                                            getString2( RR.g7),
                                            PlanItemType.Create,
                                        )
                                    )
                                    if (netWorkRes.data?.pausedPlans != null) {
                                        if (netWorkRes.data?.pausedPlans?.isNotEmpty() == true) {
                                            planItems.add(
                                                newLabelItem(
                                                    "3",
                                                    getString2( RR.j7),
                                                )
                                            )
                                        }
                                        netWorkRes.data?.pausedPlans?.forEach {
                                            it.type = PlanItemType.Data
                                            planItems.add(it)
                                        }
                                    }

                                    if (netWorkRes.data?.recentCompletedPlans != null) {
                                        if (netWorkRes.data?.recentCompletedPlans?.isNotEmpty() == true) {
                                            planItems.add(
                                                newLabelItem(
                                                    "4",
                                                    getString2( RR.i7),
                                                )
                                            )
                                        }
                                        netWorkRes.data?.recentCompletedPlans?.forEach {
                                            it.type = PlanItemType.Data
                                            planItems.add(it)
                                        }
                                    }
                                    planItems.add(
                                        newLabelItem(
                                            "5",
                                            "",
                                            PlanItemType.Spacer,
                                        )
                                    )
                                } else {
                                    // For code 1001 this flag is set after logout has already run.
                                    errorState.value = true
                                }
                                // Written before the early return, so this exit does not leave a
                                // showLoading load stuck in the loading state.
                                loadingState.value = false
                                // Skips badge storage and data conversion for this code.
                                return
                            }

                            //"103"或"105"，且请求的接口不是"api/app/v1/user/signIn"
                            if ((jsonObj.code == "103" || jsonObj.code == "105") && tag != "api/app/v1/user/signIn") {
                                // Codes "103" and "105" reach here. The tag comparison is always
                                // true, because tag holds the plan-list path and not the sign-in
                                // path, so only the code decides.
                                val netWorkRes = NetWorkResponse<PlanListResData>(
                                    jsonObj.code,
                                    jsonObj.msg ?: "",
                                    null,
                                    serverDate = jsonObj.serverDate,
                                    status = NetWorkStatus.Failure
                                )
                                if (netWorkRes.isSuccess() && netWorkRes.data != null) {
                                    planItems.clear()
                                    planItems.add(
                                        newLabelItem(
                                            "1",
                                            "",
                                            PlanItemType.Header,
                                        )
                                    )
                                    planItems.add(
                                        newLabelItem(
                                            "2",
                                            getString2( RR.h7)
                                        )
                                    )
                                    netWorkRes.data?.currentPlans?.forEach {
                                        it.type = PlanItemType.Data
                                        planItems.add(it)
                                    }
                                    planItems.add(
                                        newLabelItem(
                                            "6",
                                            getString2( RR.g7),
                                            PlanItemType.Create,
                                        )
                                    )
                                    if (netWorkRes.data?.pausedPlans != null) {
                                        if (netWorkRes.data?.pausedPlans?.isNotEmpty() == true) {
                                            planItems.add(
                                                newLabelItem(
                                                    "3",
                                                    getString2( RR.j7),
                                                )
                                            )
                                        }
                                        netWorkRes.data?.pausedPlans?.forEach {
                                            it.type = PlanItemType.Data
                                            planItems.add(it)
                                        }
                                    }
                                    if (netWorkRes.data?.recentCompletedPlans != null) {
                                        if (netWorkRes.data?.recentCompletedPlans?.isNotEmpty() == true) {
                                            planItems.add(
                                                newLabelItem(
                                                    "4",
                                                    getString2( RR.i7),
                                                )
                                            )
                                        }
                                        netWorkRes.data?.recentCompletedPlans?.forEach {
                                            it.type = PlanItemType.Data
                                            planItems.add(it)
                                        }
                                    }
                                    planItems.add(
                                        newLabelItem(
                                            "5",
                                            "",
                                            PlanItemType.Spacer,
                                        )
                                    )
                                } else {
                                    // Unlike the 1001 branch, the error flag here is set before
                                    // logout.
                                    errorState.value = true
                                }
                                // Both flags are written before logout, the reverse of the order
                                // in the 1001 branch.
                                loadingState.value = false
                                if(clearSession){
                                    Interfaces.getUserProvider().logout()
                                }
                                // Return skips badge handling and data conversion for codes 103
                                // and 105.
                                return
                            }

                            //"2007"
                            if (jsonObj.code == "2007") {
                                // Code "2007" calls the user provider's handler first and does not
                                // log out. Its failure response uses the literal "2007" as its
                                // code.
                                Interfaces.getUserProvider().handleCode2007()
                                val netWorkRes = NetWorkResponse<PlanListResData>(
                                    "2007",
                                    jsonObj.msg ?: "",
                                    null,
                                    serverDate = jsonObj.serverDate,
                                    status = NetWorkStatus.Failure
                                )
                                if (netWorkRes.isSuccess() && netWorkRes.data != null) {
                                    planItems.clear()
                                    planItems.add(
                                        newLabelItem(
                                            "1",
                                            "",
                                            PlanItemType.Header,
                                        )
                                    )
                                    planItems.add(
                                        newLabelItem(
                                            "2",
                                            getString2( RR.h7)
                                        )
                                    )
                                    netWorkRes.data?.currentPlans?.forEach {
                                        it.type = PlanItemType.Data
                                        planItems.add(it)
                                    }
                                    planItems.add(
                                        newLabelItem(
                                            "6",
                                            getString2( RR.g7),
                                            PlanItemType.Create,
                                        )
                                    )
                                    if (netWorkRes.data?.pausedPlans != null) {
                                        if (netWorkRes.data?.pausedPlans?.isNotEmpty() == true) {
                                            planItems.add(
                                                newLabelItem(
                                                    "3",
                                                    getString2( RR.j7),
                                                )
                                            )
                                        }
                                        netWorkRes.data?.pausedPlans?.forEach {
                                            it.type = PlanItemType.Data
                                            planItems.add(it)
                                        }
                                    }
                                    if (netWorkRes.data?.recentCompletedPlans != null) {
                                        if (netWorkRes.data?.recentCompletedPlans?.isNotEmpty() == true) {
                                            planItems.add(
                                                newLabelItem(
                                                    "4",
                                                    getString2( RR.i7),
                                                )
                                            )
                                        }
                                        netWorkRes.data?.recentCompletedPlans?.forEach {
                                            it.type = PlanItemType.Data
                                            planItems.add(it)
                                        }
                                    }
                                    planItems.add(
                                        newLabelItem(
                                            "5",
                                            "",
                                            PlanItemType.Spacer,
                                        )
                                    )
                                } else {
                                    // Raised for code 2007 after the provider's handler has
                                    // already run.
                                    errorState.value = true
                                }
                                loadingState.value = false
                                // Like the other special codes, this return skips badge handling
                                // and data conversion.
                                return
                            }

                            //有勋章发放，则存储勋章
                            if (jsonObj.extra?.type == "badge") {
                                // Badge extras are checked on every reply that gets this far,
                                // whatever its code. A non-empty list replaces the provider's
                                // whole medal list; a missing or empty list leaves the stored
                                // medals as they are.
                                if (!jsonObj.extra?.data.isNullOrEmpty()) {
                                    Interfaces.getUserProvider().getMedalList().clear()
                                    Interfaces.getUserProvider().getMedalList().addAll(
                                        jsonObj.extra!!.data
                                    )
                                    // Called only after the list has been fully replaced, so
                                    // listeners see the new contents.
                                    Interfaces.getUserProvider().onMedalsUpdated()
                                }
                            }

                            // Branches on whether the reply has a data field at all. The app code
                            // is not checked here, so a reply with data is wrapped as Success
                            // whatever its code, and the success check below decides the rest.
                            if (jsonObj.data != null) {
                                // Saved before conversion, so if conversion throws, the catch
                                // keeps these values instead of the generic defaults.
                                msg = jsonObj.msg ?: ""
                                jsoncode = jsonObj.code ?: ""
                                // The body was first decoded through the raw NetWorkResponse
                                // class, so its data came back as generic maps and lists. Here it
                                // is written back to JSON and read again as PlanListResData, using
                                // a TypeToken for the target type.
                                val rType: Type =
                                    object : TypeToken<PlanListResData>() {}.type
                                // The !! turns a null conversion result into an exception, which
                                // the catch below handles.
                                val data =
                                    gson.fromJson<PlanListResData>(
                                        gson.toJson(jsonObj.data),
                                        rType
                                    )!!

                                // Stays empty unless parseRawData is set.
                                var dataJson: String? = ""

                                // When enabled, this keeps the data field's own text. Objects and
                                // arrays are serialized again, a primitive is taken as its string
                                // (a data value of 42 gives "42"), and JSON null or any other kind
                                // gives an empty string.
                                if (parseRawData) {
                                    // 解析原始JSON
                                    val jsonResponse =
                                        JsonParser.parseString(jsonBody)
                                            .asJsonObject

                                    // 获取data字段并转换为JSON字符串
                                    val rawDataElement = jsonResponse.get("data")
                                    dataJson = when {
                                        rawDataElement.isJsonObject -> Gson().toJson(
                                            rawDataElement.asJsonObject
                                        )

                                        rawDataElement.isJsonArray -> Gson().toJson(
                                            rawDataElement.asJsonArray
                                        )

                                        rawDataElement.isJsonPrimitive -> rawDataElement.asString
                                        rawDataElement.isJsonNull -> ""
                                        else -> ""
                                    }
                                }
                                // A missing code becomes "-1000". This is the only construction
                                // that passes converted plan data and status Success.
                                val netWorkRes =
                                    NetWorkResponse(
                                        jsonObj.code ?: "-1000",
                                        jsonObj.msg ?: "",
                                        data,
                                        serverDate = jsonObj.serverDate,
                                        status = NetWorkStatus.Success,
                                        stringData = dataJson
                                    )
                                // The normal path: a success response with data rebuilds the rows
                                // in the same order as in onFailure.
                                if (netWorkRes.isSuccess() && netWorkRes.data != null) {
                                    planItems.clear()
                                    planItems.add(
                                        newLabelItem(
                                            "1",
                                            "",
                                            PlanItemType.Header,
                                        )
                                    )
                                    planItems.add(
                                        newLabelItem(
                                            "2",
                                            getString2( RR.h7)
                                        )
                                    )
                                    // The decoded objects are new for each reply, so overwriting
                                    // their type affects only this load's rows.
                                    netWorkRes.data?.currentPlans?.forEach {
                                        it.type = PlanItemType.Data
                                        planItems.add(it)
                                    }
                                    planItems.add(
                                        newLabelItem(
                                            "6",
                                            getString2( RR.g7),
                                            PlanItemType.Create,
                                        )
                                    )
                                    // For example, a pausedPlans of [p] adds label "3" and then p,
                                    // while an empty recentCompletedPlans adds nothing at all.
                                    if (netWorkRes.data?.pausedPlans != null) {
                                        if (netWorkRes.data?.pausedPlans?.isNotEmpty() == true) {
                                            planItems.add(
                                                newLabelItem(
                                                    "3",
                                                    getString2( RR.j7),
                                                )
                                            )
                                        }
                                        netWorkRes.data?.pausedPlans?.forEach {
                                            it.type = PlanItemType.Data
                                            planItems.add(it)
                                        }
                                    }
                                    if (netWorkRes.data?.recentCompletedPlans != null) {
                                        if (netWorkRes.data?.recentCompletedPlans?.isNotEmpty() == true) {
                                            planItems.add(
                                                newLabelItem(
                                                    "4",
                                                    getString2( RR.i7),
                                                )
                                            )
                                        }
                                        netWorkRes.data?.recentCompletedPlans?.forEach {
                                            it.type = PlanItemType.Data
                                            planItems.add(it)
                                        }
                                    }
                                    planItems.add(
                                        newLabelItem(
                                            "5",
                                            "",
                                            PlanItemType.Spacer,
                                        )
                                    )
                                } else {
                                    // Reached when data is present but the response does not
                                    // report success; the old rows stay.
                                    errorState.value = true
                                }
                                // Cleared here; the return after this if-else ends the callback
                                // before the fallback code below the catch.
                                loadingState.value = false
                            } else {
                                // The reply has no data field. It is wrapped as Success, but with
                                // null in the position where the normal path passes the converted
                                // plans.
                                val netWorkRes =
                                    NetWorkResponse<PlanListResData>(
                                        jsonObj.code ?: "-1000",
                                        jsonObj.msg ?: "",
                                        null,
                                        serverDate = jsonObj.serverDate,
                                        status = NetWorkStatus.Success
                                    )
                                if (netWorkRes.isSuccess() && netWorkRes.data != null) {
                                    planItems.clear()
                                    planItems.add(
                                        newLabelItem(
                                            "1",
                                            "",
                                            PlanItemType.Header,
                                        )
                                    )
                                    planItems.add(
                                        newLabelItem(
                                            "2",
                                            getString2( RR.h7)
                                        )
                                    )
                                    netWorkRes.data?.currentPlans?.forEach {
                                        it.type = PlanItemType.Data
                                        planItems.add(it)
                                    }
                                    planItems.add(
                                        newLabelItem(
                                            "6",
                                            getString2( RR.g7),
                                            PlanItemType.Create,
                                        )
                                    )
                                    if (netWorkRes.data?.pausedPlans != null) {
                                        if (netWorkRes.data?.pausedPlans?.isNotEmpty() == true) {
                                            planItems.add(
                                                newLabelItem(
                                                    "3",
                                                    getString2( RR.j7),
                                                )
                                            )
                                        }
                                        netWorkRes.data?.pausedPlans?.forEach {
                                            it.type = PlanItemType.Data
                                            planItems.add(it)
                                        }
                                    }
                                    if (netWorkRes.data?.recentCompletedPlans != null) {
                                        if (netWorkRes.data?.recentCompletedPlans?.isNotEmpty() == true) {
                                            planItems.add(
                                                newLabelItem(
                                                    "4",
                                                    getString2( RR.i7),
                                                )
                                            )
                                        }
                                        netWorkRes.data?.recentCompletedPlans?.forEach {
                                            it.type = PlanItemType.Data
                                            planItems.add(it)
                                        }
                                    }
                                    planItems.add(
                                        newLabelItem(
                                            "5",
                                            "",
                                            PlanItemType.Spacer,
                                        )
                                    )
                                } else {
                                    // A reply without data that still fails the check keeps the
                                    // old rows and only raises the flag.
                                    errorState.value = true
                                }
                                // Written on this path too, before the shared return.
                                loadingState.value = false
                            }
                            // Normal end of decoding. Only an exception skips this return and
                            // reaches the fallback below the catch.
                            return
                        } catch (e: Exception) {
                            // Logs under the tag "RetrofitUtil" rather than under this class's
                            // name.
                            Logger.error("RetrofitUtil", e.message ?: "")
                            // For example, a body that is not valid JSON fails before jsoncode is
                            // set and gets "-1001". A data field that cannot be converted keeps
                            // the server code saved just before the conversion.
                            jsoncode = if (jsoncode.isEmpty()) "-1001" else jsoncode
                            msg =
                                if (msg.isEmpty()) getString2( R.string.a) else msg
                        }
                        // Fallback after any exception in decoding or rebuilding: status Failure,
                        // no data and no server date.
                        val netWorkRes =
                            NetWorkResponse<PlanListResData>(
                                jsoncode,
                                msg,
                                null,
                                status = NetWorkStatus.Failure
                            )
                        if (netWorkRes.isSuccess() && netWorkRes.data != null) {
                            planItems.clear()
                            planItems.add(
                                newLabelItem(
                                    "1",
                                    "",
                                    PlanItemType.Header,
                                )
                            )
                            planItems.add(
                                newLabelItem(
                                    "2",
                                    getString2( RR.h7)
                                )
                            )
                            netWorkRes.data?.currentPlans?.forEach {
                                it.type = PlanItemType.Data
                                planItems.add(it)
                            }
                            planItems.add(
                                newLabelItem(
                                    "6",
                                    getString2( RR.g7),
                                    PlanItemType.Create,
                                )
                            )
                            if (netWorkRes.data?.pausedPlans != null) {
                                if (netWorkRes.data?.pausedPlans?.isNotEmpty() == true) {
                                    planItems.add(
                                        newLabelItem(
                                            "3",
                                            getString2( RR.j7),
                                        )
                                    )
                                }
                                netWorkRes.data?.pausedPlans?.forEach {
                                    it.type = PlanItemType.Data
                                    planItems.add(it)
                                }
                            }
                            if (netWorkRes.data?.recentCompletedPlans != null) {
                                if (netWorkRes.data?.recentCompletedPlans?.isNotEmpty() == true) {
                                    planItems.add(
                                        newLabelItem(
                                            "4",
                                            getString2( RR.i7),
                                        )
                                    )
                                }
                                netWorkRes.data?.recentCompletedPlans?.forEach {
                                    it.type = PlanItemType.Data
                                    planItems.add(it)
                                }
                            }
                            planItems.add(
                                newLabelItem(
                                    "5",
                                    "",
                                    PlanItemType.Spacer,
                                )
                            )
                        } else {
                            // After an exception, the rows shown before this load remain.
                            errorState.value = true
                        }
                        // Keeps the loading flag from staying on after an exception.
                        loadingState.value = false
                        // Ends the callback so the HTTP-error block below does not also run.
                        return
                    } else {
                        // A 2xx reply with an empty body gets the same fixed "-1000" code and
                        // localized message as a transport failure.
                        val netWorkRes = NetWorkResponse<PlanListResData>("-1000", getString2( R.string.a), status = NetWorkStatus.Failure)
                        if (netWorkRes.isSuccess() && netWorkRes.data != null) {
                            planItems.clear()
                            planItems.add(
                                newLabelItem(
                                    "1",
                                    "",
                                    PlanItemType.Header,
                                )
                            )
                            planItems.add(
                                newLabelItem(
                                    "2",
                                    getString2( RR.h7)
                                )
                            )
                            netWorkRes.data?.currentPlans?.forEach {
                                it.type = PlanItemType.Data
                                planItems.add(it)
                            }
                            planItems.add(
                                newLabelItem(
                                    "6",
                                    getString2( RR.g7),
                                    PlanItemType.Create,
                                )
                            )
                            if (netWorkRes.data?.pausedPlans != null) {
                                if (netWorkRes.data?.pausedPlans?.isNotEmpty() == true) {
                                    planItems.add(
                                        newLabelItem(
                                            "3",
                                            getString2( RR.j7),
                                        )
                                    )
                                }
                                netWorkRes.data?.pausedPlans?.forEach {
                                    it.type = PlanItemType.Data
                                    planItems.add(it)
                                }
                            }
                            if (netWorkRes.data?.recentCompletedPlans != null) {
                                if (netWorkRes.data?.recentCompletedPlans?.isNotEmpty() == true) {
                                    planItems.add(
                                        newLabelItem(
                                            "4",
                                            getString2( RR.i7),
                                        )
                                    )
                                }
                                netWorkRes.data?.recentCompletedPlans?.forEach {
                                    it.type = PlanItemType.Data
                                    planItems.add(it)
                                }
                            }
                            planItems.add(
                                newLabelItem(
                                    "5",
                                    "",
                                    PlanItemType.Spacer,
                                )
                            )
                        } else {
                            // An empty body leaves the old rows and only raises the flag.
                            errorState.value = true
                        }
                        loadingState.value = false
                        // This return keeps the HTTP-error block below for non-2xx replies only.
                        return
                    }
                }

                //请求失败
                val netWorkRes = NetWorkResponse<PlanListResData>(
                    response.code().toString(),
                    response.message() ?: "",
                    null,
                    status = NetWorkStatus.Failure
                )
                // A non-2xx reply is wrapped with its HTTP status as the code and its status
                // message; for example, 404 gives "404". The response body is not read.
                if (netWorkRes.isSuccess() && netWorkRes.data != null) {
                    planItems.clear()
                    planItems.add(
                        newLabelItem(
                            "1",
                            "",
                            PlanItemType.Header,
                        )
                    )
                    planItems.add(
                        newLabelItem(
                            "2",
                            getString2( RR.h7)
                        )
                    )
                    netWorkRes.data?.currentPlans?.forEach {
                        it.type = PlanItemType.Data
                        planItems.add(it)
                    }
                    planItems.add(
                        newLabelItem(
                            "6",
                            getString2( RR.g7),
                            PlanItemType.Create,
                        )
                    )
                    if (netWorkRes.data?.pausedPlans != null) {
                        if (netWorkRes.data?.pausedPlans?.isNotEmpty() == true) {
                            planItems.add(
                                newLabelItem(
                                    "3",
                                    getString2( RR.j7),
                                )
                            )
                        }
                        netWorkRes.data?.pausedPlans?.forEach {
                            it.type = PlanItemType.Data
                            planItems.add(it)
                        }
                    }
                    if (netWorkRes.data?.recentCompletedPlans != null) {
                        if (netWorkRes.data?.recentCompletedPlans?.isNotEmpty() == true) {
                            planItems.add(
                                newLabelItem(
                                    "4",
                                    getString2( RR.i7),
                                )
                            )
                        }
                        netWorkRes.data?.recentCompletedPlans?.forEach {
                            it.type = PlanItemType.Data
                            planItems.add(it)
                        }
                    }
                    planItems.add(
                        newLabelItem(
                            "5",
                            "",
                            PlanItemType.Spacer,
                        )
                    )
                } else {
                    // An HTTP error leaves the previous rows and raises the flag.
                    errorState.value = true
                }
                // The last exit of the callback; every onResponse path ends by writing
                // loadingState false.
                loadingState.value = false
            }
        })
    }

}
