/*
 * Holds one long-division step's display strings and layout offsets, where bringDownDigit may be
 * null.
 */
package com.tortetra.zalretia.components

data class DivisionStep(
    val stepIndex: Int,
    val quotientDigit: String,
    val currentDividend: String,
    val product: String,
    val subtraction: String,
    val bringDownDigit: String?,
    val indent: Int,
    val currentPosition: Int
)
