/*
 * Holds result codes as string constants, so matching is by exact text: "200" and "0200" differ,
 * and negative codes include their minus sign.
 */
package com.tortetra.network.constant

object NetWorkCodeConstant {
    const val successCode = "200"
    const val zeroCode = "0"
    const val minus1000Code = "-1000"
    const val minus1001Code = "-1001"
    const val code1001 = "1001"
    const val code103 = "103"
    const val code105 = "105"
    const val code2007 = "2007"
    const val code11004 = "11004"
    const val code8027 = "8027"
    const val code6002 = "6002"
    const val code5007 = "5007"
}
