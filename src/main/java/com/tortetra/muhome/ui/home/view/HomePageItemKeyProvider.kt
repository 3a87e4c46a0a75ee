/*
 * Gives a null key for every index; an out-of-range index throws when items is indexed.
 */
package com.tortetra.muhome.ui.home.view

class HomePageItemKeyProvider(
    private val items: List<Any?>
) : (Int) -> Any? {
    fun itemKey(index: Int): Any? {
        items[index]
        return null
    }

    override fun invoke(index: Int): Any? = itemKey(index)
}
