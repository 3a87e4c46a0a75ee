/*
 * Gives the same content type, "mathQuestion", for every index, so all rows share one type.
 */
package com.tortetra.zalretia.errpractice

import com.tortetra.zalretia.highrateerrandweak.HighRateMathQuestionRowDisplayItem

private class ErrPracticeContentType(
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // The cast throws for any item that is not a question row.
        val item = items[index] as HighRateMathQuestionRowDisplayItem
        return "mathQuestion"
    }
}
