/*
 * A single focus entry read by Gson: each field accepts several alternate JSON keys, so payloads
 * that use different field names fill the same content, description and error count.
 */
package com.drarevik.shm.parent.plan.view

import com.google.gson.annotations.SerializedName
import com.tortetra.base.model.BaseBean

data class PlanFocusItem(
    @SerializedName(
        value = "content",
        alternate = ["problemContent"]
    )
    val content: String,
    @SerializedName(
        value = "description",
        alternate = ["displayText"]
    )
    val description: String? = null,
    @SerializedName(
        value = "errCount",
        alternate = ["mistakeCount", "errorCount", "errorTotal"]
    )
    val errCount: Int = 0
) : BaseBean()
