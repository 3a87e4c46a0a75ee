/*
 * Serializable course reference; every property has a default, so decoding accepts missing fields.
 */
package com.tortetra.zalretia.errpractice

import kotlinx.serialization.Serializable

@Serializable
data class ErrPracticeCourse(
    val unitId: Int = 0,
    val lessonId: Int = 0,
    val courseName: String = "",
)
