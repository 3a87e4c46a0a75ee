/*
 * Pairs an Int key with a String value, as in GradeBookData's unit list.
 */
package com.tortetra.base.model

data class KVBean(
    val key: Int,
    val value: String,
) : BaseBean()
