package com.drarevik.shm.parent.plan.daily.vms

/**
 * The rows of the custom word list: a chapter, a lesson inside it, and the lesson's words.
 */
enum class DiyWordItemType {
    CHAPTER, LESSON, WORDS
}
