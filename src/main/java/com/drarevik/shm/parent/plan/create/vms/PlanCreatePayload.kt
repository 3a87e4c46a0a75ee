/*
 * Holds the plan-creation fields that Gson maps to and from JSON under fixed keys, each with a
 * default so a caller sets only what differs.
 */
package com.drarevik.shm.parent.plan.create.vms

import com.google.gson.annotations.SerializedName
import com.tortetra.base.model.BaseBean
import com.tortetra.zalretia.plancreate.ShareUiPlanCreatePlanType

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor and absent keys keep
 * these values; kpCodeList also reads key kpCodes but is written as kpCodeList.
 */
internal data class PlanCreatePayload(
    @SerializedName("category")
    val category: Int = 0,

    @SerializedName("planType")
    val planType: Int = ShareUiPlanCreatePlanType.HighRateErr.value,

    @SerializedName("subject")
    val subject: Int = 0,

    @SerializedName("textbookId")
    val textbookId: String = "",

    @SerializedName("range")
    val range: Int = 0,

    @SerializedName("groupCodes")
    val groupCodes: List<String> = emptyList(),

    @SerializedName("filterType")
    val filterType: Int = 0,

    @SerializedName("type")
    val type: Int = ShareUiPlanCreatePlanType.HighRateErr.value,

    @SerializedName(value = "kpCodeList", alternate = ["kpCodes"])
    val kpCodeList: List<String> = emptyList(),

    @SerializedName("dailyProblemCount")
    val dailyProblemCount: Int = 0,

    @SerializedName("cycles")
    val cycles: Int = 1,

    @SerializedName("practiceDays")
    val practiceDays: List<Int> = emptyList(),

    @SerializedName("mistakeRange")
    val mistakeRange: Int? = null,

    @SerializedName("errorFilter")
    val errorFilter: Int? = null,
) : BaseBean()
