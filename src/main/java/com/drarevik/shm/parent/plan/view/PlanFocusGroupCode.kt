/*
 * String constants naming the English word, dictation and grammar focus groups.
 */
package com.drarevik.shm.parent.plan.view

object PlanFocusGroupCode {
    const val WORD_GROUP_CODE = "EN_WORD_GROUP"
    const val DICTATION_GROUP_CODE = "EN_DICTATION_GROUP"
    const val GRAMMAR_GROUP_CODE = "EN_GRAMMAR_GROUP"
}
