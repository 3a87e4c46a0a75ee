/*
 * Turns an index into a call of function with that index and its item.
 */
package com.tortetra.muhome.ui.home.view

class HomePageItemInvoker(
    private val function: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    fun invokeItem(index: Int): Any? = function(index, items[index])

    override fun invoke(index: Int): Any? = invokeItem(index)
}
