/*
 * Pairs a dividend string with an Int start index into it.
 */
package com.drarevik.pratices.ui.practice.math

data class ShiftedDividendDisplay(
    val value: String,
    val shiftZerosStartIndex: Int
)
