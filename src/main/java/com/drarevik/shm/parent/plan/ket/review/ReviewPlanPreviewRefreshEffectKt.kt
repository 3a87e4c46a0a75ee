/*
 * Calls onRefresh each time the screen resumes, and again whenever the local calendar date changes
 * while it stays resumed. Both effects are keyed on screenKey, so a new key restarts them.
 */
package com.drarevik.shm.parent.plan.ket.review

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import kotlinx.coroutines.delay
import org.threeten.bp.LocalDate

@Composable
fun ReviewPlanPreviewRefreshEffect(screenKey: Any, onRefresh: () -> Unit) {

    // Both effects call the latest onRefresh without restarting; otherwise the long-running loop
    // would keep the lambda captured at launch.
    val refresh by rememberUpdatedState(onRefresh)
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()

    // Runs on every resume, including the first one, and pausing needs no cleanup.
    LifecycleResumeEffect(screenKey) {
        refresh()
        onPauseOrDispose {}
    }

    // While resumed, refresh once the calendar date has changed.
    LaunchedEffect(screenKey, lifecycleState) {
        // A change in lifecycleState cancels this coroutine and relaunches it, so the loop runs
        // only while the screen is resumed.
        if (!lifecycleState.isAtLeast(Lifecycle.State.RESUMED)) return@LaunchedEffect

        var dateAtCheck = LocalDate.now()
        while (true) {
            // Polls every 30 seconds, so a midnight rollover is caught within about 30 seconds.
            delay(30000)
            val currentDate = LocalDate.now()
            if (currentDate != dateAtCheck) {
                refresh()
                // Moving the baseline means one date change triggers only one refresh.
                dateAtCheck = currentDate
            }
        }
    }
}
