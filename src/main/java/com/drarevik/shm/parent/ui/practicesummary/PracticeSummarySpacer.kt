/*
 * Draws a blank area that fills all available space in the summary background color. It is offered
 * both as a composable function and as a lambda whose AnimatedVisibilityScope receiver is handed
 * to that function.
 */
package com.drarevik.shm.parent.ui.practicesummary

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.tortetra.ui.theme.summaryBackgroundColor

val summarySpacerLambda: @Composable AnimatedVisibilityScope.() -> Unit = {
    summarySpacer(this)
}

@Composable
fun summarySpacer(
    animatedVisibilityScope: AnimatedVisibilityScope,
) {
    Spacer(
        modifier = Modifier.fillMaxSize().background(color = summaryBackgroundColor())

    )
}
