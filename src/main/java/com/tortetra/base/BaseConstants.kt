/*
 * Holds shared UI sizes, environment-chosen page addresses, app-wide editing and practice state,
 * and helpers for an audio cache and for textbook choices kept in preferences. Audio keys become
 * safe file names inside one cache directory. A cached file counts as usable only when a sibling
 * ".complete" marker holds the file's current length. markCacheFileComplete writes that marker
 * once the data is on disk, isCacheFileValid checks it, touchCacheFile refreshes both timestamps,
 * and deleteCacheFile removes the pair.
 */
package com.tortetra.base

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.tortetra.base.model.CheckOptionsData
import com.tortetra.base.model.GradeBookData
import com.tortetra.common.extension.appContext
import com.tortetra.common.projectbase.model.PracticeType
import com.tortetra.common.util.SharedPrefUtils
import com.tortetra.network.constant.Environment
import com.tortetra.network.constant.NetWorkConstant
import java.io.File
import java.security.MessageDigest

const val RES_HTML_BASE: String = "http://localhost/assets/"

/**
 * Files shorter than this many bytes are never marked complete or reported valid by the cache
 * helpers below.
 */
private const val minCacheFileSize = 100L

/**
 * Keys made only of letters, digits, dot, underscore and hyphen are used as file names unchanged;
 * any other key is hashed.
 */
private val audioKeyRegex = Regex("[A-Za-z0-9._-]+")

val smallIconSize: Dp = 24.dp

val spacingSize: Dp = 16.dp

/** The page side padding, read under these names too. */
val pageHorizontalPadding: Dp get() = spacingSize

fun horizontalMargin(): Dp = spacingSize

@JvmName("spacingSizeValue")
fun getSpacingSize(): Dp = spacingSize

// 根据当前运行环境选择 H5 页面的 Host
val baseUrl: String = when (NetWorkConstant.environment) {
    Environment.DEVELOP -> "https://dev.service.example/"
    Environment.STAGING -> "https://staging.service.example/"
    Environment.RELEASE -> "https://www.service.example/"
}

/**
 * buildAssetUrl joins baseUrl and the path with exactly one slash, so "privacy.html" becomes
 * baseUrl without its trailing slash plus "/privacy.html".
 */
val privacyUrl = buildAssetUrl("privacy.html")

val agreementUrl = buildAssetUrl("agreement.html")

val serviceUrl = buildAssetUrl("service.html")

/** The two documents the login page links: the user agreement, then the privacy policy. */
val firstAgreementUrl: String get() = agreementUrl

val secondAgreementUrl: String get() = privacyUrl

/**
 * The query carries the network layer's own base URL, which is a separate value from baseUrl,
 * inserted without encoding.
 */
val inviteUrl = buildAssetUrl("h5/invite?apiBase=${NetWorkConstant.baseUrl}")

/**
 * This is a plain property and not Compose state, so changing it does not recompose any reader.
 */
var editingText = ""

/**
 * This is Compose state, so readers of its value recompose when the status changes.
 */
var avatarEditStatus = mutableStateOf(EditAvatarStatus.IDLE)

/** State of an avatar upload started from the avatar page. */
enum class EditAvatarStatus { IDLE, EDITING, SUCCESS, FAIL }

@JvmName("editingTextValue")
fun getEditingText(): String = editingText

@JvmName("editingTextSet")
fun setEditingText(text: String) {
    editingText = text
}

@JvmName("avatarEditStatusValue")
fun getAvatarEditStatus(): MutableState<EditAvatarStatus> = avatarEditStatus

val practiceType = mutableStateOf(PracticeType.NONE)

val isDownloading = mutableStateOf(false)

/**
 * 将 byte 转为 16 进制字符串
 */
private fun byteToHex(b: Byte): CharSequence {
    // %x on a Byte prints its unsigned value, so -1 becomes "ff" and 10 becomes "0a".
    return String.format("%02x", b)
}

private fun buildAssetUrl(path: String): String {
    val base = baseUrl.trimEnd('/')
    val relative = path.trimStart('/')
    return "$base/$relative"
}

