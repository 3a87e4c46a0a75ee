/*
 * Provides a shared slider thumb as a composable lambda stored in an object, so every use refers
 * to the same lambda instance. The box is fixed at 26 by 33 dp, and fillMaxSize stretches the
 * mipmap image to cover exactly that area. The file-wide opt-in is needed because the lambda's
 * parameter type, SliderState, is an experimental Material 3 API.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.tortetra.base.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.tortetra.base.R

internal object ComposableSingletonsCustomSeekBarKt {
    /** Thumb of the custom seek bar: a fixed-size image, independent of the slider state. */
    val seekBarThumbContent: @Composable (SliderState) -> Unit = { _ ->
        Box(
            modifier = Modifier
                .width(26.dp)
                .height(33.dp),
            contentAlignment = Alignment.Center,
            content = {
                Image(
                    painter = painterResource(R.mipmap.seek_bar_thumb),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize()
                )
            },
            propagateMinConstraints = false,
        )
    }
}
