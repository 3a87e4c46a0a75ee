package com.tortetra.zalretia.errnotebook

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.zalretia.R
import com.tortetra.zalretia.base.ext.clickableNoRipple

// Poetry dialog: shows an animated dimming overlay and a panel, and calls onDismissRequest
// once the panel has finished hiding.
@Composable
fun ErrNoteBookPoetryDialog(
    fontFamily: FontFamily?,
    poetry: ErrNoteBookPoetryDialogUi,
    onDismissRequest: () -> Unit,
) {
    // Keyed on poetry, so new content gets a fresh state. Starting at false with target true makes
    // the enter animation play on first composition instead of appearing at once.
    val visibleState = remember(poetry) { MutableTransitionState(initialState = false).apply { targetState = true } }
    val scrollState = rememberScrollState()
    // Only flips the target to hidden. onDismissRequest is not called here, so the exit animation
    // can finish before the caller removes the dialog.
    val requestDialogDismiss: () -> Unit = remember(visibleState) {
        {
            visibleState.targetState = false
        }
    }
    // isIdle is a key so this reruns when the exit animation settles. On first composition the
    // current state is false but the target is true, so this does not dismiss early.
    LaunchedEffect(visibleState.currentState, visibleState.targetState, visibleState.isIdle) {
        val alreadyClosed = !visibleState.currentState && !visibleState.targetState && visibleState.isIdle
        if (alreadyClosed) {
            onDismissRequest()
        }
    }
    // Both AnimatedVisibility blocks share visibleState, so the scrim and the panel show and hide
    // together.
    Box(modifier = Modifier.fillMaxSize()) {
        AnimatedVisibility(
            visibleState = visibleState,
            enter = fadeIn(animationSpec = tween(durationMillis = 220)),
            exit = fadeOut(animationSpec = tween(durationMillis = 180)),
        ) {
            // Tapping the dimmed area dismisses through the same animated path as the button.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x66000000))
                    .clickableNoRipple { requestDialogDismiss() },
            )
        }
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The panel slides from one full height of itself below its resting place, while
            // fading in.
            AnimatedVisibility(
                visibleState = visibleState,
                enter = slideInVertically(
                    animationSpec = tween(durationMillis = 280),
                    initialOffsetY = { fullHeight -> fullHeight },
                ) + fadeIn(animationSpec = tween(durationMillis = 220)),
                exit = slideOutVertically(
                    animationSpec = tween(durationMillis = 220),
                    targetOffsetY = { fullHeight -> fullHeight },
                ) + fadeOut(animationSpec = tween(durationMillis = 160)),
            ) {
                // Padding comes after the size fractions, so it shrinks the card inside that box.
                // On an 800dp-wide screen: 800 × 0.72 = 576dp, minus 2 × 28dp = 520dp. The border
                // is drawn inside the padding too.
                Card(
                    modifier = Modifier
                        .fillMaxWidth(fraction = 0.72f)
                        .fillMaxHeight(fraction = 0.8f)
                        .padding(28.dp)
                        .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(18.dp)),
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFF1D1E26),
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 12.dp),
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 20.dp, vertical = 16.dp),
                    ) {
                        // Scrolls the title, author and poem together, so long text stays
                        // reachable.
                        Column(
                            modifier = Modifier.fillMaxSize().verticalScroll(scrollState),
                        ) {
                            Text(
                                text = stringResource(id = R.string.error_notebook_poetry),
                                color = Color.White,
                                fontFamily = fontFamily,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 24.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.align(Alignment.CenterHorizontally),
                            )
                            // Padding on an empty Spacer gives a fixed 10dp gap.
                            Spacer(modifier = Modifier.padding(top = 10.dp))
                            Text(
                                text = poetry.author,
                                color = Color.White.copy(alpha = 0.82f),
                                fontFamily = fontFamily,
                                fontSize = 14.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.align(Alignment.CenterHorizontally),
                            )
                            Spacer(modifier = Modifier.padding(top = 18.dp))
                            // With no line limit, the ellipsis is never reached; the whole poem
                            // shows and the scroll handles length.
                            Text(
                                text = poetry.mainContent,
                                color = Color.White,
                                fontFamily = fontFamily,
                                fontSize = 16.sp,
                                lineHeight = 28.sp,
                                maxLines = Int.MAX_VALUE,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        Spacer(modifier = Modifier.padding(top = 16.dp))
                        // Same dismiss path as the scrim, so the panel animates out before
                        // onDismissRequest.
                        TextButton(
                            onClick = requestDialogDismiss,
                            modifier = Modifier.align(Alignment.End),
                        ) {
                            Text(
                                text = stringResource(id = R.string.error_notebook_poetry),
                                color = Color.White,
                                fontFamily = fontFamily,
                            )
                        }
                    }
                }
            }
        }
    }
}
