package com.drarevik.pratices.ui.report

/**
 * Maps every item to null.
 */
object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item, null included, maps to null.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
