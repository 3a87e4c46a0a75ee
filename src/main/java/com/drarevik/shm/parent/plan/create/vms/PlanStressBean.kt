/*
 * Wraps the intensity options, read from key options or intensities, with optional day and
 * per-question seconds values.
 */
package com.drarevik.shm.parent.plan.create.vms

import com.google.gson.annotations.SerializedName
import com.tortetra.base.model.BaseBean

data class PlanStressBean(
    @SerializedName(value = "options", alternate = ["intensities"])
    val intensities: List<PlanIntensityBean>?,
    val days: Int? = null,
    val secondsPerQuestion: Int? = null
) : BaseBean()
