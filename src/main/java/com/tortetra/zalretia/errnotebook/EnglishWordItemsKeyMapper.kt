/*
 * Maps a grid index to a key by applying key to items[index]; an out-of-range index throws.
 */
package com.tortetra.zalretia.errnotebook

private class EnglishWordItemsKeyMapper(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
