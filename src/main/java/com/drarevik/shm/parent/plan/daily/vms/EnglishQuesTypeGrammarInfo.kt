/*
 * Carries one grammar type's code and text fields; selected is the only mutable field.
 */
package com.drarevik.shm.parent.plan.daily.vms

import com.tortetra.base.model.BaseBean

data class EnglishQuesTypeGrammarInfo(
    val code: String,
    val posCategory: String?,
    val name: String?,
    val description: String?,
    val example: String?,
    var selected: Boolean = false
): BaseBean()
