/*
 * Holds nullable option lists for filtering, with area being the only one that defaults to null
 * when omitted.
 */
package com.tortetra.base.model

data class CheckOptionsData(
    val subject: List<KVBean>?,
    val grade: List<KVBean>?,
    val correctRate: List<KVBean>?,
    val learningIssued: List<KVBean>?,
    val area: List<AreaBean>? = null,
) : BaseBean()