/**
 * Every blank key maps to one shared fixed name. A key such as "a/b" fails the pattern because of
 * the slash and becomes "key_" plus 64 hex digits.
 */
private fun sanitizeAudioKey(rawKey: String): String {
    if (rawKey.isBlank()) {
        return "invalid_audio_key"
    }
    return if (rawKey.matches(audioKeyRegex)) {
        rawKey
    } else {
        "key_${sha256Hex(rawKey)}"
    }
}

private fun sha256Hex(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val hashBytes = digest.digest(value.toByteArray(Charsets.UTF_8))
    // The 32 digest bytes become a 64-character lowercase hex string.
    return hashBytes.joinToString(separator = "", transform = ::byteToHex)
}

private fun completeMarkerFile(file: File): File {
    // The marker sits next to the data file, so "x.mp3" gets "x.mp3.complete".
    return File("${file.absolutePath}.complete")
}

fun getQuestionsCacheDir(): String {
    // Falls back to internal storage when external files storage is unavailable. The directory is
    // not created here.
    val dir = File(appContext.getExternalFilesDir(null) ?: appContext.filesDir, "questionsCache")
    return dir.absolutePath
}

fun getSpeechFilePath(speechKey: String): String {
    val dir = File(getQuestionsCacheDir(), "${sanitizeAudioKey(speechKey)}.mp3")
    return dir.absolutePath
}

// 保存教材bookID数据
fun saveGradeBook(bookData: GradeBookData, grade: Int, subject: String) {
    // The key mixes grade and subject, so grade 3 and "math" give "book_3_math". Saving the same
    // pair again replaces the earlier entry.
    SharedPrefUtils.commitString("book_${grade}_${subject}", Gson().toJson(bookData))
}

// 读取教材bookID数据
fun loadGradeBook(grade: Int, subject: String): GradeBookData? {
    val gradeBookStr = SharedPrefUtils.getString("book_${grade}_${subject}",null)
     // A missing or empty stored string yields null without calling Gson.
     val gradeBook = if (gradeBookStr.isNullOrEmpty()) {
        null
    } else {
        Gson().fromJson(gradeBookStr, GradeBookData::class.java)
    }
    return gradeBook
}

// 保存选择的课本
fun saveCheckOptions(options: CheckOptionsData) {
    // The key is fixed, so only the latest saved options are kept.
    SharedPrefUtils.commitString("check_options", Gson().toJson(options))
}

// 读取选择的课本
fun loadCheckOptions(): CheckOptionsData? {
    val options = SharedPrefUtils.getString("check_options",null)
    return if (options.isNullOrEmpty()) {
        null
    } else {
        Gson().fromJson(options, CheckOptionsData::class.java)
    }
}

fun touchCacheFile(path: String) {
    val file = File(path)
    val now = System.currentTimeMillis()
    // The results are ignored, so a missing file or marker is simply left as it is.
    file.setLastModified(now)
    completeMarkerFile(file).setLastModified(now)
}

fun isCacheFileValid(path: String): Boolean {
    val file = File(path)
    val marker = completeMarkerFile(file)
    // A missing file, a file under the size floor, or a missing marker fails before the marker is
    // read.
    if (!file.isFile || file.length() < minCacheFileSize || !marker.isFile) {
        return false
    }
    return runCatching {
        // A marker reading "2048" with a 2048-byte file passes. A changed length, unparsable
        // marker text or a read error yields false.
        marker.readText().toLongOrNull() == file.length()
    }.getOrDefault(false)
}

fun markCacheFileComplete(path: String): Boolean {
    val file = File(path)
    if (!file.isFile || file.length() < minCacheFileSize) {
        return false
    }
    return runCatching {
        // Records the length at the moment of marking, so later growth or truncation invalidates
        // the entry. Any I/O exception returns false.
        completeMarkerFile(file).writeText(file.length().toString())
        touchCacheFile(path)
        true
    }.getOrDefault(false)
}

fun deleteCacheFile(path: String) {
    val file = File(path)
    // Both deletions ignore their result, so paths that are already absent cause no error.
    file.delete()
    completeMarkerFile(file).delete()
}
