/*
 * Animates the view model's web height to a target over 300 ms with no delay. It first logs the
 * reason, the expected kid id, and the start and end heights under a diagnostic tag.
 */
package com.drarevik.shm.parent.ui.home

import androidx.compose.animation.core.tween
import com.tortetra.common.util.Logger

// filter: logcat -s ParentHomeHeightDiag

private suspend fun ParentHomeViewModel.animateParentCenterWebHeight(
    reason: String,
    expectedKidId: String,
    targetHeightDp: Float,
) {
    val from = webHeight.value
    Logger.error(
        "ParentHomeHeightDiag",
        "syncAnimate reason=$reason expectedKidId=$expectedKidId from=$from to=$targetHeightDp",
    )
    webHeight.animateTo(targetHeightDp, tween(durationMillis = 300, delayMillis = 0))
}
