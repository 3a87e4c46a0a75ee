/*
 * Renders a 108 by 113 dp play/pause button whose icon follows the shared isUserPaused flag. This
 * composable only reads the flag, so any toggling must happen in onBtnClick or elsewhere. Both
 * branches route taps to the same callback.
 */
package com.drarevik.pratices.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drarevik.pratices.R
import com.tortetra.base.views.common.CustomImageButton

@Composable
fun ChinesePlayView(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isUserPaused: MutableState<Boolean>,
    onBtnClick: () -> Unit,
) {
    Box(
        modifier = modifier.width(108.dp).height(113.dp),
        contentAlignment = Alignment.Center
    ) {
        // Reading isUserPaused.value subscribes this composable to the state, so a change
        // recomposes it and swaps the play and pause images.
        if (isUserPaused.value) {
            CustomImageButton(
                modifier = Modifier.fillMaxSize(),
                iconResId = R.mipmap.play_button,
                backgroundResId = R.mipmap.play_button_pressed
            ) {
                // When enabled is false this handler does nothing, so onBtnClick is never called.
                if (enabled) {
                    onBtnClick.invoke()
                }
            }
        } else {
            CustomImageButton(
                modifier = Modifier.fillMaxSize(),
                iconResId = R.mipmap.pause_button,
                backgroundResId = R.mipmap.pause_button_pressed
            ) {
                if (enabled) {
                    onBtnClick.invoke()
                }
            }
        }
    }
}
