/*
 * Turns each outcome of a Retrofit call whose payload decodes to AddKidResData into a
 * NetWorkResponse, then runs one post-processing routine on it. Transport failures, non-2xx
 * statuses, special server codes and normal payloads all take this route. The routine is repeated
 * inline in each branch. It marks a selected kid against the user provider's avatar state, writes
 * the kid list into the "userInfo" JSON kept in SharedPrefUtils, refreshes the provider, and
 * passes the response's kidId to UserInfoCheckViewModel.submitCheckInfoForModel; otherwise it sets
 * the view model's submitting value to false. Both callbacks first drop the request's tag from
 * RetrofitUtil.callMap, and the constructor's tag, resetState and parseData values decide which
 * branches run.
 */
package com.tortetra.biz.user.ui.userinfo.vm

import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.biz.user.model.UserBean
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.DeviceUtil
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.SharedPrefUtils
import com.tortetra.common.util.getString2
import com.tortetra.eventbus.EventMessages
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * tag is the key removed from RetrofitUtil.callMap and is compared with the sign-in path for codes
 * 103 and 105. resetState decides whether the provider's resetState() runs for codes 1001, 103 and
 * 105. parseData decides whether the raw data element is also kept as text in rawData. The view
 * model is held until Retrofit invokes one of the two callbacks.
 */
