/*
 * Carries a lesson's ids and names plus several optional counts.
 */
package com.tortetra.base.model

/**
 * Counts default to 0 when omitted, though an explicit null is still accepted.
 */
data class LessonInfoBean(
    val unitId: Int?, val lessonId: Int?, val name: String?,
    val unitName: String?, val combineId: String?, val combineName: String?,
    val count: Int? = 0, val chnWordCount: Int? = 0, val chnPhraseCount: Int? = 0,
    val chnCustomPhraseCount: Int? = 0, val chnIndieWordCount: Int? = 0,
) : BaseBean()
