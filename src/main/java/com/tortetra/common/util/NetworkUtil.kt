/*
 * Both public queries go through activeCapabilities, so a missing connectivity service or no
 * active network makes isNetworkAvailable false and networkTypeName "none".
 */
package com.tortetra.common.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.tortetra.common.extension.getAppContext

private fun activeCapabilities(): NetworkCapabilities? {
    // The safe cast with the elvis return also covers getSystemService giving null.
    val manager = getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
    return manager.getNetworkCapabilities(manager.activeNetwork ?: return null)
}

/**
 * True when the active network reaches the internet.
 */
fun isNetworkAvailable(): Boolean =
    activeCapabilities()?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

/**
 * "wifi", "cellular", "ethernet", "other", or "none" without an active network.
 */
fun networkTypeName(): String {
    val capabilities = activeCapabilities() ?: return "none"
    return when {
        // Transports are checked in this order, so a network reporting both Wi-Fi and cellular is
        // named "wifi".
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        else -> "other"
    }
}
