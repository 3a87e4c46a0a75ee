/*
 * Backs a feedback form that turns into a report form when isReport is true. It holds the chosen
 * option, the text, up to three picked images and the contact as Compose state. Submitting takes a
 * snapshot of those fields and sets submitting. It then encodes each image to Base64 off the main
 * thread and posts a parameter map to an API path. The enqueued call gets a callback holding this
 * view model. If any image fails, the submission stops with a short message.
 */
package com.drarevik.shm.parent.ui.settings.feedback

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tortetra.base.util.BitmapUtil
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.util.getString2
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.photo.manager.PhotoManager
import com.tortetra.photo.model.PhotoItemModel
import com.tortetra.ui.theme.getRoundedFontFamily
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

const val maxLength = 90

/**
 * 限制文件最大 16M
 */
const val maxUploadBytes = 16 * 1024 * 1024L

class FeedbackViewModel(val isReport: Boolean = false) : ViewModel() {

    /**
     * Both lists use keys 1 to 5, the range that submitReport accepts; only the text differs by
     * mode.
     */
    val feedbackItems = if (isReport) listOf(
        FeedbackItem(1, getString2(Res.R.string.pd)),
        FeedbackItem(2, getString2(Res.R.string.qd)),
        FeedbackItem(3, getString2(Res.R.string.rd)),
        FeedbackItem(4, getString2(Res.R.string.sd)),
        FeedbackItem(5, getString2(Res.R.string.td)),
    )
    else listOf(
        FeedbackItem(1, getString2(Res.R.string.Hc)),
        FeedbackItem(2, getString2(Res.R.string.Ic)),
        FeedbackItem(3, getString2(Res.R.string.Jc)),
        FeedbackItem(4, getString2(Res.R.string.Kc)),
        FeedbackItem(5, getString2(Res.R.string.Lc)),
    )

    /**
     * Report mode starts on key 5 and feedback mode on key 1, so the default names an entry of
     * feedbackItems in both modes.
     */
    val feedbackType = mutableIntStateOf(
        when (isReport) {
            true -> {
                5
            }

            else -> {
                1
            }
        }
    )

    val content = mutableStateOf("")
    val pictures = mutableStateListOf<PhotoItemModel>()
    val contact = mutableStateOf(TextFieldValue(""))
    val finished = mutableStateOf(false)
    val dialogVisible = mutableStateOf(false)
    val submitting = mutableStateOf(false)
    val btnEnable = mutableStateOf(false)
    val showKeyboard = mutableStateOf(false)

    // The page's names for the option list, the required mark and the picker.
    val items get() = feedbackItems
    /**
     * This is a getter, so it reads spanStyle at call time even though spanStyle is declared
     * below; a plain initializer here would read null during construction.
     */
    val requiredMarkStyle get() = spanStyle
    fun selectPictures() = selectPics()

    val spanStyle = SpanStyle(
        color = Color(0xFFE24848),
        fontSize = 16.sp,
        fontFamily = getRoundedFontFamily(),
        baselineShift = BaselineShift(0.02f),
    )

    fun selectPics() {
        viewModelScope.launch {
            // Passes the current pictures as already picked, then replaces them with the returned
            // selection, capped at three like the report check.
            val selected = PhotoManager.pickItems(
                maxCount = 3,
                maxDuration = 10000L,
                maxDurationErrorTip = "视频时长不能超过10秒",
                pickedList = pictures,
                isPickVideo = false,
                isCrop = false)
            pictures.clear()
            pictures.addAll(selected)
        }
    }

    /**
     * Maps the items in order, so the encoded strings line up with the input. A null from decoding
     * or encoding throws IllegalStateException, which fails the whole list.
     */
    suspend fun encodeSubmissionImages(context: Context, imageItems: List<PhotoItemModel>): List<String> {
        return withContext(Dispatchers.IO) {
            // Each decode uses maxSize 16777216, the same value as maxUploadBytes (16 × 1024 ×
            // 1024).
            imageItems.map { item ->
                val bitmap = BitmapUtil.decodeSampledBitmap(
                    context = context,
                    imageUri = item.uri,
                    maxSize = 16777216L
                ) ?: error("Failed to decode submission image")
                try {
                    BitmapUtil.encodeBitmapToBase64(bitmap, quality = 90)
                        ?: error("Failed to encode submission image")
                } finally {
                    // The bitmap is recycled in finally, so it is released whether encoding
                    // returns or throws.
                    bitmap.recycle()
                }
            }
        }
    }

    fun submit(context: Context) {
        // Report mode has its own checks and endpoint, so it returns before the feedback path.
        if (isReport) {
            submitReport(context)
            return
        }
        // Drops repeat taps while a submission is in flight; the flag is set before launch, so a
        // call right after this one sees it.
        if (submitting.value) {
            return
        }
        val type = feedbackType.intValue
        val text = content.value
        // toList copies the state list, so later edits to pictures don't change what gets encoded.
        val imgs = (pictures.toList())
        val contactStr = contact.value.text
        submitting.value = true
        viewModelScope.launch {
            val imgStrs = try {
                encodeSubmissionImages(context, imgs)
            } catch (cancellationException: CancellationException) {
                throw cancellationException
            } catch (_: Exception) {
                submitting.value = false
                showShortAppText(getString2(Res.R.string.id))
                return@launch
            }

            val params: Map<String, Any
            ?> = mapOf(
                "feedbackType" to type,
                "content" to text,
                "contact" to contactStr,
                "imgUrls" to imgStrs
            )
            val tag = "api/app/v1/feedback/submit"
            val call = RetrofitUtil.apiService.postBody(tag, params)
            RetrofitUtil.callMap[tag] = call
            call.enqueue(SubmitCallback(tag, true, false, this@FeedbackViewModel))
        }
    }

    fun submitReport(context: Context) {
        val type = feedbackType.intValue
        // The text is trimmed before both the length check and the request, so padding spaces
        // don't count.
        val text = content.value.trim()
        val imgs = pictures.toList()
        val contactStr = contact.value.text
        // Each failed check returns silently. For example, type 6, trimmed text of 4 or 301
        // characters, or four images all stop here.
        if (submitting.value) return
        if (type !in 1..5) return
        if (text.length !in 5..300) return
        if (imgs.size > 3) return
        submitting.value = true
        viewModelScope.launch {
            val imgStrs = try {
                encodeSubmissionImages(context, imgs)
            } catch (cancellationException: CancellationException) {
                throw cancellationException
            } catch (_: Exception) {
                submitting.value = false
                showShortAppText(getString2(Res.R.string.id))
                return@launch
            }
            // Reports send reportType where the feedback path sends feedbackType; the other keys
            // match.
            val params: Map<String, Any> = mapOf(
                "reportType" to type,
                "content" to text,
                "contact" to contactStr,
                "imgUrls" to imgStrs,
            )
            val tag = "api/app/v1/accusation/submit"
            val call = RetrofitUtil.apiService.postBody(tag, params)
            RetrofitUtil.callMap[tag] = call
            call.enqueue(SubmitReportCallback(tag, true, false, this@FeedbackViewModel))
        }
    }
}
