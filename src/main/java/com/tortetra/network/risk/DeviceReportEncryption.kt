/*
 * AES-256-GCM encryption of UTF-8 text, using a fresh random 12-byte IV for each call so equal
 * inputs give different outputs.
 */
package com.tortetra.network.risk

import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object DeviceReportEncryption {

    // AES-256-GCM 加密，返回 12 字节随机 IV 与密文（含认证标签）的拼接
    fun encrypt(plain: String, key: ByteArray): ByteArray {
        require(key.size == 32) { "AES-256 requires a 32-byte key" }

        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key.copyOf(), "AES"),
            GCMParameterSpec(128, iv)
        )
        val ciphertext = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        // Prefixing the IV lets the receiver split off the first 12 bytes to decrypt; for example,
        // 10 bytes of text yield 12+10+16=38 bytes.
        return iv + ciphertext
    }
}
