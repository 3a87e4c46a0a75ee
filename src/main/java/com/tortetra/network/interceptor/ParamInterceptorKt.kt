/*
 * Returns a pure-ASCII device name unchanged; if any character is above code 127, URL-encodes the
 * whole string as UTF-8.
 */
package com.tortetra.network.interceptor

import java.net.URLEncoder
import kotlin.text.Charsets

fun encodeNonAscii(deviceName: String): String {
    for (c in deviceName) {
        if (c.toInt() > MAX_ASCII_CHAR) {
            return URLEncoder.encode(deviceName, Charsets.UTF_8.name())
        }
    }
    return deviceName
}
