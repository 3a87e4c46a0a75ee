/*
 * Named, coded group of plan focus items; Gson fills the list from either an "items" or a
 * "mistakes" key.
 */
package com.drarevik.shm.parent.plan.view

import com.google.gson.annotations.SerializedName
import com.tortetra.base.model.BaseBean

data class PlanFocusGroup(
    val groupName: String,
    val groupCode: String,
    @SerializedName(
        value = "items",
        alternate = ["mistakes"]
    )
    val items: List<PlanFocusItem>
) : BaseBean()
