/*
 * Function value that ignores its argument and always returns null.
 */
package com.drarevik.shm.parent.plan.daily

object ChineseDailyWordsManageNullItemMapper : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
