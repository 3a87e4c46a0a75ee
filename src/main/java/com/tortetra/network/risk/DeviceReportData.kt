/*
 * Gson-mapped device report reply holding a session token and its expiresIn value, each null when
 * absent.
 */
package com.tortetra.network.risk

import com.google.gson.annotations.SerializedName

data class DeviceReportData(
    @SerializedName("sessionToken")
    val sessionToken: String? = null,
    @SerializedName("expiresIn")
    val expiresIn: Long? = null
)
