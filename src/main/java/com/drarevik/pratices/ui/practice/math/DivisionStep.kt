package com.drarevik.pratices.ui.practice.math

/**
 * 竖式步骤数据
 */
data class DivisionStep(
    val stepIndex: Int,
    val quotientDigit: String,
    val currentDividend: String,
    val product: String,
    val subtraction: String,
    val bringDown: String?,
    val indent: Int,
    val currentPosition: Int
)
