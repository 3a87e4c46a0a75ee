/*
 * Tells whether a single UTF-16 char falls in one of four Unicode blocks of CJK ideographs: the
 * unified block, extensions A and B, and the compatibility block.
 */
package com.drarevik.pratices.utils

object ChracterUtil {

    fun isChineseChar(char: Char): Boolean {
        val unicodeBlock = Character.UnicodeBlock.of(char)
        return unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || unicodeBlock == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
    }

}
