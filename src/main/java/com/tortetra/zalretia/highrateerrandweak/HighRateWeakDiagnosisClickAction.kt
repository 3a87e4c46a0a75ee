/*
 * Wraps receiver.onWeakDiagnosisClick as a no-argument function object for use as a click handler.
 */
package com.tortetra.zalretia.highrateerrandweak

private class HighRateWeakDiagnosisClickAction(
    private val receiver: ShareUiHighRateErrAndWeakController,
) : () -> Unit {
    override fun invoke() {
        receiver.onWeakDiagnosisClick()
    }
}
