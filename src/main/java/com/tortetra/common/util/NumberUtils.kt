/*
 * Shortens counts into strings with K, M or B suffixes using one-decimal half-up rounding, and
 * holds the rounding and trailing-zero helpers that formatting relies on.
 */
package com.tortetra.common.util

import java.math.BigDecimal
import java.math.RoundingMode

object NumberUtils {
    const val THOUSAND = 1000.0
    const val TEN_THOUSAND = 10000.0
    const val MILLION = 1000000.0
    const val BILLION: Double = 1000000000.0
    const val SUFFIX_K = "K"
    const val SUFFIX_M = "M"
    const val SUFFIX_B = "B"

    /**
     *  Change the number format according to the range
     */
    fun formatAmount(amount: Double): String {
        Logger.error("NumberUtils", "amountConversion: init $amount")
        var amounts = amount.toString()

        // Up to 10,000 the value is cut toward zero by toInt: 9999.7 gives "9999" and 10000 gives
        // "10000". Negative amounts also land here.
        var result = when {
            amount > TEN_THOUSAND && amount <= MILLION -> {
                val remainder = amount % THOUSAND
                var rounded = 0.0
                if (remainder < 500) {
                    // Example: 12,345 / 1000 = 12.345, which rounds to 12.3 and gives "12.3K".
                    rounded = roundToDecimal(amount / THOUSAND, 1, false)
                } else {
                    rounded = roundToDecimal(amount / THOUSAND, 1, false)
                }
                // 四舍五入后达到 1000K 时显示为 1M
                amounts = if (rounded == THOUSAND) {
                    // Example: 999,960 / 1000 = 999.96, which rounds to 1000.0, so 1.0 is stripped
                    // to "1" and shown as "1M".
                    stripZeroDecimal(rounded / THOUSAND) + SUFFIX_M
                } else {
                    stripZeroDecimal(rounded) + SUFFIX_K
                }
                amounts
            }

            amount > MILLION && amount <= BILLION -> {
                var tempValue = amount / MILLION
                val remainder = amount % MILLION
                Logger.debug("NumberUtils", "tempValue=$tempValue, remainder=$remainder")
                var rounded = 0.0
                if (remainder < 500000) {
                    // Example: 2,450,000 gives 2.45, which rounds half up to 2.5 and shows as
                    // "2.5M".
                    rounded = roundToDecimal(tempValue, 1, false)
                } else {
                    rounded = roundToDecimal(tempValue, 1, false)
                }
                // 四舍五入后达到 1000M 时显示为 1B
                amounts = if (rounded == THOUSAND) {
                    stripZeroDecimal(rounded / THOUSAND) + SUFFIX_B
                } else {
                    stripZeroDecimal(rounded) + SUFFIX_M
                }
                amounts
            }

            amount > BILLION -> {
                var tempValue = amount / BILLION
                val remainder = amount % BILLION
                Logger.debug("NumberUtils", "tempValue=$tempValue, remainder=$remainder")
                var rounded = 0.0
                if (remainder < 500000000) {
                    rounded = roundToDecimal(tempValue, 1, false)
                } else {
                    rounded = roundToDecimal(tempValue, 1, false)
                }
                // This top range has no carry to a larger unit; 1,500,000,000 gives "1.5B".
                stripZeroDecimal(rounded) + SUFFIX_B
            }

            else -> amount.toInt().toString()
        }

        Logger.debug("NumberUtils", "result=$result")
        return result
    }

    /**
     * 保留指定位数的小数
     * 参数说明:
     * number：需要四舍五入的数字;
     * decimal：小数点后保留几位
     * rounding：true 为向上舍入，false 为四舍五入
     * @return number
     */
    fun roundToDecimal(number: Double, decimal: Int, rounding: Boolean): Double {
        // BigDecimal(Double) keeps the exact binary value, so a decimal tie stored slightly low,
        // such as 0.15, rounds to 0.1 under HALF_UP. UP rounds away from zero, turning 1.21 into
        // 1.3.
        val bd = BigDecimal(number)
        val result = if (rounding) {
            bd.setScale(decimal, RoundingMode.UP).toDouble()
        } else {
            bd.setScale(decimal, RoundingMode.HALF_UP).toDouble()
        }
        return result
    }

    /**
     * 去除小数点后面的零
     * eg:
     *  number =10.0, return 10
     * number = 10.00000001,return 10.00000001
     * number = 10.230001,return 10.230001
     */
    fun stripZeroDecimal(number: Double): String {
        // Double.toString always gives at least one fraction digit, so 10.0 becomes "10.0". A
        // fraction part that parses to zero is cut off together with the point, leaving "10".
        var value = number.toString()
        Logger.debug("NumberUtils", "value========$value")
        var decimalPart = ""
        var index = value.indexOf(".")
        if (index >= 0) {
            decimalPart = value.substring(index + 1)
            val amount = decimalPart.toDouble()
            if (amount > 0) {
                //返回原样
            } else {
                return value.substring(0, index)
            }
        }
        return value
    }
}
