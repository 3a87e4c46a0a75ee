package com.tortetra.network.request

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * 网络请求API接口
 *
 * 描述:
 * - 定义应用网络通信的核心接口
 * - 使用Retrofit注解实现HTTP请求
 *
 *
 * 请求方法说明:
 * - 标准表单提交
 * - 灵活查询参数
 * - 文件下载
 * - 复杂请求体
 * - 文件上传
 */
interface RequestServiceAPI {
    /**
     * 极简 POST（无请求体）
     * 适用于：
     *   - 只需要 Header / Path / Query 时都可以省略 body
     *   - 保持接口签名极简
     */
    @POST
    fun postEmpty(
        /** 路径，相对于 baseUrl */
        @Url url: String
    ): Call<ResponseBody>

    /**
     * 标准表单 POST（urlencoded）
     * 适用于：
     *   - 传统表单提交
     *   - 第三方 SDK 兼容
     */
    @FormUrlEncoded
    @POST
    fun postForm(
        /** 路径，相对于 baseUrl */
        @Url url: String,
        /** 表单字段 map，可传 null */
        @FieldMap fields: Map<String, String>? = emptyMap()
    ): Call<ResponseBody>

    /**
     * 语义化的 GET（有 Body）
     * 适用于：
     *   - 查询类接口需要“较重”Body
     *   - 符合“GET 带 JSON Body”的需求
     */
    @HTTP(method = "GET", hasBody = true)
    fun getWithBody(
        /** 路径，相对于 baseUrl */
        @Url url: String,
        /** 作为 JSON 的请求体 */
        @Body body: Any?
    ): Call<ResponseBody>

    /**
     * 流式下载（Streaming，大文件）
     * 适用于：
     *   - 下载大图片/视频/文件
     *   - 避免一次性占用过多内存
     */
    @Streaming
    @GET
    fun downloadStream(
        /** 路径，相对于 baseUrl */
        @Url url: String,
        /** 查询参数 map */
        @QueryMap query: Map<String, @JvmSuppressWildcards Any> = emptyMap()
    ): Call<ResponseBody>

    /**
     * POST（可选 Query，不带 Body）
     * 适用于：
     *   - 需要用 Query 传递参数的场景
     */
    @POST
    fun postQuery(
        /** 路径，相对于 baseUrl */
        @Url url: String,
        /** 查询参数 map，可传 null */
        @QueryMap query: Map<String, @JvmSuppressWildcards Any>? = emptyMap()
    ): Call<ResponseBody>

    /**
     * 带查询参数的 GET
     * 适用于：
     *   - 简单 GET 请求，由 URL 与查询参数决定
     */
    @GET
    fun getQuery(
        /** 路径，相对于 baseUrl */
        @Url url: String,
        /** 查询参数 map */
        @QueryMap query: Map<String, @JvmSuppressWildcards Any> = emptyMap()
    ): Call<ResponseBody>

    /**
     * multipart 上传（PartMap）
     * 适用于：
     *   - 多文件 + 多参数混合提交
     *   - 比如根据 key 自定义 Part 名称
     */
    @POST
    @Multipart
    fun uploadMultipart(
        /** 路径，相对于 baseUrl */
        @Url url: String,
        /** 多部分请求体 map */
        @PartMap parts: Map<String, @JvmSuppressWildcards RequestBody>
    ): Call<ResponseBody>

    /**
     * 动态 Header POST
     * 适用于：
     *   - 每次请求都可能需要不同 Header（如 sign / requestId）
     */
    @POST
    fun postWithHeaders(
        /** 路径，相对于 baseUrl */
        @Url url: String,
        /** 动态 Header map */
        @HeaderMap headers: Map<String, String>,
        /** JSON 请求体 map，可传 null */
        @Body body: Map<String, @JvmSuppressWildcards Any>? = emptyMap()
    ): Call<ResponseBody>

    /**
     * Map 作为 JSON 体 POST
     * 适用于：
     *   - 临时 Map 拼请求体场景
     */
    @POST
    fun postMap(
        /** 路径，相对于 baseUrl */
        @Url url: String,
        /** JSON 请求体 map，可传 null */
        @Body body: Map<String, @JvmSuppressWildcards Any>? = emptyMap()
    ): Call<ResponseBody>

    /**
     * 任意对象作为 JSON
     * 适用于：
     *   - 已有固定数据类（DTO）时直接传对象
     */
    @POST
    fun postBody(
        /** 路径，相对于 baseUrl */
        @Url url: String,
        /** JSON 请求体对象 */
        @Body body: Any?
    ): Call<ResponseBody>

    /**
     * 原样 RequestBody POST
     * 适用于：
     *   - 自定义 Content-Type（如 "text/plain"）
     *   - 自己手写序列化逻辑
     */
    @POST
    fun postRawBody(
        /** 路径，相对于 baseUrl */
        @Url url: String,
        /** 原始请求体 */
        @Body body: RequestBody
    ): Call<ResponseBody>

    /**
     * 单文件 multipart 上传
     * 适用于：
     *   - 简单头像/图片上传场景
     *   - 对后端参数为 multipart/form-data 的场景适用
     */
    @Multipart
    @POST
    fun uploadPart(
        /** 路径，相对于 baseUrl */
        @Url url: String,
        @Part file: MultipartBody.Part,
        /** 额外的查询参数 */
        @QueryMap fields: Map<String, @JvmSuppressWildcards Any>
    ): Call<ResponseBody>?

    /**
     * 极简 GET 请求
     *   - 只填一个路径即可发起 GET 请求
     */
    @GET
    fun fetch(
        /** 路径，相对于 baseUrl */
        @Url url: String
    ): Call<ResponseBody>?

    /**
     * JSON body POST under the names most callers use (same request as postMap / postBody).
     */
    @POST
    fun post(@Url url: String, @Body body: Any?): Call<ResponseBody>

    @POST
    fun iPost(@Url url: String, @Body body: Any?): Call<ResponseBody>
}
