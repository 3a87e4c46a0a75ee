/*
 * Carries the outcome of one request: its type, id, raw JSON body and success flag.
 */
package com.drarevik.pratices.ui.tools.errhighrate

import com.tortetra.zalretia.highrateerrandweak.ShareUiHighRateErrAndWeakRequestType

internal data class PendingRequestResult(
    val type: ShareUiHighRateErrAndWeakRequestType,
    val requestId: Long,
    val jsonString: String,
    val success: Boolean
)
