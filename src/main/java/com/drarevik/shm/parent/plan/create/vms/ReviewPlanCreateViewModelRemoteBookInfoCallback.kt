/*
 * Turns the HTTP reply to a remote book info request into a true or false result for a suspended
 * coroutine. Every path in both callbacks first drops the call from RetrofitUtil's call map by
 * tag, then builds a NetWorkResponse and passes it to complete. Along the way the body is parsed
 * as a generic envelope, the server date is stored, session codes 1001, 103/105 and 2007 cause
 * login or state handling, and badge medals go to the user provider. Only a success that carries
 * data converted to OneBookInfo updates the view model and resumes with true.
 */
package com.drarevik.shm.parent.plan.create.vms

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.OneBookInfo
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import kotlinx.coroutines.CancellableContinuation
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.lang.reflect.Type
import kotlin.coroutines.resume

/**
 * [getRemoteBookInfo] 请求所用的 [Callback]。
 */
class ReviewPlanCreateViewModelRemoteBookInfoCallback(
    private val tag: String,
    private val dismissLoading: Boolean,
    private val rawData: Boolean,
    private val viewModel: ReviewPlanCreateViewModel,
    private val refresh: Boolean,
    private val continuation: CancellableContinuation<Boolean>,
) : Callback<ResponseBody> {
    /**
     * Transport-level failure, such as no connection or a timeout: reported as code -1000 with the
     * network_error text, so complete resumes false.
     */
    override fun onFailure(
        call: Call<ResponseBody>,
        t: Throwable,
    ) {
        // Removing the tag at the start of both callbacks means the call map stops tracking the
        // call whatever the outcome.
        RetrofitUtil.getCallMap()?.remove(tag)
        complete(
            NetWorkResponse<Any?>(
                code = "-1000",
                message = getString2(R.string.network_error),
                netWorkStatus = NetWorkStatus.Failure,
            ),
        )
    }

    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>,
    ) {
        RetrofitUtil.getCallMap()?.remove(tag)

        // Non-2xx status: the HTTP code becomes the result code, so a 500 gives "500", and the
        // result is false.
        if (!response.isSuccessful) {
            complete(
                NetWorkResponse<Any?>(
                    code = response.code().toString(),
                    message = response.message() ?: "",
                    netWorkStatus = NetWorkStatus.Failure,
                ),
            )
            return
        }

        val responseBody = response.body()
        // A successful status with no body is treated the same as a transport failure, code -1000.
        if (responseBody == null) {
            complete(
                NetWorkResponse<Any?>(
                    code = "-1000",
                    message = getString2(R.string.network_error),
                    netWorkStatus = NetWorkStatus.Failure,
                ),
            )
            return
        }

        // These stay empty until a data payload is found, so the catch block reports -1001 for
        // errors before then and the server's own code and message for errors after.
        var actualMessage = ""
        var actualCode = ""
        try {
            // The body can be read only once, so rawBody is kept and parsed again for the rawData
            // branch below.
            val rawBody = responseBody.string()
            val gson = Gson()
            val networkResponse = gson.fromJson(rawBody, NetWorkResponse::class.java)
            // The server date is stored before any code check, so failure replies still update it.
            ServerDateStore.setServerDate(networkResponse.serverDate)

            Logger.error("-----", "---tag:::" + tag + "---code::::" + networkResponse.code)

            // With 1001, login-invalid handling runs only when dismissLoading is true, and the
            // result is always false.
            if (networkResponse.code == "1001") {
                if (dismissLoading) {
                    Interfaces.getUserProvider().handleLoginInvalid()
                }
                complete(
                    NetWorkResponse<Any?>(
                        networkResponse.code,
                        networkResponse.msg ?: "",
                        netWorkStatus = NetWorkStatus.Failure,
                        serverDate = networkResponse.serverDate,
                    ),
                )
                return
            } else if ((networkResponse.code == "103" || networkResponse.code == "105") && tag != "api/app/v1/user/signIn") {
                complete(
                    NetWorkResponse<Any?>(
                        networkResponse.code,
                        networkResponse.msg ?: "",
                        netWorkStatus = NetWorkStatus.Failure,
                        serverDate = networkResponse.serverDate,
                    ),
                )
                if (dismissLoading) {
                    Interfaces.getUserProvider().handleLoginInvalid()
                }
                return
            } else if (networkResponse.code == "2007") {
                // With 2007, user state is reset whether or not dismissLoading is set.
                val userInformationProvider = Interfaces.getUserProvider()
                userInformationProvider.resetState()
                complete(
                    NetWorkResponse<Any?>(
                        "2007",
                        networkResponse.msg ?: "",
                        netWorkStatus = NetWorkStatus.Failure,
                        serverDate = networkResponse.serverDate,
                    ),
                )
                return
            }

            val extra = networkResponse.extra
            if (extra != null && extra.type == "badge") {
                val data = extra.data
                // Element types are erased at runtime, so this cast checks only that data is a
                // Collection and does not check what it holds.
                val medalBeans = data as? Collection<MedalBean>
                if (!medalBeans.isNullOrEmpty()) {
                    val userProvider = Interfaces.getUserProvider()
                    // Clearing and then adding replaces the released medal list with this reply's
                    // medals, while empty or non-collection data leaves the list as it was.
                    userProvider.releaseMedalBeans().clear()
                    userProvider.releaseMedalBeans().addAll(medalBeans)
                    userProvider.notifyMedalBeansReleased()
                }
            }

            if (networkResponse.data != null) {
                actualMessage = networkResponse.msg.orEmpty()
                actualCode = networkResponse.code.orEmpty()

                // The data is turned back into JSON and parsed as OneBookInfo, which converts
                // whatever shape the untyped envelope parse gave into the typed object.
                val dataType: Type = object : TypeToken<OneBookInfo>() {}.type
                // If the parse yields null, the !! throws into the catch block, which then reports
                // the server's code and message as a failure.
                val currentData = gson.fromJson<Any>(gson.toJson(networkResponse.data), dataType)!!

                if (rawData) {
                    // Raw mode also keeps the data field as text: objects and arrays are
                    // serialized again, and primitives become their string value.
                    val rootJsonObject = JsonParser.parseString(rawBody).asJsonObject
                    val dataElement = rootJsonObject["data"]
                    val dataJsonString =
                        if (dataElement.isJsonObject) {
                            Gson().toJson(dataElement.asJsonObject)
                        } else if (dataElement.isJsonArray) {
                            Gson().toJson(dataElement.asJsonArray)
                        } else if (dataElement.isJsonPrimitive) {
                            dataElement.asString
                        } else {
                            // Both branches give an empty string, so any other element kind ends
                            // up as "".
                            if (dataElement.isJsonNull) "" else ""
                        }
                    complete(
                        NetWorkResponse<Any?>(
                            code = networkResponse.code ?: "-1000",
                            message = networkResponse.msg ?: "",
                            data = currentData,
                            stringData = dataJsonString,
                            netWorkStatus = NetWorkStatus.Success,
                            serverDate = networkResponse.serverDate,
                        ),
                    )
                } else {
                    complete(
                        NetWorkResponse<Any?>(
                            code = networkResponse.code ?: "-1000",
                            message = networkResponse.msg ?: "",
                            data = currentData,
                            netWorkStatus = NetWorkStatus.Success,
                            serverDate = networkResponse.serverDate,
                        ),
                    )
                }
            } else {
                // With no data the status is Success, but complete still resumes false because
                // data is null.
                complete(
                    NetWorkResponse<Any?>(
                        code = networkResponse.code ?: "-1000",
                        message = networkResponse.msg ?: "",
                        netWorkStatus = NetWorkStatus.Success,
                        serverDate = networkResponse.serverDate,
                    ),
                )
            }
        } catch (e: Exception) {
            Logger.error("RetrofitUtil", e.message ?: "")
            // Example: if the OneBookInfo parse fails after the server sent code "200", the result
            // is code "200" with Failure, while a body that is not JSON gives "-1001".
            val errCode = if (actualCode.isEmpty()) "-1001" else actualCode
            val errMessage = if (actualMessage.isEmpty()) getString2(R.string.network_error) else actualMessage
            complete(
                NetWorkResponse<Any?>(
                    code = errCode,
                    message = errMessage,
                    netWorkStatus = NetWorkStatus.Failure,
                ),
            )
        }
    }

    /**
     * Callers get only a Boolean, so codes and messages are dropped here. The view model is
     * updated only when isSuccess() holds and data is non-null.
     */
    private fun complete(response: NetWorkResponse<*>) {
        if (response.isSuccess() && response.data != null) {
            // The cast matches every success response built above, because data is only ever set
            // from the OneBookInfo parse.
            viewModel.applyBookInfoFor(response.data as OneBookInfo, refresh)
            continuation.resume(true)
        } else {
            continuation.resume(false)
        }
    }
}
