/*
 * Fills the status bar area with a full-width gradient strip, for use as AnimatedVisibility
 * content. spacerLambda passes its AnimatedVisibilityScope receiver to ToolsHomeSpacer, which
 * draws the strip.
 */
package com.tortetra.muhome.ui.home.view

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.getStatusBarHeight

/**
 * Because the lambda is stored in a val, every read returns the same function instance.
 */
object ToolsHomeViewKt {
    // Content of the AnimatedVisibility that fills the status bar area with a gradient
    val spacerLambda: @Composable AnimatedVisibilityScope.() -> Unit = {
        ToolsHomeSpacer(this)
    }

    @Composable
    fun ToolsHomeSpacer(
        animatedVisibilityScope: AnimatedVisibilityScope,
    ) {
        // The Spacer draws nothing by itself, so the background modifier paints the visible strip.
        // Its height comes from DensityUtil.px2dp applied to getStatusBarHeight. verticalGradient
        // runs from the first colour at the top to the second at the bottom.
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(DensityUtil.px2dp(getStatusBarHeight()).dp)
                .background(
                    brush = Brush.verticalGradient(
                        listOf(
                            Color(0XFFFD8686),
                            Color(0XFFFB9F9D),
                        )
                    )
                )
        )
    }
}
