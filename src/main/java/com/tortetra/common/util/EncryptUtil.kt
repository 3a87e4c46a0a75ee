/*
 * Offers stateless helpers for AES-CBC encryption, RSA public-key encryption, MD5 hashing, hex
 * formatting and string chunking. The AES paths meet in encryptAes: aesEncryptBase64 hashes the
 * aesKey constant with SHA-256 to get its key, while encryptBytes and encryptAesWithIv use the raw
 * UTF-8 bytes of a caller key, and both default to the aesIv constant. RSA encryption goes from
 * rsaEncrypt to rsaEncryptBytes, which parses a Base64 X.509 key, using publicKey1 when none is
 * given. Each call creates its own Cipher or MessageDigest, so no state is kept between calls.
 */
package com.tortetra.common.util

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.interfaces.RSAPublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object EncryptUtil {

    @JvmField
    val defaultSecret : String = "SECRET_PLACEHOLDER"

    /**
     * These are the Base64 X.509-encoded key strings that rsaEncryptBytes parses.
     */
    const val publicKey1 = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCXQ8fUn3aJfePWl+72zueR1/fa\nvtGo5qF/9ojsui027QwU4yod7joKVPG7Lg4Cdxp9UQCXji6jJ5a7kAWb9NWrq0ms\ns3t491w2H3Ff/xjIIcWIjf8avMqB3Al1FpOONIM7nmIEhO7PdHnRlDLvBhnT+7Tx\ne4Euw3dqZHKEarUk1QIDAQAB"
    const val publicKey2 = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDfw1/P15GQzGGYvNwVmXIGGxea8Pb2wJcF7ZW7tmFdLSjOItn9kvUsbQgS5yxx+f2sAv1ocxbPTsFdRc6yUTJdeQolDOkEzNP0B8XKm+Lxy4giwwR5LJQTANkqe4w/d9u129bRhTu/SUzSUIr65zZ/s6TUGQD6QzKY1Y8xS+FoQQIDAQAB"
    const val publicKey3 = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDEIvchWpC5s8IR464mbceoEzgpGVdwCLrI1dj6JpXWAxij0jGIj/HdawatKVISQ1uBHYo84Md9cdKUpMhcRuZ9a4ULcL9U/RPrxsiXS8mpmIHsED8fYwjEyB16ECPo3b8Sjy3h12NuYg2ZzrOn0ZfTikOd2jBSaxjIuop9ZyqTSQIDAQAB"

    const val sha256Algorithm = "SHA-256"
    const val charsetName = "UTF-8"
    const val aesKey = "AES_KEY_PLACEHOLDER"
    /**
     * The IV is the UTF-8 bytes of this string, and AES-CBC needs exactly 16 bytes, which these 16
     * ASCII characters give.
     */
    const val aesIv = "51165511d3e2abe6"
    const val aesTransformation = "AES/CBC/PKCS7Padding"

    // Derives the AES key from the SHA-256 digest of the configured key string
    @Throws(NoSuchAlgorithmException::class, UnsupportedEncodingException::class)
    fun buildAesKey(): SecretKeySpec {
        // A SHA-256 digest is always 32 bytes, so the key is AES-256 whatever the length of
        // aesKey.
        val digest = MessageDigest.getInstance(sha256Algorithm)
        val aesKeyData = aesKey.toByteArray(Charset.forName(charsetName))
        digest.update(aesKeyData, 0, aesKeyData.size)
        return SecretKeySpec(digest.digest(), "AES")
    }

    @Throws(GeneralSecurityException::class)
    fun aesEncryptBase64(message: String): String {
        try {
            // This local name hides the aesKey constant; from here on it is the derived
            // SecretKeySpec.
            val aesKey = buildAesKey()
            val encData =
                    encryptAes(aesKey, aesIv.toByteArray(Charsets.UTF_8), message.toByteArray(Charset.forName(charsetName)))
            // Base64.DEFAULT wraps the output with line breaks, so the result can contain newline
            // characters.
            return Base64.encodeToString(encData, Base64.DEFAULT)
        } catch (e: UnsupportedEncodingException) {
            throw GeneralSecurityException(e)
        }
    }

    @Throws(GeneralSecurityException::class)
    fun encryptBytes(message: String, key: String): ByteArray {
        // Unlike aesEncryptBase64, the key is not hashed here, so its UTF-8 form must be 16, 24 or
        // 32 bytes long or cipher init throws InvalidKeyException.
        return encryptAesWithIv(message.toByteArray(Charsets.UTF_8), key, aesIv)
    }

    @Throws(GeneralSecurityException::class)
    fun encryptAesWithIv(message: ByteArray, key: String, iv: String): ByteArray {
        try {
            val aesKey = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
            val ivData = iv.toByteArray(Charsets.UTF_8)
            return encryptAes(aesKey, ivData, message)
        } catch (e: UnsupportedEncodingException) {
            throw GeneralSecurityException(e)
        }
    }

    @Throws(GeneralSecurityException::class)
    fun encryptAes(key: SecretKeySpec, iv: ByteArray, message: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(aesTransformation)
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        // PKCS padding rounds the output up to the next multiple of 16 and always adds padding. A
        // 5-byte message gives 16 bytes, and a 16-byte message gives 32.
        return cipher.doFinal(message)
    }

    /**
     * Hashes the UTF-8 bytes of text, because Kotlin's toByteArray defaults to UTF-8. The result
     * is 32 lowercase hex characters, or an empty string if MD5 is unavailable.
     */
    fun md5Hex(text: String): String {
        try {
            val instance = MessageDigest.getInstance("MD5")
            val digest: ByteArray = instance.digest(text.toByteArray())
            val hexString = StringBuffer()
            val len = digest.size
            for (i in 0 until len) {
                // Masking with 0xFF turns the signed byte into 0..255. Byte -1 becomes 255,
                // written "ff"; byte 10 becomes "a" and is padded to "0a".
                var fmt = Integer.toHexString(0xFF and digest[i].toInt())
                if (fmt.length < 2) {
                    fmt = "0$fmt"
                }
                hexString.append(fmt)
            }
            return hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            Logger.e(e)
        }
        return ""
    }

    fun md5Salted(text: String): String {
        // The fixed suffix is appended before hashing, so this result differs from md5Hex(text).
        return md5Hex(text + "abcdefghABCDEFGH123456789")
    }

    //Encrypt using the RSA asymmetric encryption algorithm
    @Throws(
            IOException::class,
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            InvalidKeySpecException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
    )
    /**
     * Converts the text to UTF-8 bytes and applies the same block-wise RSA encryption.
     */
    fun rsaEncrypt(
            input: String,
            key: String? = null
    ): ByteArray {
        val `in` = input.toByteArray(Charsets.UTF_8)
        return rsaEncryptBytes(`in`, key)
    }

    @Throws(
            IOException::class,
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            InvalidKeySpecException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
    )
    fun rsaEncryptBytes(
            input: ByteArray,
            key: String? = null
    ): ByteArray {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        val keyFactory = KeyFactory.getInstance("RSA")
        // A null key falls back to publicKey1.
        val keySpec = X509EncodedKeySpec(Base64.decode(key ?: publicKey1, Base64.DEFAULT))
        val secretKey = keyFactory.generatePublic(keySpec)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey as RSAPublicKey)
        var buffer: ByteArray?
        var i = 0
        var index = 0
        val out = ByteArrayOutputStream()
        val len = input.size
        // A 1024-bit key with PKCS#1 padding encrypts at most 117 bytes per block
        while (len - index > 0) {
            buffer = if (len - index > 1024 / 8 - 11) {
                // doFinal resets the cipher to its initialized state, so the same instance can
                // encrypt the next chunk.
                cipher.doFinal(input, index, 1024 / 8 - 11)
            } else {
                cipher.doFinal(input, index, len - index)
            }
            out.write(buffer, 0, buffer.size)
            i++
            index = i * (1024 / 8 - 11)
        }
        val bytes = out.toByteArray()
        out.close()
        return bytes
    }

    val secret: String
        get() = defaultSecret


    /**
     * Cuts the string into pieces of len characters, with a shorter last piece. "abcdefg" with len
     * 3 gives fullChunks 2, remainder 1 and count 3, so the pieces are "abc", "def" and "g". An
     * empty string gives an empty array. len must be positive, because zero makes the division
     * throw ArithmeticException.
     */
    fun split(string:String, len:Int):Array<String>{
        val fullChunks :Int = string.length / len
        val remainder :Int = string.length % len
        var count :Int = fullChunks
        if (remainder != 0){
            count += 1
        }
        var strings: Array<String> = Array(count) { _ ->"" }
        for (i in 0..count-1) {
            if (i == count - 1 && remainder != 0) {
                strings[i] = string.substring(i * len, i * len + remainder)
            } else {
                strings[i] = string.substring(i * len, i * len + len)

            }

        }
        return strings
    }


    /**
     * Writes two uppercase hex digits per byte. In Kotlin, infix and and shr run left to right, so
     * the high nibble is (b and 240) shr 4. Byte -85 gives 160 shr 4 = 10, written "A", and -85
     * and 15 = 11, written "B", so the pair is "AB".
     */
    fun toHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            sb.append(Character.forDigit(b.toInt() and 240 shr 4, 16).uppercaseChar())
            sb.append(Character.forDigit(b.toInt() and 15, 16).uppercaseChar())
        }
        return sb.toString()
    }
}
