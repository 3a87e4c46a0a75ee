/*
 * Validates a Base64 device report key and decodes it to 32 raw bytes. The decoder can be injected
 * and defaults to Android's Base64, so the checks can run without it.
 */
package com.tortetra.network.risk

import android.util.Base64

import kotlin.text.Regex

object DeviceReportKey {

    fun decodeValidated(
        encoded: String,
        decoder: (String) -> ByteArray = ::decodeBase64
    ): ByteArray? {
        if (encoded.isEmpty()) return null

        // 43 个 Base64 字符加一个 '='，且末位字符只能编码 32 字节的合法尾部
        val canonicalBase64Regex = Regex("^[A-Za-z0-9+/]{42}[AEIMQUYcgkosw048]=$")
        require(canonicalBase64Regex.matches(encoded)) {
            "Device report key must be canonical Base64 for exactly 32 bytes"
        }

        // The regex already fixes length and alphabet; the size check still guards a custom
        // decoder.
        val key = decoder(encoded)
        require(key.size == 32) { "Device report key must contain exactly 32 bytes" }
        return key
    }

    private fun decodeBase64(value: String): ByteArray =
        Base64.decode(value, Base64.NO_WRAP)
}
