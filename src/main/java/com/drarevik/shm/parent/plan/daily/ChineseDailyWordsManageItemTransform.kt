/*
 * Turns a list and a per-item function into an index lookup that applies transform to list[index]
 * on each call.
 */
package com.drarevik.shm.parent.plan.daily

class ChineseDailyWordsManageItemTransform(
    private val transform: (Any?) -> Any?,
    private val list: List<Any?>,
    ) : (Int) -> Any? {
    private fun transformItem(i: Int) = transform(list[i])
    override fun invoke(index: Int) = transformItem(index)
}
