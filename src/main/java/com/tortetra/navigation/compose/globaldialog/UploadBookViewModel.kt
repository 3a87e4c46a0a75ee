/*
 * Lets the user pick photos and uploads the first one, with an optional phone number, as a Base64
 * JPEG in a POST request. The picked photos, the phone text and a busy flag are Compose state;
 * selectPhotos fills the photos, and uploadBookCover reads all three. uploadBookCover passes the
 * first photo's Uri through decodeSampledBitmap (downsample and EXIF orientation) and then
 * encodeBitmapToBase64 (JPEG data URL) before it queues the request. The Retrofit callback turns
 * the HTTP result and the server's JSON envelope into a NetWorkResponse and hands it to one local
 * handler, which reports the outcome and clears the busy flag. Decoding and encoding run on the
 * calling thread; only the network call is asynchronous.
 */
package com.tortetra.navigation.compose.globaldialog

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.photo.manager.PhotoManager
import com.tortetra.photo.model.PhotoItemModel
import com.tortetra.ui.widget.showSnackBar
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * phoneRequired and phoneInput are only read in this class, so UI code must set them; every field
 * is snapshot state, so Compose readers recompose when a value changes.
 */
class UploadBookViewModel : ViewModel() {
    // 图片列表
    val photos = mutableStateListOf<PhotoItemModel>()
    // 是否需要手机号
    val phoneRequired = mutableStateOf(false)
    // 手机号输入
    val phoneInput = mutableStateOf(TextFieldValue(""))
    // 上传中状态
    val uploading = mutableStateOf(false)

    /**
     * 验证手机号格式
     * @param phone 手机号
     * @return Boolean 是否有效
     */
    private fun isValidPhone(phone: String): Boolean {
        // The whole string must match: exactly 11 digits, a leading 1, then a digit from 3 to 9.
        // "13000000000" passes, "12000000000" fails on its second digit, and any space or country
        // prefix fails.
        val regex = "^1[3-9]\\d{9}$".toRegex()
        return regex.matches(phone)
    }

    /**
     * 将给定的 Bitmap 对象编码为 Base64 格式的字符串。
     * @param bitmap 要编码的 Bitmap 对象。
     * @param compressFormat 压缩格式，默认为 JPEG。
     * @param quality 压缩质量（0-100），默认为 80。
     * @param base64Flags Base64 编码的标志，默认为 Base64.NO_WRAP。
     * @return 经过 Base64 编码后的图片字符串；如果 Bitmap 为空或者编码过程中发生错误，则返回 null。
     */
    fun encodeBitmapToBase64(
        bitmap: Bitmap?,
        compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
        quality: Int = 80,
        base64Flags: Int = Base64.NO_WRAP
    ): String? {
        // 检查传入的 Bitmap 是否为空，如果为空则直接返回 null
        if (bitmap == null) {
            Logger.debug("Debug", "Input bitmap is null.")
            return null
        }

        // 使用 ByteArrayOutputStream 来存储压缩后的图片数据
        val byteArrayOutputStream = ByteArrayOutputStream()

        // Three paths return null: compress reporting false, a thrown Exception, or an
        // OutOfMemoryError. On each of them, and also on the early return inside try, the finally
        // block still closes the stream. NO_WRAP keeps the Base64 text on a single line after the
        // data-URL prefix.
        return try {
            // 将 Bitmap 压缩到 ByteArrayOutputStream 中
            val compressionSuccessful = bitmap.compress(compressFormat, quality, byteArrayOutputStream)
            if (!compressionSuccessful) {
                // 如果压缩失败，打印日志并返回 null
                Logger.debug("Debug", "Bitmap compression failed.")
                return null
            }

            // 获取压缩后的字节数组
            val byteArray = byteArrayOutputStream.toByteArray()

            // 将字节数组进行 Base64 编码并返回结果
            "data:image/jpeg;base64," + Base64.encodeToString(byteArray, base64Flags)

        } catch (e: IOException) {
            // 捕获 IO 异常，打印日志并记录异常信息
            Logger.debug("Debug", "IOException during Base64 conversion: ${e.message}")
            Logger.logException(e)
            null
        } catch (e: OutOfMemoryError) {
            // 捕获内存不足的错误，打印日志并记录异常信息
            Logger.debug("Debug", "OutOfMemoryError during Base64 conversion (possibly large bitmap or stream).")
            // OutOfMemoryError is an Error, not an Exception, so the generic catch below would not
            // take it; without this branch it would propagate out of uploadBookCover.
            Logger.logException(e)
            null
        } catch (e: Exception) {
            // 捕获其他异常，打印日志并记录异常信息
            Logger.debug("Debug", "An unexpected error occurred during Base64 conversion: ${e.message}")
            Logger.logException(e)
            null
        } finally {
            // 关闭输出流，释放资源
            byteArrayOutputStream.close()
        }
    }

