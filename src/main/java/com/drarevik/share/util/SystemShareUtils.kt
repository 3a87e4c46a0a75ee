/*
 * Sends share content to the system share chooser as an ACTION_SEND intent, picking a text or
 * image path from the content type in ShareParams. Local images come from a file or content Uri, a
 * bitmap or a Base64 string. Remote images and link thumbnails are downloaded on a background
 * thread, written under the cache "images" folder and exposed as FileProvider content Uris. Every
 * path that reaches a chooser goes through shareText or shareImage on the main thread and then
 * startChooser, which drops the share for a closing activity and turns launch errors into toasts.
 */
package com.drarevik.share.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.tortetra.common.extension.showShortText
import com.tortetra.common.util.Logger
import com.tortetra.network.manager.RetrofitManager
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread
import okhttp3.Request

/**
 * 调用系统分享
 */
object SystemShareUtils {

    private const val TAG = "SystemShareUtils"
    /**
     * Authority passed to FileProvider.getUriForFile. It has to match a provider declared for the
     * app whose paths cover the cache images folder; otherwise FileProvider throws and
     * getUriForFile below returns null.
     */
    private const val FILE_PROVIDER_AUTHORITY = "com.tortetra.shengma.fileprovider"

    /**
     * 直接分享系统用的分享
     * @param params 构建的内容
     * @param chooserTitle 分享面板标题，默认使用标题，标题为空时使用“分享”
     */
    fun share(params: ShareParams, chooserTitle: String = params.titleValue ?: "分享") {
        // The default chooser title replaces only a null titleValue, so an empty title stays
        // empty. Any content type not listed here is shared as text.
        when (params.contentTypeValue) {
            ShareContentType.TXT -> {
                shareText(
                    activity = params.activityValue,
                    text = buildTextContent(params),
                    chooserTitle = chooserTitle
                )
            }

            ShareContentType.IMG, ShareContentType.GIF -> {
                // resolveImageUri checks fileUriValue before bitmapValue and imageBase64Value, so
                // a set file Uri wins even when the other values are present.
                val localUri = resolveImageUri(params)
                if (localUri != null) {
                    shareImage(
                        activity = params.activityValue,
                        imageUri = localUri,
                        extraText = buildShareText(params),
                        chooserTitle = chooserTitle
                    )
                } else if (!params.imageUrlValue.isNullOrBlank()) {
                    // This branch is asynchronous: later, either the chooser opens from the
                    // download thread's main-thread callback or a failure toast appears.
                    shareRemoteImage(params, chooserTitle)
                } else {
                    params.activityValue.showShortText("未找到可分享的图片")
                }
            }

            ShareContentType.URL -> {
                // For URL shares imageUrlValue serves only as a thumbnail, and the shared text is
                // still title, description and link. For example, title "A", a blank description
                // and link "L" become "A\nL".
                if (!params.imageUrlValue.isNullOrBlank()) {
                    shareUrlWithThumbnail(params, chooserTitle)
                } else {
                    shareText(
                        activity = params.activityValue,
                        text = buildTextContent(params),
                        chooserTitle = chooserTitle
                    )
                }
            }

            else -> {
                shareText(
                    activity = params.activityValue,
                    text = buildTextContent(params),
                    chooserTitle = chooserTitle
                )
            }
        }
    }

    private fun shareImage(
        activity: Activity,
        imageUri: Uri,
        extraText: String?,
        chooserTitle: String
    ) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = activity.contentResolver.getType(imageUri) ?: "image/*"
            putExtra(Intent.EXTRA_STREAM, imageUri)
            putExtra(Intent.EXTRA_SUBJECT, chooserTitle)
            // 有附加文本时一并放入 EXTRA_TEXT
            if (!extraText.isNullOrBlank()) {
                putExtra(Intent.EXTRA_TEXT, extraText)
            }
            // The Uri is also put in clipData so that FLAG_GRANT_READ_URI_PERMISSION covers it.
            // createChooser carries the clip data and grant flags over to the chooser intent, so
            // the chosen app can read the file.
            clipData = ClipData.newUri(activity.contentResolver, chooserTitle, imageUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        startChooser(activity = activity, shareIntent = shareIntent, chooserTitle = chooserTitle)
    }

