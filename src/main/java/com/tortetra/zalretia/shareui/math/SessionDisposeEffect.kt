/*
 * When the composition effect is disposed, marks the shared session inactive, so a running
 * SubmissionResetJob skips its remaining steps.
 */
package com.tortetra.zalretia.shareui.math

import androidx.compose.runtime.DisposableEffectResult

internal class SessionDisposeEffect(
    private val session: MathPracticeSession,
) : DisposableEffectResult {
    override fun dispose() {
        session.active = false
    }
}
