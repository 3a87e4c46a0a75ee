/*
 * Rounds a Float to two decimals by scaling and roundToInt, so 2.456 gives 2.46.
 */
@file:JvmName("NumberUtilsKt")

package com.tortetra.common.util

import kotlin.math.roundToInt

fun Float.roundToTwoDecimals(): Float = (this * 100).roundToInt() / 100.0f

@JvmName("roundToTwoDecimalsOf")
fun roundToTwoDecimals(value: Float): Float = value.roundToTwoDecimals()
