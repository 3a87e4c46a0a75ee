/*
 * Gives null as the content type for each index; an out-of-range index still throws.
 */
package com.tortetra.zalretia.errpractice

private class ErrPracticeTextbookContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
