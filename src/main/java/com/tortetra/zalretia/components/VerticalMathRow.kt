/*
 * A row in a vertical math layout: a question, a list of cells of any type, carries, or a divider.
 */
package com.tortetra.zalretia.components

sealed interface VerticalMathRow {
    data class Question(val data: QuestionRowData) : VerticalMathRow
    data class Cells(val items: List<Any>) : VerticalMathRow
    data class Carry(val data: CarryRowData) : VerticalMathRow
    object Divider : VerticalMathRow
}
