package com.tortetra.apm

import com.tortetra.common.util.isNetworkAvailable
import com.tortetra.common.util.networkTypeName

/**
 * Current network state for the APM reports.
 */
object NetWorkHelper {
    val netConnected: Boolean
        get() = isNetworkAvailable()

    val netType: String
        get() = networkTypeName()
}
