package com.drarevik.pratices.ui.report

/**
 * Maps every item to null.
 */
object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item, null included, maps to null.
     */
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
