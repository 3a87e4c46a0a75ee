package com.tortetra.zalretia.plandetail

internal class ErrOrWeaksPlanDetailFocusContentType(
    private val items: List<*>,
) : Function1<Int, Any?> {
    // Every item shares the default (null) content type.
    override fun invoke(index: Int): Any? {
        // Indexing still throws on an out-of-range index, like the key lookup.
        items[index]
        return null
    }
}
