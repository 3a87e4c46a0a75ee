/*
 * Writes debug messages to Android Logcat under the ShareUi tag.
 */
package com.tortetra.zalretia.base

import android.util.Log

internal fun shareUiLog(message: String) {
    Log.d("ShareUi", message)
}
