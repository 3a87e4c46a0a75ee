/*
 * Encrypts device report text for upload. encryptForReport reads the key through the validating
 * getter and passes it to encryptToBase64. A missing key, an invalid key or any exception during
 * encryption is logged and becomes null, so the caller can skip the report.
 */
package com.tortetra.network.risk

import android.util.Base64

import com.tortetra.common.util.Logger
import com.tortetra.network.constant.NetWorkConstant

object DeviceReportCrypto {
    const val TAG = "risk-device"

    // 每次读取时校验并解码构建设置的密钥；密钥为空时为 null，格式无效(未设置时的占位值)时抛出异常
    val key: ByteArray?
        get() = DeviceReportKey.decodeValidated(System.getProperty(NetWorkConstant.DEVICE_REPORT_KEY_PROPERTY) ?: "YOUR_DEVICE_REPORT_KEY_BASE64")

    // 上报前加密；密钥缺失、无效或加密失败时返回 null
    fun encryptForReport(plain: String): String? {
        return try {
            val validKey = key
            if (validKey == null) {
                Logger.error(TAG, "设备上报密钥未配置，跳过上报")
                return null
            }
            encryptToBase64(plain, validKey)
        } catch (e: Exception) {
            Logger.error(TAG, "设备上报密钥无效或加密失败，跳过上报")
            null
        }
    }

    /**
     * Returns the IV-plus-ciphertext bytes as single-line Base64, and throws if the key is not 32
     * bytes.
     */
    fun encryptToBase64(plain: String, key: ByteArray): String {
        val encrypted = DeviceReportEncryption.encrypt(plain, key)
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }
}