    private fun shareText(
        activity: Activity,
        text: String,
        chooserTitle: String,
        thumbnailUri: Uri? = null
    ) {
        // Blank text ends here with a toast and no chooser, for example a TXT share whose
        // description is blank and whose title is null.
        if (text.isBlank()) {
            activity.showShortText("分享内容为空")
            return
        }
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra(Intent.EXTRA_SUBJECT, chooserTitle)
            putExtra(Intent.EXTRA_TITLE, chooserTitle)
            // 有缩略图时通过 clipData 提供，并授予读取权限
            thumbnailUri?.let { uri ->
                clipData = ClipData.newUri(activity.contentResolver, chooserTitle, uri)
                // This is attached only when the thumbnail download produced a Uri. A null
                // thumbnail leaves a plain text intent.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        startChooser(activity = activity, shareIntent = shareIntent, chooserTitle = chooserTitle)
    }

    private fun startChooser(
        activity: Activity,
        shareIntent: Intent,
        chooserTitle: String
    ) {
        // Download callbacks can arrive after the user has left the screen. A finishing or
        // destroyed activity makes the share a silent no-op with no toast.
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        try {
            val chooser = Intent.createChooser(shareIntent, chooserTitle)
            activity.startActivity(chooser)
        } catch (e: ActivityNotFoundException) {
            // ActivityNotFoundException is caught before the general Exception, so the no-app case
            // gets its own toast instead of the generic failure toast.
            Logger.error(TAG, "No activity found for share intent: ${e.message}")
            activity.showShortText("未找到可分享的应用")
        } catch (e: Exception) {
            Logger.error(TAG, "Failed to start share chooser: ${e.message}")
            activity.showShortText("分享失败，请稍后重试")
        }
    }

    private fun shareRemoteImage(
        params: ShareParams,
        chooserTitle: String
    ) {
        // A null URL returns without starting a thread. share has already checked that the URL is
        // not blank.
        val imageUrl = params.imageUrlValue ?: return
        thread(
            name = "system-share-image",
            start = true
        ) {
            // execute() blocks this worker thread. Download, save and Uri creation share one
            // catch, so any failure, including a non-2xx code or a null Uri, becomes a single
            // failure toast on the main thread.
            try {
                val response = RetrofitManager.newCall(
                    Request.Builder()
                        .url(imageUrl)
                        .build()
                ).execute()
                // use closes the response even when one of the checks below throws.
                response.use { resp ->
                    if (!resp.isSuccessful) {
                        throw IllegalStateException("HTTP ${resp.code}")
                    }
                    val body = resp.body ?: throw IllegalStateException("Empty body")
                    val bytes = body.bytes()
                    val contentType = resp.header("Content-Type")
                    // The cache file name comes from the URL's hashCode, so sharing the same URL
                    // again overwrites the same file instead of adding one.
                    val file = saveImageToCache(params.activityValue, bytes, imageUrl, contentType)
                    val uri = getUriForFile(params.activityValue, file) ?: throw IllegalStateException("Cannot build content uri")

                    // The chooser and toasts touch the UI, so they are posted back to the main
                    // thread.
                    runOnMainThread(params.activityValue) {
                        shareImageUri(
                            params = params,
                            imageUri = uri,
                            chooserTitle = chooserTitle
                        )
                    }
                }
            } catch (e: Exception) {
                Logger.error(TAG, "Failed to share remote image: ${e.message}")
                runOnMainThread(params.activityValue) {
                    showDownloadFailedToast(params)
                }
            }
        }
    }

    private fun shareUrlWithThumbnail(
        params: ShareParams,
        chooserTitle: String
    ) {
        val thumbUrl = params.imageUrlValue ?: return
        thread(
            name = "system-share-thumbnail",
            start = true
        ) {
            // Thumbnail failures are logged and become null. The link is then still shared as
            // text, only without a preview Uri.
            val thumbnailUri = try {
                val response = RetrofitManager.newCall(
                    Request.Builder()
                        .url(thumbUrl)
                        .build()
                ).execute()
                response.use { resp ->
                    if (!resp.isSuccessful) {
                        throw IllegalStateException("HTTP ${resp.code}")
                    }
                    val body = resp.body ?: throw IllegalStateException("Empty body")
                    val bytes = body.bytes()
                    val contentType = resp.header("Content-Type")
                    val file = saveImageToCache(params.activityValue, bytes, thumbUrl, contentType)
                    getUriForFile(params.activityValue, file)
                }
            } catch (e: Exception) {
                Logger.error(TAG, "Failed to load link thumbnail: ${e.message}")
                null
            }

            // This runs whether or not the thumbnail loaded, so a URL share always reaches
            // shareText.
            runOnMainThread(params.activityValue) {
                shareTextWithThumbnail(
                    params = params,
                    chooserTitle = chooserTitle,
                    thumbnailUri = thumbnailUri
                )
            }
        }
    }

    private fun shareImageUri(
        params: ShareParams,
        imageUri: Uri,
        chooserTitle: String
    ) {
        shareImage(
            activity = params.activityValue,
            imageUri = imageUri,
            extraText = buildShareText(params),
            chooserTitle = chooserTitle
        )
    }

    private fun shareTextWithThumbnail(
        params: ShareParams,
        chooserTitle: String,
        thumbnailUri: Uri?
    ) {
        shareText(
            activity = params.activityValue,
            text = buildTextContent(params),
            chooserTitle = chooserTitle,
            thumbnailUri = thumbnailUri
        )
    }

    private fun showDownloadFailedToast(params: ShareParams) {
        params.activityValue.showShortText("图片下载失败，请稍后重试")
    }

    private fun saveBitmap(activity: Activity, bitmap: Bitmap): Uri? {
        return try {
            // The mkdirs result is not checked. If the folder cannot be created, FileOutputStream
            // throws and the catch below returns null.
            val shareDir = File(activity.cacheDir, "images").apply {
                if (!exists()) {
                    mkdirs()
                }
            }
            // A millisecond timestamp names each bitmap file, so each call writes a new PNG. PNG
            // is lossless, so the quality argument of 100 has no effect.
            val file = File(shareDir, "share_bitmap_${System.currentTimeMillis()}.png")
            FileOutputStream(file).use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            }
            getUriForFile(activity, file)
        } catch (e: Exception) {
            Logger.error(TAG, "Failed to persist bitmap for share: ${e.message}")
            null
        }
    }

