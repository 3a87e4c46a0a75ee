/*
 * Converts between byte arrays and uppercase hex text; fileMd5 streams a file through
 * MessageDigest and formats the digest with bytesToHex.
 */
package com.tortetra.common.file

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.Locale

object HexKt {

  /**
   * byte数组转换为16进制字符串
   */
  fun bytesToHex(bytes: ByteArray?): String? {
    if (bytes == null || bytes.isEmpty()) {
      return null
    }
    val stringBuilder = StringBuilder("")
    for (aByte in bytes) {
      // Masking turns negative bytes positive: byte -1 becomes 255, printed as FF.
      val each = aByte.toInt() and 0xFF
      val hexString = Integer.toHexString(each).uppercase(Locale.ROOT)
      // Single-digit values get a leading zero, so 5 becomes 05.
      if (hexString.length < 2) {
        stringBuilder.append(0)
      }
      stringBuilder.append(hexString)
    }
    return stringBuilder.toString()
  }

  fun hexDigitValue(c: Char): Byte {
    return ("0123456789ABCDEF".indexOf(c)).toByte()
  }

  fun fileMd5(file: File): String {
    val digest = MessageDigest.getInstance("MD5")
    val buffer = ByteArray(4096)
    FileInputStream(file).use {
      while (true) {
        val count = it.read(buffer)
        if (count == -1) {
          break
        }
        digest.update(buffer, 0, count)
      }
    }
    return bytesToHex(digest.digest()) ?: ""
  }

  fun filePathMd5(filePath: String) = fileMd5(File(filePath))

  /**
   * 十六进制转换为byte[]
   */
  fun hexToBytes(hexString: String): ByteArray? {
    val upperHexString = hexString.uppercase(Locale.getDefault())
    // An odd trailing character is dropped, so "ABC" yields one byte.
    val length = upperHexString.length / 2
    val hexChars = upperHexString.toCharArray()
    val d = ByteArray(length)
    for (i in 0 until length) {
      val pos = i * 2
      // For "1a", uppercased to "1A": 1 shifted left 4 is 16, OR 10 gives 26, byte 0x1A.
      d[i] = (hexDigitValue(hexChars[pos]).toInt() shl 4 or hexDigitValue(hexChars[pos + 1]).toInt()).toByte()
    }
    return d
  }
}
