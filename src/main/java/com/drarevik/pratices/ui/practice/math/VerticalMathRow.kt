/*
 * Row kinds of a vertical arithmetic layout; Divider holds no data, so a single shared object
 * serves.
 */
package com.drarevik.pratices.ui.practice.math

sealed interface VerticalMathRow {
    data class Cells(val items: List<Any>) : VerticalMathRow
    data class Carry(val data: CarryRowData) : VerticalMathRow
    data class Question(val data: QuestionRowData) : VerticalMathRow
    object Divider : VerticalMathRow
}
