/*
 * Enumerates two display sources, HighRate and Weak, with no extra data.
 */
package com.tortetra.zalretia.highrateerrandweak

enum class ShareUiHighRateErrAndWeakDisplaySource {
    HighRate,
    Weak,
}
