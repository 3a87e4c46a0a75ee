package com.drarevik.pratices.ui.practice.math

/** A row of the question: one string per column, and the columns a decimal point precedes. */
data class QuestionRowData(
    val cells: List<String>,
    val dotIndices: List<Int>
)
