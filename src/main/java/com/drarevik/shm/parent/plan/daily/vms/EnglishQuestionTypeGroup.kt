package com.drarevik.shm.parent.plan.daily.vms

/**
 * The three groups of English question types of the daily plan; each is saved under its own key.
 */
enum class EnglishQuestionTypeGroup {
    Spelling, Recognition, Grammar
}