    private fun saveBase64Image(activity: Activity, base64: String): Uri? {
        return try {
            val decoded = decodeBase64Image(base64)
            val shareDir = File(activity.cacheDir, "images").apply {
                if (!exists()) {
                    mkdirs()
                }
            }
            // The extension comes from the data URI's MIME type, for example image/jpeg gives jpg.
            // A MIME type unknown to MimeTypeMap falls back to png.
            val extension = extensionFromMime(decoded.mimeType) ?: "png"
            // The file is named by the hashCode of the raw input string, so sharing the same
            // Base64 text again rewrites the same file.
            val file = File(shareDir, "share_base64_${base64.hashCode()}.$extension")
            FileOutputStream(file).use { stream ->
                stream.write(decoded.bytes)
            }
            getUriForFile(activity, file)
        } catch (e: Exception) {
            Logger.error(TAG, "Failed to persist base64 image for share: ${e.message}")
            null
        }
    }

    private fun resolveImageUri(params: ShareParams): Uri? {
        return when {
            params.fileUriValue != null -> {
                // content Uris pass through unchanged, and file Uris are rewrapped as FileProvider
                // content Uris. A file Uri with any other scheme yields null without trying the
                // bitmap or Base64 values. share then falls back to downloading imageUrlValue or
                // shows the not-found toast.
                when (params.fileUriValue?.scheme) {
                    "content" -> params.fileUriValue
                    "file" -> params.fileUriValue?.path?.let { getUriForFile(params.activityValue, File(it)) }
                    else -> null
                }
            }

            params.bitmapValue != null -> saveBitmap(params.activityValue, params.bitmapValue!!)
            params.imageBase64Value != null -> saveBase64Image(
                params.activityValue,
                params.imageBase64Value!!
            )

            else -> null
        }
    }

    private fun buildShareText(params: ShareParams): String? {
        val segments = listOfNotNull(
            params.titleValue?.takeIf { it.isNotBlank() },
            params.descValue?.takeIf { it.isNotBlank() },
            params.linkValue?.takeIf { it.isNotBlank() }
        )
        // Blank pieces are dropped before joining. If all three are null or blank, the result is
        // null and shareImage sends no EXTRA_TEXT.
        return segments.joinToString(separator = "\n").takeIf { it.isNotBlank() }
    }

