/*
 * Holds three settings, each an auto flag plus a type list; grammar types carry full info objects,
 * the other two plain Ints.
 */
package com.drarevik.shm.parent.plan.daily.vms

import com.tortetra.base.model.BaseBean

data class EnglishQuesTypeResponse(
    val recognitionAuto: Boolean,
    val recognitionTypes: List<Int>,
    val spellingAuto: Boolean,
    val spellingTypes: List<Int>,
    val grammarAuto: Boolean,
    val grammarTypes: List<EnglishQuesTypeGrammarInfo>
): BaseBean()
