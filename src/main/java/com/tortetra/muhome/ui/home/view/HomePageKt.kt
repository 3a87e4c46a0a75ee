/*
 * Draws a cropped background image exactly as tall as the status bar, for use as
 * AnimatedVisibility content. bannerLambda takes the AnimatedVisibilityScope receiver and passes
 * it to HomeBanner, which renders the image.
 */
package com.tortetra.muhome.ui.home.view

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.getStatusBarHeight
import com.tortetra.muhome.R

/**
 * Because the lambda is stored in a val, every read returns the same function instance.
 */
object HomePageKt {
    // Content of the AnimatedVisibility that covers the status bar area
    val bannerLambda: @Composable AnimatedVisibilityScope.() -> Unit = {
        HomeBanner(this)
    }

    @Composable
    fun HomeBanner(
        animatedVisibilityScope: AnimatedVisibilityScope,
    ) {
        // ContentScale.Crop scales the image to cover the full width and status-bar height while
        // keeping its aspect ratio, trimming any overflow. A null contentDescription marks it as
        // decorative.
        Image(
            painter = painterResource(R.mipmap.home_status_bar_bg),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxWidth()
                .height(DensityUtil.px2dp(getStatusBarHeight()).dp)
        )
    }
}