    private fun buildTextContent(params: ShareParams): String {
        return when (params.contentTypeValue) {
            // TXT sends a single field: the description when it is not blank, otherwise the title
            // even if that is blank, otherwise an empty string that shareText rejects.
            ShareContentType.TXT -> params.descValue?.takeIf { it.isNotBlank() }
                ?: params.titleValue
                ?: ""

            ShareContentType.URL -> listOfNotNull(
                params.titleValue?.takeIf { it.isNotBlank() },
                params.descValue?.takeIf { it.isNotBlank() },
                params.linkValue?.takeIf { it.isNotBlank() }
            ).joinToString(separator = "\n")

            else -> listOfNotNull(
                params.titleValue?.takeIf { it.isNotBlank() },
                params.descValue?.takeIf { it.isNotBlank() },
                params.linkValue?.takeIf { it.isNotBlank() }
            ).joinToString(separator = "\n")
        }
    }

    private fun runOnMainThread(activity: Activity, action: () -> Unit) {
        // Already on the main thread, the action runs right away; otherwise runOnUiThread posts it
        // to the activity's UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            activity.runOnUiThread { action() }
        }
    }

    private fun saveImageToCache(activity: Activity, bytes: ByteArray, imageUrl: String, contentType: String?): File {
        val shareDir = File(activity.cacheDir, "images").apply {
            if (!exists()) {
                mkdirs()
            }
        }
        // The extension also decides the MIME type that shareImage later reads back through
        // getType.
        val extension = resolveImageExtension(imageUrl, contentType)
        val file = File(shareDir, "share_${imageUrl.hashCode()}.$extension")
        FileOutputStream(file).use { fos ->
            fos.write(bytes)
        }
        return file
    }

    private fun getUriForFile(activity: Activity, file: File): Uri? {
        // A missing file returns null before FileProvider is called, for example a file Uri that
        // points at a deleted path.
        if (!file.exists()) {
            return null
        }
        return try {
            // FileProvider throws IllegalArgumentException for a file outside its configured
            // roots; that case is logged and gives null.
            FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, file)
        } catch (e: Exception) {
            Logger.error(TAG, "Failed to create file provider uri: ${e.message}")
            null
        }
    }

    private fun resolveImageExtension(imageUrl: String, contentType: String?): String {
        // A MIME type from the Content-Type header takes priority over the URL.
        extensionFromMime(contentType)?.let { return it }

        // Without a usable Content-Type, a URL ending in /pic.JPG gives "jpg".
        // getFileExtensionFromUrl can return an empty string, which the blank check turns into the
        // "png" default.
        return MimeTypeMap.getFileExtensionFromUrl(imageUrl)
            ?.substringBefore('?')
            ?.substringBefore('#')
            ?.lowercase()
            ?.takeIf { it.isNotBlank() }
            ?: "png"
    }

    private fun extensionFromMime(mimeType: String?): String? {
        // Parameters after ';' are cut off, so "image/png; charset=binary" is looked up as
        // image/png.
        val normalized = mimeType?.substringBefore(';') ?: return null
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(normalized)?.takeIf { it.isNotBlank() }
    }

    private fun decodeBase64Image(base64: String): Base64ImageData {
        val trimmed = base64.trim()
        // A data URI such as "data:image/gif;base64,..." splits at the first comma. Index 5 up to
        // the comma gives "image/gif;base64", cut at ';' to image/gif, and the rest is the
        // payload.
        val (mime, data) = if (trimmed.startsWith("data:", ignoreCase = true)) {
            val headerEnd = trimmed.indexOf(',')
            // A missing comma (-1) or a comma at index 0 is rejected. An empty MIME, as in
            // "data:;base64,...", defaults to image/png.
            if (headerEnd <= 0) {
                throw IllegalArgumentException("Invalid data URI")
            }
            val mimeRaw = trimmed.substring(5, headerEnd).substringBefore(';').ifBlank { "image/png" }
            val payload = trimmed.substring(headerEnd + 1)
            mimeRaw to payload
        } else {
            "image/png" to trimmed
        }
        // Malformed Base64 throws IllegalArgumentException. saveBase64Image catches it and returns
        // null, so share moves on to the imageUrlValue fallback.
        val payloadBytes = Base64.decode(data, Base64.DEFAULT)
        return Base64ImageData(payloadBytes, mime)
    }

    /**
     * Pairs the decoded bytes with the MIME type that saveBase64Image uses to pick the file
     * extension.
     */
    private data class Base64ImageData(
        val bytes: ByteArray,
        val mimeType: String
    )
}
