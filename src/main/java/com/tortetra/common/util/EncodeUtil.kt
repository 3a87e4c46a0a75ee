/*
 * Converts text between Base64, space-separated binary, URL encoding, GZIP bytes and HTML through
 * static helpers in a companion object. The Base64 helpers use the platform codec with NO_WRAP, so
 * output has no line breaks, and null or empty input returns an empty array or string without
 * calling the codec. fromBinary and toBinary are inverses for the format toBinary writes. The init
 * block throws, so the class is used only through its companion.
 */
package com.tortetra.common.util

import android.text.Html
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.zip.GZIPOutputStream

@Suppress("unused")
class EncodeUtil {

    companion object {
        fun decodeBase64(input: String?): ByteArray =
            if (input.isNullOrEmpty()) ByteArray(0)
            else Base64.decode(input, Base64.NO_WRAP)

        fun decodeBase64(input: ByteArray?): ByteArray =
            if (input == null || input.isEmpty()) ByteArray(0)
            else Base64.decode(input, Base64.NO_WRAP)

        /**
         * The string is turned into UTF-8 bytes first, so an empty string also lands in the
         * empty-array branch of the overload below.
         */
        fun encodeBase64(input: String): ByteArray =
            encodeBase64(input.toByteArray(Charsets.UTF_8))

        fun encodeBase64(input: ByteArray?): ByteArray =
            if (input == null || input.isEmpty()) ByteArray(0)
            else Base64.encode(input, Base64.NO_WRAP)

        fun encodeBase64String(input: ByteArray?): String =
            if (input == null || input.isEmpty()) ""
            else Base64.encodeToString(input, Base64.NO_WRAP)

        // Binary to String
        fun fromBinary(input: String): String {
            // Empty tokens from repeated or trailing spaces are dropped, so toBinary output with
            // its trailing space parses back: "1001000 1101001 " gives "Hi".
            val substr = input.split(" ").filter { it.isNotEmpty() }.toTypedArray()
            val sb = StringBuilder()
            for (s in substr) {
                sb.append(s.replace(" ", "").toInt(2).toChar())
            }
            return sb.toString()
        }

        // String to Binary
        fun toBinary(input: String): String {
            val sb = StringBuilder()
            for (c in input.toCharArray()) {
                // Char code 72 ('H') becomes "1001000"; no leading zeros are added, so the width
                // varies from character to character.
                sb.append(Integer.toBinaryString(c.code))
                sb.append(' ')
            }
            return sb.toString()
        }

        // URL Decode
        @JvmOverloads
        fun urlDecode(input: String?, charset: String? = "UTF-8"): String {
            if (input.isNullOrEmpty()) return ""
            // 先转义不合法的 % 和 +，避免解码出错或把 + 解成空格
            return try {
                // A % not followed by two hex digits is escaped, e.g. "100%" becomes "100%25" and
                // decodes back to "100%", where URLDecoder would otherwise throw.
                val percentReplaced = Regex("%(?![0-9a-fA-F]{2})").replace(input, "%25")
                // Every + becomes %2B so it decodes to a literal plus instead of a space: "a+b"
                // comes back as "a+b".
                val plusReplaced: String = Regex("\\+").replace(percentReplaced, "%2B")
                URLDecoder.decode(plusReplaced, charset)
            } catch (e: UnsupportedEncodingException) {
                // An unknown charset name surfaces as an AssertionError rather than a checked
                // exception.
                throw AssertionError(e)
            }
        }

        // URL Encode
        @JvmOverloads
        fun urlEncode(input: String?, charset: String? = "UTF-8"): String {
            if (input.isNullOrEmpty()) return ""
            return try {
                // URLEncoder uses form encoding, so spaces become + rather than %20.
                URLEncoder.encode(input, charset)
            } catch (e: UnsupportedEncodingException) {
                throw AssertionError(e)
            }
        }

        // Gzip
        fun gzip(input: String): ByteArray {
            val outStream = ByteArrayOutputStream()
            var zipStream: OutputStream? = null
            try {
                zipStream = GZIPOutputStream(outStream)
                zipStream.write(input.toByteArray(Charsets.UTF_8))
            } catch (e: Exception) {
                Logger.logException(e)
            } finally {
                // Closing finishes the GZIP stream and writes its trailer, which is why the bytes
                // are read only after this; after an exception, whatever was written so far is
                // returned.
                zipStream?.close()
            }
            return outStream.toByteArray()
        }

        // Html
        fun fromHtml(input: String?): CharSequence {
            if (input.isNullOrEmpty()) return ""
            return Html.fromHtml(input, Html.FROM_HTML_MODE_LEGACY)
        }

        fun escapeHtml(input: CharSequence?): String {
            if (input.isNullOrEmpty()) return ""
            val sb = StringBuilder()
            for (c in input) {
                // & is escaped too, so existing entities double-escape; for example "&lt;" becomes
                // "&amp;lt;".
                when (c) {
                    '<' -> sb.append("&lt;") // <
                    '>' -> sb.append("&gt;") // >
                    '&' -> sb.append("&amp;") // &
                    '\'' -> sb.append("&#39;") // '
                    '\"' -> sb.append("&quot;") // "
                    else -> sb.append(c)
                }
            }
            return sb.toString()
        }
    }

    // not meant to be instantiated
    init {
        // Any constructor call fails, so callers reach these helpers only through the companion
        // object.
        throw UnsupportedOperationException("u can't instantiate me...")
    }
}
