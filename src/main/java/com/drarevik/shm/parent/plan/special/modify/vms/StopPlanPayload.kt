/*
 * Gson-serialized body pairing a plan id with a status, which defaults to -2.
 */
package com.drarevik.shm.parent.plan.special.modify.vms

import com.google.gson.annotations.SerializedName
import com.tortetra.base.model.BaseBean

internal data class StopPlanPayload(
    @SerializedName("planId")
    val planId: String = "",
    @SerializedName("planStatus")
    val planStatus: Int = -2,
) : BaseBean()
