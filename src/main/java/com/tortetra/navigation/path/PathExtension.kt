/*
 * Fills a {key} route placeholder with the URI-encoded value, replacing every occurrence.
 */
package com.tortetra.navigation.path

import android.net.Uri

fun String.fillPathParam(key: String, value: String): String =
    replace(
        oldValue = "{$key}",
        newValue = Uri.encode(value),
    )