class AddChildCallback(
    private val tag: String,
    private val resetState: Boolean,
    private val parseData: Boolean,
    private val viewModel: UserInfoCheckViewModel

) : Callback<ResponseBody> {


    /**
     * Called by Retrofit when no HTTP response was obtained. The failure becomes a Failure model
     * with code "-1000" and the localized network_error text, and that model goes through the same
     * post-processing as every reply in onResponse.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // The tag's entry is dropped before anything else, so it is gone even if a later step
        // throws; the safe call skips this when callMap is null.
        RetrofitUtil.callMap?.remove(tag)
        // The model carries no data, so the routine below ends with the view model's submitting
        // value set to false whichever way isSuccess() turns out.
        val model = NetWorkResponse<AddKidResData>(
            code = "-1000",
            msg = getString2(R.string.network_error),
            netWorkState = NetWorkStatus.Failure,
        )
        // Shared post-processing, repeated in every branch of this class: kid handling runs only
        // when isSuccess() holds for the model and data is present; otherwise control reaches a
        // submitting reset below.
        if (model.isSuccess()) {
            if (model.data != null) {
                // Each kid is marked selected when its kidId equals the provider's current avatar
                // state value and unselected otherwise. Example: avatar state "k2" with kids k1
                // and k2 gives k1 false and k2 true.
                model.data!!.kids.forEach {
                    it.isSelected = Interfaces.getUserProvider().getAvatarState().value == it.kidId
                }
                // If no kid matched, the first kid is set as selected, so a non-empty list ends
                // with at least one selected kid. Example: avatar state "k9" with kids k1 and k2
                // matches nothing, so k1 becomes selected. An empty list stays empty and nothing
                // is selected.
                val contains = model.data!!.kids.firstOrNull { it.isSelected == true }
                if (contains == null) {
                    model.data!!.kids.firstOrNull()?.isSelected = true
                }
                // With a user already held by the provider, the stored JSON is patched in place;
                // without one, a new UserBean replaces whatever "userInfo" holds.
                if (Interfaces.getUserProvider().getUserInfo() != null) {
                    // When the "userInfo" preference is missing, the write, the refresh and the
                    // event are all skipped, yet submitCheckInfoForModel below still runs.
                    val userInfo = SharedPrefUtils.getString("userInfo", null)
                    if (userInfo != null) {
                        val gson = Gson()
                        // The TypeToken gives Gson the UserBean type. If the stored text parses to
                        // null, the safe call below skips the assignment, and Gson serializes null
                        // as the text "null", which is then committed.
                        val beanInfo = gson.fromJson<UserBean>(
                            userInfo,
                            object : TypeToken<UserBean>() {}.type
                        )
                        // Only kidsList is replaced; every other field of the stored user keeps
                        // its stored value.
                        beanInfo?.kidsList = model.data!!.kids
                        val toJson = gson.toJson(beanInfo)
                        // The updated JSON is committed under the same key before
                        // getUserInfo(isUpdate = true) runs, so that call comes after the new kid
                        // list is stored.
                        SharedPrefUtils.commitString(
                            "userInfo", toJson
                        )
                        Interfaces.getUserProvider().getUserInfo(isUpdate = true)
                        // USER_CHANGED is posted on the default EventBus only in this
                        // patch-existing-user branch, not when a new UserBean is written below.
                        EventBus.getDefault().post(EventMessages.USER_CHANGED)
                    }
                } else {
                    // The new UserBean is built from the device id and the returned kids, with its
                    // first three constructor values null and true as its last value.
                    val gson = Gson()
                    val userBean = gson.toJson(
                        UserBean(null, null, null,
                            DeviceUtil.getDeviceId(),
                            model.data!!.kids,
                            true)
                    )
                    SharedPrefUtils.commitString(
                        "userInfo", userBean
                    )
                    // Unlike the branch above, no USER_CHANGED event follows this refresh.
                    Interfaces.getUserProvider().getUserInfo(isUpdate = true)
                }

                // The kidId passed here is the response's own kidId, not the kid selected above.
                // It runs after either persistence branch, including when the stored preference
                // was missing.
                viewModel.submitCheckInfoForModel(model.data!!.kidId)

            } else {
                 // Success with no data: the view model's submitting value is set to false.
                 viewModel.submitting.value = false
                if (model.msg.isNotEmpty()) {
                    viewModel.viewModelScope.launch {
                    }
                }
            }
        }
        else {
             // A model for which isSuccess() does not hold also sets submitting to false.
             viewModel.submitting.value = false
            if (model.msg.isNotEmpty()) {
                viewModel.viewModelScope.launch {
                }
            }
        }
    }

    /**
     * Called for every HTTP response. A 2xx reply with a body is decoded and branched on the
     * server's code field. A 2xx reply without a body and any non-2xx status become Failure
     * models. Every branch hands its model to the shared post-processing described in onFailure.
     */
    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>
    ) {
        // Same callMap cleanup as in onFailure, done before the body is read.
        RetrofitUtil.callMap?.remove(tag)
        // model is declared without a value and is assigned in each branch before it is used.
        var model: NetWorkResponse<AddKidResData>
        // isSuccessful holds for HTTP statuses 200 to 299; any other status skips to the status
        // and reason-phrase handling at the end.
        if (response.isSuccessful) {
            val body = response.body()
            if (body != null) {
                var msg = ""
                var code = ""
                try {
                    // body.string() reads the whole body as text. An OkHttp ResponseBody can be
                    // consumed once, so this text is kept in list and reused for the later
                    // JsonParser pass instead of reading the body again.
                    val list = body.string()
                    val gson = Gson()
                    // The body is parsed against the raw NetWorkResponse class, so data is not yet
                    // typed as AddKidResData; it is converted further down. A malformed body
                    // throws here and lands in the catch block with the default code and message.
                    val base = gson.fromJson(list, NetWorkResponse::class.java)
                    // The server date is stored before any code check, so it is updated even for
                    // the special codes handled next.
                    ServerDateStore.setServerDate(base.serverDate)
                    // The tag and server code are logged for each body decoded this far.
                    Logger.error("-----", "---tag:::$tag---code::::${base.code}")
                    // Codes 1001, 2007, and 103/105 (except for the sign-in tag) are checked
                    // before extra and data are examined. Each returns early with a Failure model
                    // whose data is null.
                    if (base.code == "1001") {
                        // For code 1001 the provider state is reset before the model is processed,
                        // and only when resetState is set.
                        if (resetState) {
                            Interfaces.getUserProvider().resetState()
                        }
                        // The server's msg is used, or "" when it is null. With data null, the
                        // routine ends by setting submitting to false.
                        model = NetWorkResponse(
                            code = base.code,
                            msg = base.msg ?: "",
                            data = null,
                            serverDate = base.serverDate,
                            netWorkState = NetWorkStatus.Failure,
                        )
                        if (model.isSuccess()) {
                            if (model.data != null) {
                                // Same selection rule as in onFailure: kids matching the avatar
                                // state are selected, and the first kid is the fallback.
                                model.data!!.kids.forEach {
                                    it.isSelected =
                                        Interfaces.getUserProvider().getAvatarState().value == it.kidId
                                }
                                val contains = model.data!!.kids.firstOrNull { it.isSelected == true }
                                if (contains == null) {
                                    model.data!!.kids.firstOrNull()?.isSelected = true
                                }
                                if (Interfaces.getUserProvider().getUserInfo() != null) {
                                    val userInfo = SharedPrefUtils.getString("userInfo", null)
                                    if (userInfo != null) {
                                        val beanInfo = gson.fromJson<UserBean>(
                                            userInfo,
                                            object : TypeToken<UserBean>() {}.type
                                        )
                                        beanInfo?.kidsList = model.data!!.kids
                                        val toJson = gson.toJson(beanInfo)
                                        SharedPrefUtils.commitString(
                                            "userInfo", toJson
                                        )
                                        Interfaces.getUserProvider()
                                            .getUserInfo(isUpdate = true)
                                        EventBus.getDefault().post(EventMessages.USER_CHANGED)
                                    }
                                } else {
                                    val userBean = gson.toJson(
                                        UserBean(null, null, null,
                                            DeviceUtil.getDeviceId(),
                                            model.data!!.kids,
                                            true)
                                    )
                                    SharedPrefUtils.commitString(
                                        "userInfo", userBean
                                    )
                                    Interfaces.getUserProvider().getUserInfo(isUpdate = true)
                                }

                                // Same hand-off to the view model as in onFailure, reached only if
                                // this model passes isSuccess() and has data.
                                viewModel.submitCheckInfoForModel(model.data!!.kidId)
                            } else {
                                viewModel.submitting.value = false
                                if (model.msg.isNotEmpty()) {
                                    viewModel.viewModelScope.launch {
                                    }
                                }
                            }
                        }
                        else {
                             viewModel.submitting.value = false
                            if (model.msg.isNotEmpty()) {
                                viewModel.viewModelScope.launch {
                                }
                            }
                        }
                        return
                    } else if (base.code == "103" || base.code == "105") {
                        if (tag != "api/app/v1/user/signIn") {
                            // The same Failure model shape as for code 1001: the server's code,
                            // msg and date, with no data.
                            model = NetWorkResponse(
                                code = base.code,
                                msg = base.msg ?: "",
                                data = null,
                                serverDate = base.serverDate,
                                netWorkState = NetWorkStatus.Failure,
                            )
                            if (model.isSuccess()) {
                                if (model.data != null) {
                                    model.data!!.kids.forEach {
                                        it.isSelected =
                                            Interfaces.getUserProvider().getAvatarState().value == it.kidId
                                    }
                                    val contains = model.data!!.kids.firstOrNull { it.isSelected == true }
                                    if (contains == null) {
                                        model.data!!.kids.firstOrNull()?.isSelected = true
                                    }
                                    if (Interfaces.getUserProvider().getUserInfo() != null) {
                                        val userInfo = SharedPrefUtils.getString("userInfo", null)
                                        if (userInfo != null) {
                                            val beanInfo = gson.fromJson<UserBean>(
                                                userInfo,
                                                object : TypeToken<UserBean>() {}.type
                                            )
                                            beanInfo?.kidsList = model.data!!.kids
                                            val toJson = gson.toJson(beanInfo)
                                            SharedPrefUtils.commitString(
                                                "userInfo", toJson
                                            )
                                            Interfaces.getUserProvider()
                                                .getUserInfo(isUpdate = true)
                                            EventBus.getDefault().post(EventMessages.USER_CHANGED)
                                        }
                                    } else {
                                        val userBean = gson.toJson(
                                            UserBean(null, null, null,
                                                DeviceUtil.getDeviceId(),
                                                model.data!!.kids,
                                                true
                                            )
                                        )
                                        SharedPrefUtils.commitString(
                                            "userInfo", userBean
                                        )
                                        Interfaces.getUserProvider()
                                            .getUserInfo(isUpdate = true)
                                    }

                                    viewModel.submitCheckInfoForModel(model.data!!.kidId)
                                } else {
                                     viewModel.submitting.value = false
                                    if (model.msg.isNotEmpty()) {
                                        viewModel.viewModelScope.launch {
                                        }
                                    }
                                }
                            }
                            else {
                                 viewModel.submitting.value = false
                                if (model.msg.isNotEmpty()) {
                                    viewModel.viewModelScope.launch {
                                    }
                                }
                            }
                            // Unlike code 1001, the reset for 103 and 105 happens after the model
                            // has been processed, again only when resetState is set.
                            if (resetState) {
                                Interfaces.getUserProvider().resetState()
                            }
                            // Returning here keeps these codes out of the badge and data handling
                            // below.
                            return
                        }
                    } else if (base.code == "2007") {
                        // For code 2007 the provider's guide status is cleared before the model is
                        // built. No resetState check applies to this code.
                        Interfaces.getUserProvider().clearGuideStatus()
                        // The code is written literally as "2007" rather than copied from
                        // base.code; as with the other special codes, data is null and submitting
                        // ends false.
                        model = NetWorkResponse(
                            code = "2007",
                            msg = base.msg ?: "",
                            data = null,
                            serverDate = base.serverDate,
                            netWorkState = NetWorkStatus.Failure,
                        )
                        if (model.isSuccess()) {
                            if (model.data != null) {
                                model.data!!.kids.forEach {
                                    it.isSelected =
                                        Interfaces.getUserProvider().getAvatarState().value == it.kidId
                                }
                                val contains = model.data!!.kids.firstOrNull { it.isSelected == true }
                                if (contains == null) {
                                    model.data!!.kids.firstOrNull()?.isSelected = true
                                }
                                if (Interfaces.getUserProvider().getUserInfo() != null) {
                                    val userInfo = SharedPrefUtils.getString("userInfo", null)
                                    if (userInfo != null) {
                                        val beanInfo = gson.fromJson<UserBean>(
                                            userInfo,
                                            object : TypeToken<UserBean>() {}.type
                                        )
                                        beanInfo?.kidsList = model.data!!.kids
                                        val toJson = gson.toJson(beanInfo)
                                        SharedPrefUtils.commitString(
                                            "userInfo", toJson
                                        )
                                        Interfaces.getUserProvider()
                                            .getUserInfo(isUpdate = true)
                                        EventBus.getDefault().post(EventMessages.USER_CHANGED)
                                    }
                                } else {
                                    val userBean = gson.toJson(
                                        UserBean(null, null, null,
                                            DeviceUtil.getDeviceId(),
                                            model.data!!.kids,
                                            true
                                        )
                                    )
                                    SharedPrefUtils.commitString(
                                        "userInfo", userBean
                                    )
                                    Interfaces.getUserProvider()
                                        .getUserInfo(isUpdate = true)
                                }

                                viewModel.submitCheckInfoForModel(model.data!!.kidId)
                            } else {
                                 viewModel.submitting.value = false
                                if (model.msg.isNotEmpty()) {
                                    viewModel.viewModelScope.launch {
                                    }
                                }
                            }
                        }
                        else {
                             viewModel.submitting.value = false
                            if (model.msg.isNotEmpty()) {
                                viewModel.viewModelScope.launch {
                                }
                            }
                        }
                        // After this return, only responses with other codes, or 103/105 under the
                        // sign-in tag, reach the code below.
                        return
                    }
                    //处理勋章数据
                    if (base.extra != null && base.extra!!.type == "badge") {
                        // Medal handling needs extra.type "badge" and a non-empty data list. A
                        // missing or empty list leaves the provider's medals and kids untouched.
                        // The medals are cleared before the new entries are added.
                        if (base.extra!!.data != null && base.extra!!.data!!.isNotEmpty()) {
                            Interfaces.getUserProvider().getMedals().clear()
                            Interfaces.getUserProvider()
                                .getMedals()
                                .addAll(base.extra!!.data!!)
                            // The provider's kids are cleared after the medals are replaced. This
                            // happens only in the badge branch, and before this response's own kid
                            // list is processed.
                            Interfaces.getUserProvider().clearKids()
                        }
                    }
                    // With data present the reply is handled as a typed success. Without data, the
                    // fall-through below builds a Success model with null data.
                    if (base.data != null) {
                        // msg and code are captured here so that, if anything later throws, the
                        // catch block reports the server's values instead of the "-1001" and
                        // network_error defaults.
                        msg = base.msg
                        code = base.code
                        val type = object : TypeToken<AddKidResData>() {}.type
                        // base.data is round-tripped through JSON to turn the generically parsed
                        // value into AddKidResData. The !! throws when Gson yields null, and that
                        // exception is handled by the catch below.
                        val result = gson.fromJson<AddKidResData>(gson.toJson(base.data), type)!!
                        //解析data
                        if (parseData) {
                            // The body text read earlier is parsed again as a tree so the data
                            // element can be kept as text. The top level must be a JSON object, or
                            // asJsonObject throws into the catch.
                            val jsonObject = JsonParser.parseString(list).asJsonObject
                            val element = jsonObject.get("data")
                            var strData: String = ""
                            // Object and array elements are serialized back to JSON text, a
                            // primitive gives its string form, and JSON null gives "". Example: a
                            // data element {"a":1} is stored as the text {"a":1}.
                            if (element.isJsonObject) {
                                val asJsonObject = element.asJsonObject
                                val toJson = Gson().toJson(asJsonObject)
                                strData = (toJson)
                            } else if (element.isJsonArray) {
                                val asJsonArray = element.asJsonArray
                                val toJson = Gson().toJson(asJsonArray)
                                strData = (toJson)
                            } else if (element.isJsonPrimitive) {
                                val asString = element.asString
                                strData = (asString)
                            } else if (element.isJsonNull) {
                                strData = ("")
                            }
                            // The Success model carries both the typed result and rawData. When
                            // base.code is null, "-1000" is substituted.
                            model = NetWorkResponse(
                                code = base.code ?: "-1000",
                                msg = base.msg ?: "",
                                data = result,
                                rawData = strData,
                                serverDate = base.serverDate,
                                netWorkState = NetWorkStatus.Success,
                            )
                            // The typed result goes through the shared routine: kid selection, the
                            // "userInfo" update and the hand-off of kidId to the view model.
                            if (model.isSuccess()) {
                                if (model.data != null) {
                                    model.data!!.kids.forEach {
                                        it.isSelected =
                                            Interfaces.getUserProvider().getAvatarState().value == it.kidId
                                    }
                                    val contains = model.data!!.kids.firstOrNull { it.isSelected == true }
                                    if (contains == null) {
                                        model.data!!.kids.firstOrNull()?.isSelected = true
                                    }

                                    if (Interfaces.getUserProvider().getUserInfo() != null) {
                                        val userInfo = SharedPrefUtils.getString("userInfo", null)
                                        if (userInfo != null) {
                                            val beanInfo = gson.fromJson<UserBean>(
                                                userInfo,
                                                object : TypeToken<UserBean>() {}.type
                                            )
                                            beanInfo?.kidsList = model.data!!.kids
                                            val toJson = gson.toJson(beanInfo)
                                            SharedPrefUtils.commitString(
                                                "userInfo", toJson
                                            )
                                            Interfaces.getUserProvider()
                                                .getUserInfo(isUpdate = true)
                                            EventBus.getDefault().post(EventMessages.USER_CHANGED)
                                        }
                                    } else {
                                        val userBean = gson.toJson(
                                            UserBean(null, null, null,
                                                DeviceUtil.getDeviceId(),
                                                model.data!!.kids,
                                                true
                                            )
                                        )
                                        SharedPrefUtils.commitString(
                                            "userInfo", userBean
                                        )
                                        Interfaces.getUserProvider()
                                            .getUserInfo(isUpdate = true)
                                    }

                                    viewModel.submitCheckInfoForModel(model.data!!.kidId)
                                } else {
                                     viewModel.submitting.value = false
                                    if (model.msg.isNotEmpty()) {
                                        viewModel.viewModelScope.launch {
                                        }
                                    }
                                }
                            }
                            else {
                                 viewModel.submitting.value = false
                                if (model.msg.isNotEmpty()) {
                                    viewModel.viewModelScope.launch {
                                    }
                                }
                            }
                            // Returning here stops the model without rawData below from being
                            // built and processed a second time.
                            return
                        }
                        // Without parseData, the same typed result is processed, just with no
                        // rawData.
                        model = NetWorkResponse(
                            code = base.code ?: "-1000",
                            msg = base.msg ?: "",
                            data = result,
                            serverDate = base.serverDate,
                            netWorkState = NetWorkStatus.Success,
                        )
                        if (model.isSuccess()) {
                            if (model.data != null) {
                                model.data!!.kids.forEach {
                                    it.isSelected =
                                        Interfaces.getUserProvider().getAvatarState().value == it.kidId
                                }
                                val contains = model.data!!.kids.firstOrNull { it.isSelected == true }
                                if (contains == null) {
                                    model.data!!.kids.firstOrNull()?.isSelected = true
                                }

                                if (Interfaces.getUserProvider().getUserInfo() != null) {
                                    val userInfo = SharedPrefUtils.getString("userInfo", null)
                                    if (userInfo != null) {
                                        val beanInfo = gson.fromJson<UserBean>(
                                            userInfo,
                                            object : TypeToken<UserBean>() {}.type
                                        )
                                        beanInfo?.kidsList = model.data!!.kids
                                        val toJson = gson.toJson(beanInfo)
                                        SharedPrefUtils.commitString(
                                            "userInfo", toJson
                                        )
                                        Interfaces.getUserProvider().getUserInfo(isUpdate = true)
                                        EventBus.getDefault().post(EventMessages.USER_CHANGED)
                                    }
                                } else {
                                    val userBean = gson.toJson(
                                        UserBean(null, null, null,
                                            DeviceUtil.getDeviceId(),
                                            model.data!!.kids,
                                            true
                                        )
                                    )
                                    SharedPrefUtils.commitString(
                                        "userInfo", userBean
                                    )
                                    Interfaces.getUserProvider().getUserInfo(isUpdate = true)
                                }

                                viewModel.submitCheckInfoForModel(model.data!!.kidId)
                            } else {
                                 viewModel.submitting.value = false
                                if (model.msg.isNotEmpty()) {
                                    viewModel.viewModelScope.launch {
                                    }
                                }
                            }
                        }
                        else {
                             viewModel.submitting.value = false
                            if (model.msg.isNotEmpty()) {
                                viewModel.viewModelScope.launch {
                                }
                            }
                        }
                        // This return ends every reply that reached the typed data step without
                        // throwing.
                        return
                    }
                    // A reply with no special code and no data becomes a Success model with null
                    // data. The shared routine then sets submitting to false.
                    model = NetWorkResponse(
                        code = base.code ?: "-1000",
                        msg = base.msg ?: "",
                        data = null,
                        serverDate = base.serverDate,
                        netWorkState = NetWorkStatus.Success,
                    )
                    if (model.isSuccess()) {
                        if (model.data != null) {
                            model.data!!.kids.forEach {
                                it.isSelected =
                                    Interfaces.getUserProvider().getAvatarState().value == it.kidId
                            }
                            val contains = model.data!!.kids.firstOrNull { it.isSelected == true }
                            if (contains == null) {
                                model.data!!.kids.firstOrNull()?.isSelected = true
                            }

                            if (Interfaces.getUserProvider().getUserInfo() != null) {
                                val userInfo = SharedPrefUtils.getString("userInfo", null)
                                if (userInfo != null) {
                                    val beanInfo = gson.fromJson<UserBean>(
                                        userInfo,
                                        object : TypeToken<UserBean>() {}.type
                                    )
                                    beanInfo?.kidsList = model.data!!.kids
                                    val toJson = gson.toJson(beanInfo)
                                    SharedPrefUtils.commitString(
                                        "userInfo", toJson
                                    )
                                    Interfaces.getUserProvider().getUserInfo(isUpdate = true)
                                    EventBus.getDefault().post(EventMessages.USER_CHANGED)
                                }
                            } else {
                                val userBean = gson.toJson(
                                    UserBean(null, null, null,
                                        DeviceUtil.getDeviceId(),
                                        model.data!!.kids,
                                        true
                                    )
                                )
                                SharedPrefUtils.commitString(
                                    "userInfo", userBean
                                )
                                Interfaces.getUserProvider().getUserInfo(isUpdate = true)
                            }

                            viewModel.submitCheckInfoForModel(model.data!!.kidId)
                        } else {
                             viewModel.submitting.value = false
                            if (model.msg.isNotEmpty()) {
                                viewModel.viewModelScope.launch {
                                }
                            }
                        }
                    }
                    else {
                         viewModel.submitting.value = false
                        if (model.msg.isNotEmpty()) {
                            viewModel.viewModelScope.launch {
                            }
                        }
                    }
                    // Leaving here skips the catch. Any exception thrown before this point,
                    // including one from the shared routine, goes to the catch instead.
                    return
                } catch (ex: Exception) {
                    // The exception message is logged, or "" when the exception has none.
                    Logger.error("RetrofitUtil", ex.message ?: "")
                    // The defaults apply only when nothing was captured at the data step. Example:
                    // a malformed body fails in fromJson before code is set, giving "-1001" and
                    // the network_error text. A failure after the data step keeps the server's
                    // code and msg.
                    code = code.ifEmpty {
                        "-1001"
                    }
                    msg = msg.ifEmpty {
                        getString2(R.string.network_error)
                    }
                    // The catch model is a Failure with no data, so it also ends with submitting
                    // set to false.
                    model = NetWorkResponse(
                        code = code,
                        msg = msg,
                        netWorkState = NetWorkStatus.Failure,
                    )
                    if (model.isSuccess()) {
                        if (model.data != null) {
                            // Same selection and persistence steps as in onFailure, creating their
                            // own Gson instances because the try block's gson is out of scope
                            // here.
                            model.data!!.kids.forEach {
                                it.isSelected =
                                    Interfaces.getUserProvider().getAvatarState().value == it.kidId
                            }
                            val contains = model.data!!.kids.firstOrNull { it.isSelected == true }
                            if (contains == null) {
                                model.data!!.kids.firstOrNull()?.isSelected = true
                            }

                            if (Interfaces.getUserProvider().getUserInfo() != null) {
                                val userInfo = SharedPrefUtils.getString("userInfo", null)
                                if (userInfo != null) {
                                    val gson = Gson()
                                    val beanInfo = gson.fromJson<UserBean>(
                                        userInfo,
                                        object : TypeToken<UserBean>() {}.type
                                    )
                                    beanInfo?.kidsList = model.data!!.kids
                                    val toJson = gson.toJson(beanInfo)
                                    SharedPrefUtils.commitString(
                                        "userInfo", toJson
                                    )
                                    Interfaces.getUserProvider().getUserInfo(isUpdate = true)
                                    EventBus.getDefault().post(EventMessages.USER_CHANGED)
                                }
                            } else {
                                val gson = Gson()
                                val userBean = gson.toJson(
                                    UserBean(null, null, null,
                                        DeviceUtil.getDeviceId(),
                                        model.data!!.kids,
                                        true
                                    )
                                )
                                SharedPrefUtils.commitString(
                                    "userInfo", userBean
                                )
                                Interfaces.getUserProvider().getUserInfo(isUpdate = true)
                            }

                            viewModel.submitCheckInfoForModel(model.data!!.kidId)
                        } else {
                             viewModel.submitting.value = false
                            if (model.msg.isNotEmpty()) {
                                viewModel.viewModelScope.launch {
                                }
                            }
                        }

                    }
                    else {
                         viewModel.submitting.value = false
                        if (model.msg.isNotEmpty()) {
                            viewModel.viewModelScope.launch {
                            }
                        }
                    }
                }
            } else {
                // A 2xx reply with no body becomes the same "-1000" network_error Failure that
                // onFailure builds.
                model = NetWorkResponse(
                    code = "-1000",
                    msg = getString2(R.string.network_error),
                    netWorkState = NetWorkStatus.Failure,
                )
                if (model.isSuccess()) {
                    if (model.data != null) {
                        model.data!!.kids.forEach {
                            it.isSelected =
                                Interfaces.getUserProvider().getAvatarState().value == it.kidId
                        }
                        val contains = model.data!!.kids.firstOrNull { it.isSelected == true }
                        if (contains == null) {
                            model.data!!.kids.firstOrNull()?.isSelected = true
                        }

                        if (Interfaces.getUserProvider().getUserInfo() != null) {
                            val userInfo = SharedPrefUtils.getString("userInfo", null)
                            if (userInfo != null) {
                                // A local Gson is created here because this branch never reached
                                // the try block's instance.
                                val gson = Gson()
                                val beanInfo = gson.fromJson<UserBean>(
                                    userInfo,
                                    object : TypeToken<UserBean>() {}.type
                                )
                                beanInfo?.kidsList = model.data!!.kids
                                val toJson = gson.toJson(beanInfo)
                                SharedPrefUtils.commitString(
                                    "userInfo", toJson
                                )
                                Interfaces.getUserProvider().getUserInfo(isUpdate = true)
                                EventBus.getDefault().post(EventMessages.USER_CHANGED)
                            }
                        } else {
                            val gson = Gson()
                            val userBean = gson.toJson(
                                UserBean(null, null, null,
                                    DeviceUtil.getDeviceId(),
                                    model.data!!.kids,
                                    true
                                )
                            )
                            SharedPrefUtils.commitString(
                                "userInfo", userBean
                            )
                            Interfaces.getUserProvider().getUserInfo(isUpdate = true)
                        }

                        viewModel.submitCheckInfoForModel(model.data!!.kidId)
                    } else {
                         viewModel.submitting.value = false
                        if (model.msg.isNotEmpty()) {
                            viewModel.viewModelScope.launch {
                            }
                        }
                    }
                }
                else {
                     viewModel.submitting.value = false
                    if (model.msg.isNotEmpty()) {
                        viewModel.viewModelScope.launch {
                        }
                    }
                }
            }
            // Every 2xx reply ends at or before this return, whether it went through the try, the
            // catch or the empty-body branch. The status handling below therefore runs only for
            // non-2xx statuses.
            return
        }
        var code = ""
        var msg = ""
        // For a non-2xx reply, the HTTP status and its reason phrase become code and msg. Example:
        // a 404 with reason "Not Found" gives code "404" and msg "Not Found".
        code = response.code().toString() ?: ""
        msg = response.message() ?: ""
        // This Failure model has no data, so, as on the other failure paths, the view model's
        // submitting value ends false.
        model = NetWorkResponse(
            code = code,
            msg = msg,
            netWorkState = NetWorkStatus.Failure,
        )
        if (model.isSuccess()) {
            if (model.data != null) {
                model.data!!.kids.forEach {
                    it.isSelected = Interfaces.getUserProvider().getAvatarState().value == it.kidId
                }
                val contains = model.data!!.kids.firstOrNull { it.isSelected == true }
                if (contains == null) {
                    model.data!!.kids.firstOrNull()?.isSelected = true
                }

                if (Interfaces.getUserProvider().getUserInfo() != null) {
                    val userInfo = SharedPrefUtils.getString("userInfo", null)
                    if (userInfo != null) {
                        // A fresh Gson instance is needed here as well, since no body was parsed
                        // on this path.
                        val gson = Gson()
                        val beanInfo = gson.fromJson<UserBean>(
                            userInfo,
                            object : TypeToken<UserBean>() {}.type
                        )
                        beanInfo?.kidsList = model.data!!.kids
                        val toJson = gson.toJson(beanInfo)
                        SharedPrefUtils.commitString(
                            "userInfo", toJson
                        )
                        Interfaces.getUserProvider().getUserInfo(isUpdate = true)
                        EventBus.getDefault().post(EventMessages.USER_CHANGED)
                    }
                } else {
                    val gson = Gson()
                    val userBean = gson.toJson(
                        UserBean(null, null, null,
                            DeviceUtil.getDeviceId(),
                            model.data!!.kids,
                            true
                        )
                    )
                    SharedPrefUtils.commitString(
                        "userInfo", userBean
                    )
                    Interfaces.getUserProvider().getUserInfo(isUpdate = true)
                }

                viewModel.submitCheckInfoForModel(model.data!!.kidId)
            } else {
                 viewModel.submitting.value = false
                if (model.msg.isNotEmpty()) {
                    viewModel.viewModelScope.launch {
                    }
                }
            }
        }
        else {
             // With a non-empty HTTP reason phrase a coroutine is launched in viewModelScope after
             // the submitting reset.
             viewModel.submitting.value = false
            if (model.msg.isNotEmpty()) {
                viewModel.viewModelScope.launch {
                }
            }
        }
    }
}
