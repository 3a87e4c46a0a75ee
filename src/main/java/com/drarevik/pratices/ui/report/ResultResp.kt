/*
 * BaseBean record of three nullable fields, each defaulting to null.
 */
package com.drarevik.pratices.ui.report

import com.tortetra.base.model.BaseBean

data class ResultResp(
    val hasMemoryTask: Boolean? = null,
    val planCompleted: Boolean? = null,
    val sessionType: Int? = null
):BaseBean()
