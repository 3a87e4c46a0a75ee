/*
 * Answer states, each carrying an integer code from 1 to 4 in declared order.
 */
package com.tortetra.common.projectbase.model

enum class PracticeAnswerType(val type: Int) {
    TYPE_DEFAULT(1), TYPE_RIGHT(2),
    TYPE_WRONG(3), TYPE_DOUBT(4)
}
