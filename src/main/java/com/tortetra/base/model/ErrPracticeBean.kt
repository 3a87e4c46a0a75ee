/*
 * Carries one practice item's text, voice and option lists; every field may be null.
 */
package com.tortetra.base.model

data class ErrPracticeBean(
    val en: String?,
    val cn: String?,
    val voice: String?,
    val similarSpellOptions: List<String>?,
    val blankFill: String?,
    val blankFillOptions: List<String>?,
    val splitSyllables: List<String>?
) : BaseBean()
