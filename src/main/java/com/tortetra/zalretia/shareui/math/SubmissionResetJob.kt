/*
 * Pauses after an answer is submitted, then calls the next-question callback and restores
 * submission state. Wrong answers add a 3-second wait first, and each step checks the shared
 * session flag so nothing runs after disposal.
 */
package com.tortetra.zalretia.shareui.math

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.tortetra.zalretia.shareui.math.views.MathQuestionViewController
import kotlinx.coroutines.delay

internal class SubmissionResetJob(
    private val hasWrongAnswers: Boolean,
    private val session: MathPracticeSession,
    private val currentOnNextState: State<() -> Unit>,
    private val isSubmittingState: MutableState<Boolean>,
    private val questionController: MathQuestionViewController,
) {
    suspend fun run() {
        try {
            if (hasWrongAnswers) delay(3_000)
            // Stops here if the session was disposed during the wait, before the callback runs.
            if (!session.active) return

            currentOnNextState.value.invoke()
            if (session.active) delay(500)
        } finally {
            // The finally block also runs on cancellation, but restores only while the session is
            // live and submission is still flagged.
            if (session.active && isSubmittingState.value) {
                restoreSubmissionState(questionController, isSubmittingState)
            }
        }
    }
}