    /**
     * 解码指定URI的图片，并根据EXIF方向信息进行旋转矫正
     * @param context 上下文对象
     * @param uri 图片的Uri
     * @param maxSizeInBytes 最大允许的图片大小（默认为300 * 1024字节）
     * @return 解码并矫正方向后的Bitmap对象，如果解码失败则返回null
     */
    fun decodeSampledBitmap(context: Context, uri: Uri, maxSizeInBytes: Long = 300 * 1024): Bitmap? {
        // Opens the Uri three times, because each decode or EXIF read consumes its stream: first
        // for the size only, then for the sampled pixels, then for the orientation tag.
        return try {
            // 使用 BitmapFactory 解码 Uri 对应的图片
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true // 仅解码图片边界信息
            }
            // If the stream cannot be opened or the header cannot be read, no positive size is
            // recorded, and the check below returns null.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                BitmapFactory.decodeStream(inputStream, null, options) // 解码边界信息
            }

            val photoWidth = options.outWidth // 图片宽度
            val photoHeight = options.outHeight // 图片高度

            // 如果图片尺寸无效，返回 null
            if (photoWidth <= 0 || photoHeight <= 0) return null

            // Example: a 4000×3000 photo estimates 48,000,000 bytes. Sizes 1, 2, 4 and 8 give
            // 48,000,000, 12,000,000, 3,000,000 and 750,000, all above 307,200, so the loop stops
            // at 16 with 187,500 bytes, which is about 250×188 pixels.
            var sampleSize = 1 // 默认采样大小
            // The height is widened to Long before the multiply, so large photos cannot overflow
            // Int. The factor 4 is bytes per pixel, and doubling keeps sampleSize a power of two.
            while ((photoHeight.toLong() * photoWidth * 4 / (sampleSize * sampleSize)) > maxSizeInBytes) {
                sampleSize *= 2 // 根据图片大小调整采样大小
            }

            // 设置解码选项，并重新解码图片
            options.apply {
                // The same options object is reused; clearing inJustDecodeBounds is what makes
                // this second pass return pixels instead of null.
                inJustDecodeBounds = false // 解码完整图片
                inSampleSize = sampleSize // 设置采样大小
            }

            // A null stream or a failed decode returns null at once, before any EXIF work.
            val bitmap = context.contentResolver.openInputStream(uri)?.use { inputStream ->
                BitmapFactory.decodeStream(inputStream, null, options) // 解码图片
            } ?: return null

