/*
 * Pairs a session id with its list of practice items, both nullable.
 */
package com.tortetra.base.model

data class ErrPracticeResData(
    val sessionId: String?,
    val extendList: List<ErrPracticeBean>?
) : BaseBean()
