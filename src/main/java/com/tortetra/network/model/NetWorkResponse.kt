package com.tortetra.network.model

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.tortetra.common.projectbase.model.ExtraResData

/**
 * API 统一响应封装类
 *
 * 描述:
 * - 统一封装后端返回的数据结构，包括错误码、错误信息、数据、请求ID、服务器日期等
 * - 本地添加字段：`netWorkStatus`（请求流程状态）
 *
 * @param T 返回数据类型
 * @property code 错误码
 * @property msg 错误信息
 * @property data 返回数据
 * @property request_id 请求 ID
 * @property extra 附加数据
 * @property stringData 字符串形式的数据
 * @property netWorkStatus 网络请求流程状态（Start, Success, Failure）
 * @property serverDate 服务器日期
 */
data class NetWorkResponse<T>(
    @SerializedName("code")
    val code: String = "-1000",

    @SerializedName("msg")
    val msg: String = "",

    @SerializedName("data")
    val data: T? = null,

    @SerializedName("request_id")
    @JsonAdapter(OptionalValueAdapterFactory::class)
    val request_id: T? = null,

    @SerializedName("extra")
    val extra: ExtraResData? = null,

    @SerializedName("stringData")
    val stringData: String? = null,

    var netWorkStatus: NetWorkStatus = NetWorkStatus.Start,

    @SerializedName("serverDate")
    val serverDate: String? = null
) {
    /**
     * The same fields under the names many callers use: status (and the other NetWorkStatus
     * names) for netWorkStatus, success for a Success/Failure status, message for msg,
     * serverTime for serverDate and rawData for stringData.
     */
    constructor(
        code: String = "-1000",
        msg: String = "",
        data: T? = null,
        request_id: T? = null,
        extra: ExtraResData? = null,
        stringData: String? = null,
        netWorkStatus: NetWorkStatus = NetWorkStatus.Start,
        serverDate: String? = null,
        status: NetWorkStatus? = null,
        result: NetWorkStatus? = null,
        failure: NetWorkStatus? = null,
        networkStatus: NetWorkStatus? = null,
        netWorkState: NetWorkStatus? = null,
        network: NetWorkStatus? = null,
        dataStatus: NetWorkStatus? = null,
        netStatus: NetWorkStatus? = null,
        success: Boolean? = null,
        message: String? = null,
        serverTime: String? = null,
        rawData: String? = null,
    ) : this(
        code, message ?: msg, data, request_id, extra, rawData ?: stringData,
        status ?: result ?: failure ?: networkStatus ?: netWorkState ?: network ?: dataStatus ?: netStatus
            ?: success?.let { if (it) NetWorkStatus.Success else NetWorkStatus.Failure } ?: netWorkStatus,
        serverTime ?: serverDate
    )

    @get:JvmName("isSuccessValue")
    val isSuccess: Boolean
        get() = isSuccess()

    /**
     * 判断请求是否成功
     * @return true - 请求成功，false - 请求失败
     */
    fun isSuccess(): Boolean {
        // Both "200" and "0" count as success. The default code "-1000" never does, so a response
        // without a code reads as failure.
        return code == "200" || code == "0"
    }

    /**
     * 判断请求是否成功且数据不为空
     * @return true - 请求成功且数据不为空，false - 请求失败或数据为空
     */
    fun isSuccessAndDataComplete(): Boolean {
        // This is false when a call succeeds but data is null. Use it instead of isSuccess() when
        // the caller needs a payload.
        return isSuccess() && data != null
    }

    /**
     * 返回对象的文本表示
     * @return 包含对象信息的字符串
     */
    override fun toString(): String {
        return "NetWorkResponse(error_code='$code', error='$msg', data=$data, request_id=$request_id, serverDate=$serverDate, netWorkStatus=$netWorkStatus, isSuccess=${isSuccess()})"
    }
}

/** Reads a value as null when its JSON does not match the declared type. */
private class OptionalValueAdapterFactory : TypeAdapterFactory {
    override fun <R> create(gson: Gson, type: TypeToken<R>): TypeAdapter<R> {
        val delegate = gson.getAdapter(type)
        val elementAdapter = gson.getAdapter(JsonElement::class.java)
        return object : TypeAdapter<R>() {
            override fun write(out: JsonWriter, value: R) = delegate.write(out, value)

            override fun read(reader: JsonReader): R? {
                val element = elementAdapter.read(reader)
                return try {
                    delegate.fromJsonTree(element)
                } catch (e: JsonParseException) {
                    null
                } catch (e: IllegalStateException) {
                    null
                }
            }
        }
    }
}
