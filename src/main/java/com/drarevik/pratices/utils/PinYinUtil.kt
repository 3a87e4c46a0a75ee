/*
 * Converts a string to toneless lowercase pinyin through pinyin4j, with ü written as v, syllables
 * joined with no separator and non-Chinese characters kept as they are.
 */
package com.drarevik.pratices.utils

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

object PinYinUtil {

    /**
     * Built on first use and then shared by every call.
     */
    private val formatLazy: Lazy<HanyuPinyinOutputFormat> = lazy {
        HanyuPinyinOutputFormat().apply {
            setToneType(HanyuPinyinToneType.WITHOUT_TONE)
            setCaseType(HanyuPinyinCaseType.LOWERCASE)
            setVCharType(HanyuPinyinVCharType.WITH_V)
        }
    }

    private val format: HanyuPinyinOutputFormat get() = formatLazy.value

    fun toPinyin(str: String): String {
        return PinyinHelper.toHanYuPinyinString(str, format, "", true)
    }

}
