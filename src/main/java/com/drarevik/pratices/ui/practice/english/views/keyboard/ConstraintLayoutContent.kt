/*
 * Composable body of the keyboard's ConstraintLayout. It lays out four key rows in a Column
 * anchored by KeyboardConstrainer, then draws a tap-absorbing overlay while the view model reports
 * audioReady. The keyboard state objects (input content, target answer, event callback, lock flag,
 * debounce time) are passed through unchanged to every row class. After composition,
 * ConstraintLayoutEffect snapshots the constraints built here into the start, end and channel
 * holders that this class shares with it. The scope must be reset before refs are created, and the
 * effect must run after the rows, so that the snapshot matches this pass.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package com.drarevik.pratices.ui.practice.english.views.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.drarevik.pratices.ui.practice.PracticeBaseViewModel
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.OverlayColor

class ConstraintLayoutContent(
    private val contentTracker: androidx.compose.runtime.MutableState<Unit>,
    private val compositionSource: androidx.compose.ui.node.Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val start: androidx.compose.runtime.MutableState<androidx.constraintlayout.compose.RawConstraintSet?>,
    private val end: androidx.compose.runtime.MutableState<androidx.constraintlayout.compose.RawConstraintSet?>,
    private val channel: kotlinx.coroutines.channels.Channel<androidx.constraintlayout.compose.RawConstraintSet>,
    private val modifier: Modifier,
    private val viewModel: PracticeBaseViewModel?,
    private val keyRows: androidx.compose.runtime.State<List<List<Char>>>,
    private val keyboardType: androidx.compose.runtime.MutableIntState,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val currentInputContent: State<MutableState<TextFieldValue>>,
    private val currentTargetAnswer: State<MutableState<String>>,
    private val currentOnEvent: androidx.compose.runtime.State<(com.drarevik.pratices.ui.practice.english.views.keyboard.CustomKeyboardEvent) -> kotlin.Unit>,
    private val isKeyboardLocked: androidx.compose.runtime.MutableState<Boolean>,
    private val DEBOUNCE_TIME_MS: Long,
    private val nextBtnText: androidx.compose.runtime.MutableState<String>
) {
    @androidx.compose.runtime.Composable
    operator fun invoke() {
        // Runs on each composition of the content and writes contentTracker, so code observing
        // that state is touched whenever this body recomposes.
        contentTracker.value = Unit
        // Only an Unknown source is overwritten, so a source recorded earlier is kept.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Clears the refs and constraints left from the previous pass before createRefs runs.
        // Without this, each recomposition would add refs on top of the old ones.
        scope.reset()
        val (keyboardRef, maskRef) = scope.createRefs()
        // keyboardRef ties this Column to KeyboardConstrainer, which pins it to the parent's
        // bottom at full width.
        Column(
            modifier = with(scope) { modifier.constrainAs(keyboardRef, KeyboardConstrainer) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Each row receives the RowScope as this, so its keys can use weight. The first two
            // rows read their characters from keyRows, and only FourthKeyRow gets nextBtnText.
            KeyboardRow(horizontalArrangement = Arrangement.SpaceEvenly) {
                FirstKeyRow(keyRows, keyboardType, viewModel, coroutineScope, currentInputContent, currentTargetAnswer, currentOnEvent, isKeyboardLocked, DEBOUNCE_TIME_MS)(this)
            }
            KeyboardRow(horizontalArrangement = Arrangement.SpaceEvenly) {
                SecondKeyRow(keyRows, keyboardType, viewModel, coroutineScope, currentInputContent, currentTargetAnswer, currentOnEvent, isKeyboardLocked, DEBOUNCE_TIME_MS)(this)
            }
            KeyboardRow(horizontalArrangement = Arrangement.SpaceEvenly) {
                ThirdKeyRow(viewModel, coroutineScope, currentInputContent, currentTargetAnswer, currentOnEvent, keyRows, keyboardType, isKeyboardLocked, DEBOUNCE_TIME_MS)(this)
            }
            KeyboardRow(horizontalArrangement = Arrangement.SpaceEvenly) {
                FourthKeyRow(keyboardType, viewModel, coroutineScope, currentInputContent, currentTargetAnswer, currentOnEvent, nextBtnText, isKeyboardLocked, DEBOUNCE_TIME_MS)(this)
            }
        }

        // Translucent overlay that swallows taps while the keyboard is disabled
        if (viewModel?.audioReady?.value == true) {
            // The Spacer has no constrainAs ref. It shows only when audioReady is exactly true, so
            // a null viewModel or a null audioReady hides it. Its empty click handler consumes the
            // taps.
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(216.dp)
                    .background(OverlayColor.copy(alpha = 0.5f))
                    .clickableNoRipple {}
            )
        }

        // SideEffect runs after this composition is applied, so the set cloned from the scope
        // reflects the refs and links built above.
        SideEffect(ConstraintLayoutEffect(scope, start, end, channel))
    }
}
