/*
 * Turns a two-argument content lambda into an index lookup that also passes the item at that
 * index.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

class ErrBookWeaknessItemAt(
    private val content: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = content(index, items[index])
}
