package com.drarevik.shm.parent.plan.daily

/**
 * Maps every input, null included, to null.
 */
object ChineseDailyWordsManageNullItemMapper : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
