/*
 * Holds a deserialized existing-plan record; every field defaults to null when its JSON key is
 * absent.
 */
package com.tortetra.zalretia.highrateerrandweak

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HighRateExistingPlanPayload(
    val exists: Boolean? = null,
    val planId: String? = null,
    val planType: Int? = null,
    @SerialName("planSubtype")
    val planSubType: Int? = null,
    @SerialName("planSubType")
    val planSubTypeCompat: Int? = null
) {
    /**
     * Prefers the "planSubtype" key; for example {"planSubType":3} alone yields 3, and with
     * neither key present this is null.
     */
    val resolvedPlanSubType: Int?
        get() = planSubType ?: planSubTypeCompat
}
