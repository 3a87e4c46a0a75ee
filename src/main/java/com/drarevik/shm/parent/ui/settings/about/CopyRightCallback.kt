package com.drarevik.shm.parent.ui.settings.about

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.SharedPrefUtils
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
 * Built for one request, with the path it was registered under. logoutOnError decides whether
 * codes 1001, 103 and 105 call logout. useRawData decides whether the raw "data" JSON is attached
 * as stringData. AboutPageViewModel passes true and false.
 */
class CopyRightCallback(
    val path:String,
    val logoutOnError:Boolean,
    val useRawData:Boolean,
    private val model:AboutPageViewModel
):Callback<ResponseBody> {
    /**
     * Transport failure with no HTTP response: the call entry is removed and a failure result is
     * built with code "-1000" and the R.string.a message.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.callMap?.remove(path)
        val response = NetWorkResponse<CopyRightStrResponse>(
            code = "-1000",
            msg = getString2(R.string.a),
            status = NetWorkStatus.Failure
        )

        if (response.isSuccess && response.data != null){
            model.copyRight.value = response.data!!.copyright
            //持久化
            SharedPrefUtils.commitString("copyRightStr",model.copyRight.value)
        }
    }

    /**
     * The path is removed from callMap first, so the entry is cleared whichever branch runs below.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.callMap?.remove(path)

        if (response.isSuccessful) {
            // A null body skips to the run block at the end, which builds a "-1000" failure.
            response.body()?.let { body ->
                // 出错时沿用已读取到的 code 和 msg
                var successErrorMsg: String? = ""
                // successErrorMsg and dataCode start empty and are filled only once data is found.
                // If they are still empty when the catch block runs, it falls back to "-1001" and
                // R.string.a.
                var dataCode: String? = ""
                try {
                    // An OkHttp body can be read only once, so this single string is used for both
                    // parses below.
                    val jsonString = body.string()
                    val logOnFailure = logoutOnError
                    val path = path
                    val whetherOutput  = useRawData
                    val gson = Gson()
                    val baseResponse: NetWorkResponse<*> =
                        gson.fromJson(jsonString, NetWorkResponse::class.java)
                    //获取到当前时间
                    val currentDate = baseResponse.serverDate
                    // The server date is stored from every parsed body before the code is checked,
                    // error codes included.
                    ServerDateStore.setServerDate(currentDate)
                    Logger.error("-----","---tag:::"+path+"---code::::"+baseResponse.code)
                    // 动态解析成具体类型
                    when {

                        // Code 1001 logs out before building its failure result; the 103/105
                        // branch builds its result first and logs out afterwards.
                        baseResponse.code == "1001" ->{
                            if (logOnFailure) {
                                //退出登录
                                Interfaces.userProvider.logout()
                            }
                            val result = NetWorkResponse<CopyRightStrResponse>(
                                code = baseResponse.code,
                                msg = baseResponse.msg ?: "",
                                data = null,
                                status = NetWorkStatus.Failure,
                                serverDate = baseResponse.serverDate
                            )

                            if (result.isSuccess && result.data != null){
                                model.copyRight.value = result.data!!.copyright
                                //持久化
                                SharedPrefUtils.commitString("copyRightStr",model.copyRight.value)
                            }
                        }
                        ((baseResponse.code == "103") || (baseResponse.code == "105")) && path !="api/app/v1/user/signIn" ->{
                            val result = NetWorkResponse<CopyRightStrResponse>(
                                code = baseResponse.code,
                                msg = baseResponse.msg ?: "",
                                data = null,
                                status = NetWorkStatus.Failure,
                                serverDate = baseResponse.serverDate
                            )

                            if (result.isSuccess && result.data != null){
                                model.copyRight.value = result.data!!.copyright
                                //持久化
                                SharedPrefUtils.commitString("copyRightStr",model.copyRight.value)
                            }
                            if (logOnFailure) {
                                //退出登录
                                Interfaces.userProvider.logout()
                            }

                        }

                        baseResponse.code =="2007" ->{
                            // Inside this branch handleCode2007 is called whatever logoutOnError
                            // is, and the result's code is fixed to "2007".
                            Interfaces.userProvider.handleCode2007()
                            val result = NetWorkResponse<CopyRightStrResponse>(
                                code = "2007",
                                msg = baseResponse.msg ?: "",
                                data = null,
                                status = NetWorkStatus.Failure,
                                serverDate = baseResponse.serverDate
                            )

                            if (result.isSuccess && result.data != null){
                                model.copyRight.value = result.data!!.copyright
                                //持久化
                                SharedPrefUtils.commitString("copyRightStr",model.copyRight.value)
                            }
                        }

                        else -> {
                            //徽章解析
                            if (baseResponse.extra != null && baseResponse.extra.type == "badge") {
                                // For any code not matched above, a "badge" extra is handled
                                // before data is looked at, and its data is treated as a MedalBean
                                // collection.
                                val medalArray = baseResponse.extra.data

                                val medalBeanList = medalArray as Collection<MedalBean>?
                                if (!medalBeanList.isNullOrEmpty()) {
                                    // The medal list is cleared and refilled only when the badge
                                    // payload is non-empty, so a null or empty payload keeps the
                                    // earlier medals. onMedalListUpdated runs after the new items
                                    // are added.
                                    Interfaces.userProvider.medalList.clear()

                                    Interfaces.userProvider.medalList
                                        .addAll(baseResponse.extra.data!!)
                                    Interfaces.userProvider.onMedalListUpdated()
                                }
                            }
                            if (baseResponse.data != null) {
                                // The msg and code are recorded here so the catch block can report
                                // them if the conversion below throws.
                                successErrorMsg = baseResponse.msg

                                dataCode = baseResponse.code

                                val realType = CopyRightTypeToken().type
                                val realData = gson.fromJson<CopyRightStrResponse>(
                                    gson.toJson(baseResponse.data), realType
                                )!!

                                if (whetherOutput) {
                                    // With useRawData the body string is parsed again to copy
                                    // "data" as text. Objects and arrays are serialized again, a
                                    // primitive gives its string form (so "data": 5 gives "5"),
                                    // and JSON null gives an empty string.
                                    val jsonObject = JsonParser.parseString(jsonString).asJsonObject
                                    val jsonElement = jsonObject.get("data")
                                    val dataJsonString: String = when {
                                        jsonElement.isJsonObject -> Gson().toJson(
                                            jsonElement.asJsonObject
                                        )


                                        jsonElement.isJsonArray -> Gson().toJson(
                                            jsonElement.asJsonArray
                                        )


                                        jsonElement.isJsonPrimitive -> jsonElement.asString
                                        jsonElement.isJsonNull -> ""
                                        else -> ""
                                    }
                                    val result = NetWorkResponse<CopyRightStrResponse>(
                                        code = dataCode ?: "-1000",
                                        msg = successErrorMsg ?: "",
                                        data = realData ,
                                        stringData = dataJsonString,
                                        status = NetWorkStatus.Success,
                                        serverDate = baseResponse.serverDate
                                    )

                                    if (result.isSuccess && result.data != null){
                                        model.copyRight.value = result.data!!.copyright
                                        //持久化
                                        SharedPrefUtils.commitString("copyRightStr",model.copyRight.value)
                                    }

                                }else{
                                    // Without useRawData the result is the same but has no
                                    // stringData.
                                    val result = NetWorkResponse<CopyRightStrResponse>(
                                        code = dataCode ?: "-1000",
                                        msg = successErrorMsg ?: "",
                                        data = realData,
                                        status = NetWorkStatus.Success,
                                        serverDate = baseResponse.serverDate
                                    )

                                    if (result.isSuccess && result.data != null){
                                        model.copyRight.value = result.data!!.copyright
                                        //持久化
                                        SharedPrefUtils.commitString("copyRightStr",model.copyRight.value)
                                    }
                                }

                            } else {
                                // data 为 null 的情况
                                var errorCode = baseResponse.code ?: "-1000"
                                var errorMsg = baseResponse.msg ?: ""
                                // A body without data is still marked Success with null data, and
                                // it uses the server code, or "-1000" when the code is missing.
                                val result = NetWorkResponse<CopyRightStrResponse>(
                                    code = errorCode,
                                    msg = errorMsg,
                                    data = null,
                                    status = NetWorkStatus.Success,
                                    serverDate = baseResponse.serverDate
                                )

                                if (result.isSuccess && result.data != null){
                                    model.copyRight.value = result.data!!.copyright
                                    //持久化
                                    SharedPrefUtils.commitString("copyRightStr",model.copyRight.value)
                                }
                            }
                        }
                    }

                } catch (e: Exception) {
                    // Any exception from reading the body, parsing or the !! above lands here and
                    // is logged under the "RetrofitUtil" tag.
                    Logger.error("RetrofitUtil",e.message?:"")
                    val result = NetWorkResponse<CopyRightStrResponse>(
                        code = if (dataCode.isNullOrEmpty()) "-1001" else dataCode,
                        msg = if (successErrorMsg.isNullOrEmpty()) getString2(R.string.a) else successErrorMsg,
                        status = NetWorkStatus.Failure
                    )

                    if (result.isSuccess && result.data != null){
                        model.copyRight.value = result.data!!.copyright
                        //持久化
                        SharedPrefUtils.commitString("copyRightStr",model.copyRight.value)
                    }

                }
            }?:kotlin.run {
                // Reached when the HTTP call succeeded but body() returned null.
                val result = NetWorkResponse<CopyRightStrResponse>(
                    code = "-1000",
                    msg = getString2(R.string.a),
                    status = NetWorkStatus.Failure
                )

                if (result.isSuccess && result.data != null){
                    model.copyRight.value = result.data!!.copyright
                    //持久化
                    SharedPrefUtils.commitString("copyRightStr",model.copyRight.value)
                }

            }
        } else {
            // HTTP Error handling
            val code = response.code()
            val msg = response.message() ?: ""
            // Status outside 200–299: the numeric status becomes the code, so 404 becomes "404",
            // and the HTTP reason phrase becomes the message.
            val result = NetWorkResponse<CopyRightStrResponse>(
                code = code.toString(),
                msg =msg,
                status = NetWorkStatus.Failure
            )

            if (result.isSuccess && result.data != null){
                model.copyRight.value = result.data!!.copyright
                //持久化
                SharedPrefUtils.commitString("copyRightStr",model.copyRight.value)
            }

        }
    }
}
