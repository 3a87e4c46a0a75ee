/*
 * Produces and stores a device identifier, builds a device description as JSON, and offers MD5
 * hashing, a root check and a manufacturer check. Both getDeviceId and resolveDeviceId first read
 * the "device_token" value through SharedPrefUtils and return it when it is non-empty, so the
 * first id stored is kept for later calls. When nothing is stored, resolveDeviceId tries an MD5 of
 * the Android ID plus serial before falling back to generateDeviceId, while getDeviceId goes
 * straight to a generated id. md5 underlies every derived id and returns an empty string on empty
 * input or a missing algorithm.
 */
package com.tortetra.common.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import com.tortetra.common.extension.getAppContext
import org.json.JSONObject
import java.io.File
import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Date
import java.util.HashMap
import java.util.Random

object DeviceUtil {

    /**
     * 生成唯一的设备 ID
     */
    private fun generateDeviceId(): String {
        val date = Date().time.toString()  // 获取当前时间戳
        // Each of the ten steps appends a number from 0 to 9999, so this adds between 10 and 40
        // characters, not exactly ten digits.
        val randomNum = randomDigits(10)  // 拼接 10 个随机数
        val input = date + randomNum  // 拼接时间戳和随机数
        // The timestamp plus random text is never empty, so md5 yields a 32-character lowercase
        // hex string here.
        return md5(input)  // 计算 MD5 哈希值作为设备ID
    }

    // Requests run on several threads at once: one id is made and stored, and the others read it.
    @Synchronized
    fun getDeviceId(): String {
        // 使用存储的设备ID
        val token = DeviceUtil.getSavedToken()

        // An empty string counts as missing, which matches the default getSavedToken passes to
        // SharedPrefUtils.
        if (token.isNullOrEmpty()) {
            val generatedDeviceId = DeviceUtil.generateDeviceId()
            Logger.error("生成的设备id", "未能正常拿到设备id")
            // Saving before returning lets later calls, here and in resolveDeviceId, return this
            // same id.
            DeviceUtil.saveDeviceToken(generatedDeviceId)  // 存储生成的设备ID
            return generatedDeviceId
        } else {
            return token
        }
    }

    @SuppressLint("HardwareIds")
    fun getAndroidIdHash(context: Context): String? {
        val hardwareSerial =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val serial = Build.SERIAL
        // Both values are joined before hashing, so the result changes if either the Android ID or
        // the serial changes.
        val hardwareHash = md5(hardwareSerial + serial)
        Logger.error("android-id", hardwareSerial!!)
        Logger.error("android-id-序列号", serial!!)
        Logger.error("android-id-md5", hardwareHash)
        // md5 gives an empty string only for empty input or a failure, and resolveDeviceId treats
        // an empty result as no id.
        return if (!TextUtils.isEmpty(hardwareHash)) hardwareHash else ""
    }

    /**
     *构造设备信息json字符串
     */
    @SuppressLint("HardwareIds")
    fun buildDeviceInfoJson(context: Context): String {
        val resultMap = HashMap<String, Any>()
        val metaJson = HashMap<String, Any>()
        val appInfoJson = HashMap<String, Any>()
        val otherJson = HashMap<String, Any>()

        metaJson["sdk_ver"] = "a3.0.0"
        // 版本号
        val pm = context.packageManager
        try {
            val packageInfo = pm.getPackageInfo(context.packageName, 0)
            val versionName = packageInfo.versionName
            // A null versionName is stored as an empty string; if the package lookup throws,
            // app_ver is left out of meta.
            metaJson["app_ver"] = versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.logException(e)
        }

        metaJson["platform"] = "Android"

        // The Android ID is sent with the letter a appended, so it differs from the raw setting
        // value.
        val androidId =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) + "a"
        appInfoJson["android_id"] = androidId
        appInfoJson["os"] = "Android " + Build.VERSION.RELEASE

        otherJson["product_brand"] = Build.BRAND
        otherJson["product_model"] = Build.MODEL

        resultMap["meta"] = metaJson
        resultMap["app_info"] = appInfoJson
        resultMap["native_info"] = otherJson

        // The three maps become nested JSON objects under meta, app_info and native_info.
        return JSONObject(resultMap as Map<*, *>).toString()
    }

    private fun saveDeviceToken(token: String) {
        SharedPrefUtils.commitString("device_token", token)
    }

    /**
     * 获取存储的设备ID
     */
    private fun getSavedToken(): String? {
        return SharedPrefUtils.getString("device_token", "")
    }

    /**
     * 拼接指定数量的随机数
     */
    private fun randomDigits(length: Int): String {
        val sb = StringBuilder()
        val random = Random()
        for (i in 0 until length) {
            sb.append(random.nextInt(10000))
        }
        return sb.toString()
    }

    /**
     * 检查设备是否拥有 Root 权限
     */
    fun isRooted(): Boolean {
        val paths = arrayOf(
            "/sbin/su",
            "/system/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
        )
        for (path in paths) {
            // Returns on the first path that exists; only these fixed su locations are checked, so
            // an su binary elsewhere is not detected.
            if (File(path).exists()) return true
        }
        return false
    }

    fun resolveDeviceId(): String {
        // 从缓存获取
        val savedToken = getSavedToken()
        if (!savedToken.isNullOrEmpty()) return savedToken

        // 未保存，读取android id
        val hardwareHelpId = getAndroidIdHash(getAppContext())
        // Reached only when nothing is stored; a non-empty hash is saved so the next call takes
        // the cached branch above.
        if (!hardwareHelpId.isNullOrEmpty()) {
            saveDeviceToken(hardwareHelpId)
            return hardwareHelpId
        }

        // 生成新设备ID并存储
        val generatedDeviceId = generateDeviceId()
        Logger.error("生成的设备id", "未能正常拿到设备id")
        saveDeviceToken(generatedDeviceId)
        return generatedDeviceId
    }

    /**
     * 计算字符串的 MD5 散列值
     */
    fun md5(str: String): String {
        if (TextUtils.isEmpty(str)) return ""
        val md5: MessageDigest
        try {
            md5 = MessageDigest.getInstance("MD5")
            val bytes = md5.digest(str.toByteArray(Charsets.UTF_8))  // 计算摘要
            // Each byte is masked to 0..255 and padded to two hex digits, e.g. byte 0x0A gives "a"
            // and then "0a", so the 16 digest bytes give 32 characters.
            return bytes.joinToString("") {
                Integer.toHexString(it.toInt().and(0xFF)).let { s ->
                    if (s.length == 1) "0$s" else s
                }
            }
        } catch (e: NoSuchAlgorithmException) {
            Logger.logException(e)
        } catch (e: UnsupportedEncodingException) {
            Logger.logException(e)
        }
        return ""
    }

    /**
     * 判断设备的制造商是否为小米
     */
    fun isXiaomi(): Boolean = Build.MANUFACTURER.equals("xiaomi", ignoreCase = true)
}
