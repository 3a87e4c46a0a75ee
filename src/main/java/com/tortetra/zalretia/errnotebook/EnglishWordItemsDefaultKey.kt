/*
 * A key function that ignores its argument and returns null for every item.
 */
package com.tortetra.zalretia.errnotebook

private object EnglishWordItemsDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
