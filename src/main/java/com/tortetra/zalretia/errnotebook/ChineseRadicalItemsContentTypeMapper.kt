/*
 * Turns an item-to-content-type function into an index-based one by looking up items[index] first.
 */
package com.tortetra.zalretia.errnotebook

private class ChineseRadicalItemsContentTypeMapper(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