            // 获取图片的EXIF方向信息，并进行旋转矫正
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                val orientation = ExifInterface(inputStream).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                ) // 获取EXIF方向信息
                // Because use is inline, this return leaves decodeSampledBitmap itself, and the
                // stream is still closed. ORIENTATION_UNDEFINED is not NORMAL, so it falls through
                // to the matrix step.
                if (orientation == ExifInterface.ORIENTATION_NORMAL) return bitmap // 无需旋转，直接返回原图

                // 根据EXIF方向信息创建矩阵并进行旋转矫正
                val matrix = Matrix().apply {
                    // Transpose, transverse and undefined match no branch. They leave an identity
                    // matrix, so createBitmap yields the same pixels in the same orientation.
                    when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
                        ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
                        ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
                        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> preScale(-1f, 1f)
                        ExifInterface.ORIENTATION_FLIP_VERTICAL -> preScale(1f, -1f)
                    }
                }

                // 创建旋转矫正后的Bitmap对象并返回
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true) // 创建旋转后的图片
            } ?: bitmap // 无法打开输入流时使用原图
        } catch (e: Exception) {
            // Every failure, including EXIF read errors, yields null. encodeBitmapToBase64 then
            // also returns null, and the upload is not sent.
            Logger.logException(e) // 记录异常
            null // 返回 null
        }
    }


    /**
     * 选择照片
     */
    fun selectPhotos() {
        // Runs in viewModelScope, so the pick is cancelled if the ViewModel is cleared. The
        // current list goes in as pickedList, and the result then replaces it entirely rather than
        // being appended.
        viewModelScope.launch {
            // Images only (media type 1), as the cover upload needs.
            val list = PhotoManager.pickItems(
                maxDuration = 10000,
                maxDurationErrorTip = "视频时长不能超过10秒",
                pickedList = photos,
                isPickVideo = false
            )
            photos.clear()
            photos.addAll(list)
        }
    }

    // 上传封面
    fun uploadBookCover(
        context: Context,
        onSuccess: () -> Unit
    ) {
        // The checks run in a fixed order (photo, phone, busy flag), so a missing cover or a bad
        // phone number is reported even while an upload is in progress.
        if (photos.isEmpty()) {
            "请选择封面".showShortAppText()
            return
        }
        // The phone is checked only when phoneRequired is true, but its text is always sent, even
        // when empty.
        if (phoneRequired.value && !isValidPhone(phoneInput.value.text)) {
            "请输入有效的手机号".showShortAppText()
            return
        }
        // This guard stops a second tap from starting a parallel upload. The flag is cleared
        // inside onResult, or when the cover cannot be encoded.
        if (uploading.value) {
            "上传中，请稍后".showShortAppText()
            return
        }

        // 上传封面与手机号
        uploading.value = true
        // Only the first picked photo is uploaded. Decoding and encoding block this call before
        // the request is queued, and uploading was set before them so a repeat tap is rejected
        // meanwhile.
        val uri = photos[0].uri
        val coverBase64 = encodeBitmapToBase64(decodeSampledBitmap(context, uri))
        if (coverBase64 == null) {
            uploading.value = false
            "封面图片处理失败".showShortAppText()
            return
        }
        // The request body is a two-key map; coverBase64 carries the full data URL, prefix
        // included.
        val uJson = mapOf(
            "phoneNumber" to phoneInput.value.text,
            "coverBase64" to coverBase64
        )
        val serverApiService =
            RetrofitUtil.apiService.post("api/app/v1/textbook/upload", uJson)
        // The pending call is kept in RetrofitUtil.callMap under its path. Both callback methods
        // remove that key before reporting.
        RetrofitUtil.callMap.put("api/app/v1/textbook/upload", serverApiService)

        // 处理上传结果：成功回调并提示，失败 toast，最后结束上传状态
        val onResult: (NetWorkResponse<Any>) -> Unit = { result ->
            if (result.isSuccess()) {
                // onSuccess runs before the snackbar is launched and before uploading is cleared;
                // on failure only the message is shown.
                onSuccess()
                viewModelScope.launch { "上传成功".showSnackBar() }
            } else {
                result.msg.showShortAppText()
            }
            uploading.value = false
        }

        // These locals set up the shared response handling for this call. needLogin true lets the
        // session codes trigger reLogin, and parseRawData false selects the result without
        // stringData.
        val tag = "api/app/v1/textbook/upload"
        val needLogin = true
        val parseRawData = false

        serverApiService.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Any transport failure, including a cancelled call, becomes a Failure with code
                // -1000 and the network_error text.
                RetrofitUtil.callMap?.remove(tag)
                onResult(
                    NetWorkResponse(
                        "-1000",
                        getString2(R.string.network_error),
                        status = NetWorkStatus.Failure
                    )
                )
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                RetrofitUtil.callMap?.remove(tag)
                // Non-2xx replies skip body parsing. The HTTP status becomes the code string; for
                // example, 500 becomes "500".
                if (!response.isSuccessful) {
                    onResult(
                        NetWorkResponse(
                            response.code().toString(),
                            response.message() ?: "",
                            status = NetWorkStatus.Failure
                        )
                    )
                    return
                }
                val body = response.body()
                if (body == null) {
                    onResult(
                        NetWorkResponse(
                            "-1000",
                            getString2(R.string.network_error),
                            status = NetWorkStatus.Failure
                        )
                    )
                    return
                }
                var errMsg = ""
                var errCode = ""
                try {
                    // string() consumes the body, so bodyString is kept for the raw-data branch.
                    // An empty body makes Gson return null, and the serverDate access then throws
                    // into the catch below.
                    val bodyString = body.string()
                    val gson = Gson()
                    val netResponse = gson.fromJson(bodyString, NetWorkResponse::class.java)
                    // The server date is saved for every parsed reply, before the code is checked.
                    ServerDateStore.save(netResponse.serverDate)
                    Logger.info("-----", "---tag:::" + tag + "---code::::" + netResponse.code)
                    // 1001 calls reLogin before onResult, 103 and 105 report first and then call
                    // reLogin, and 2007 calls handleCode2007 first. All three report Failure with
                    // no data, so the server message is shown and uploading is cleared.
                    if (netResponse.code == "1001") {
                        if (needLogin) {
                            Interfaces.appService.reLogin()
                        }
                        onResult(
                            NetWorkResponse(
                                netResponse.code,
                                netResponse.msg ?: "",
                                null,
                                status = NetWorkStatus.Failure,
                                serverDate = netResponse.serverDate
                            )
                        )
                    } else if ((netResponse.code == "103" || netResponse.code == "105") &&
                        tag != "api/app/v1/user/signIn"
                    ) {
                        onResult(
                            NetWorkResponse(
                                netResponse.code,
                                netResponse.msg ?: "",
                                null,
                                status = NetWorkStatus.Failure,
                                serverDate = netResponse.serverDate
                            )
                        )
                        if (needLogin) {
                            Interfaces.appService.reLogin()
                        }
                    } else if (netResponse.code == "2007") {
                        Interfaces.appService.handleCode2007()
                        onResult(
                            NetWorkResponse(
                                "2007",
                                netResponse.msg ?: "",
                                null,
                                status = NetWorkStatus.Failure,
                                serverDate = netResponse.serverDate
                            )
                        )
                    } else {
                        // 附带勋章信息时展示勋章
                        val extra = netResponse.extra
                        // For any code that reaches this branch, a badge extra with non-empty data
                        // replaces the shared medalList and opens the dialog before the result is
                        // reported.
                        if (extra != null && extra.type == "badge") {
                            if (!extra.data.isNullOrEmpty()) {
                                Interfaces.appService.medalList.clear()
                                Interfaces.appService.medalList.addAll(extra.data!!)
                                Interfaces.appService.showMedalDialog()
                            }
                        }
                        if (netResponse.data != null) {
                            // errMsg and errCode are set only here. If the data round trip below
                            // throws, the catch reports the server's own code and message instead
                            // of -1001 and the network_error text.
                            errMsg = netResponse.msg
                            errCode = netResponse.code
                            val type = object : TypeToken<Any>() {}.type
                            // Writing data back to JSON and parsing it as Any turns it into plain
                            // Gson maps, lists, strings, numbers or booleans. The !! sends a null
                            // result into the catch.
                            val data = gson.fromJson<Any>(gson.toJson(netResponse.data), type)!!
                            if (parseRawData) {
                                // Re-reads the untouched body so data can also be passed as JSON
                                // text: objects and arrays are re-serialised, primitives are taken
                                // as their string, and null becomes empty.
                                val element = JsonParser.parseString(bodyString).asJsonObject.get("data")
                                val dataJson = when {
                                    element.isJsonObject -> Gson().toJson(element.asJsonObject)
                                    element.isJsonArray -> Gson().toJson(element.asJsonArray)
                                    element.isJsonPrimitive -> element.asString
                                    element.isJsonNull -> ""
                                    else -> ""
                                }
                                onResult(
                                    NetWorkResponse(
                                        netResponse.code ?: "-1000",
                                        netResponse.msg ?: "",
                                        data,
                                        stringData = dataJson,
                                        status = NetWorkStatus.Success,
                                        serverDate = netResponse.serverDate
                                    )
                                )
                            } else {
                                onResult(
                                    NetWorkResponse(
                                        netResponse.code ?: "-1000",
                                        netResponse.msg ?: "",
                                        data,
                                        status = NetWorkStatus.Success,
                                        serverDate = netResponse.serverDate
                                    )
                                )
                            }
                        } else {
                            // A reply with any other code and no data is still reported with
                            // Success status and no payload.
                            onResult(
                                NetWorkResponse(
                                    netResponse.code ?: "-1000",
                                    netResponse.msg ?: "",
                                    null,
                                    status = NetWorkStatus.Success,
                                    serverDate = netResponse.serverDate
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    // Malformed JSON, or any exception in the branches above, ends here, so
                    // onResult still runs and uploading is cleared.
                    Logger.info("RetrofitUtil", e.message ?: "")
                    onResult(
                        NetWorkResponse(
                            if (errCode.isEmpty()) "-1001" else errCode,
                            if (errMsg.isEmpty()) getString2(R.string.network_error) else errMsg,
                            status = NetWorkStatus.Failure
                        )
                    )
                }
            }
        })
    }
}
