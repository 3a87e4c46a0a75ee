/*
 * Index-to-key function; items[index] is still read, so an index outside the list throws
 * IndexOutOfBoundsException.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

class ErrBookWeaknessKeyAt(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // 读取条目，但不区分内容类型，始终返回null
        items[index]
        return null
    }
}
