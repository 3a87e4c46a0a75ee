/*
 * Gson-serialized body naming a plan and its practice days. The defaults give an empty id and no
 * days.
 */
package com.drarevik.shm.parent.plan.special.modify.vms

import com.google.gson.annotations.SerializedName
import com.tortetra.base.model.BaseBean

internal data class ModifyActionPayload(
    @SerializedName("planId")
    val planId: String = "",
    @SerializedName("practiceDays")
    val practiceDays: List<Int> = emptyList(),
) : BaseBean()
