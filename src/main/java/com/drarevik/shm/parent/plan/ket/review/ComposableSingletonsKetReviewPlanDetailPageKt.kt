/*
 * Holds prebuilt composable lambdas for a review plan detail screen. Because they are vals of an
 * object, each lambda is created once and the same instance is handed out on every use.
 * titleBarContent runs in an AnimatedVisibilityScope. bannerItem and spacerItem run in a
 * LazyItemScope, so they can only be passed where a lazy list item is built.
 */
package com.drarevik.shm.parent.plan.ket.review

import Res.R
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.widget.safeStatusBarsPadding

internal object ComposableSingletonsKetReviewPlanDetailPageKt {

    /**
     * The box spans the full width and is padded below the status bar, so the transparent title
     * bar is centered clear of the system icons.
     */
    val titleBarContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().safeStatusBarsPadding(),
            contentAlignment = Alignment.Center,
        ) {
            // Pressing back calls ZNavigator.pop(), and the navigation stack decides which screen
            // shows next.
            CommonTitleBar(
                backIcon = R.mipmap.n,
                backgroundColor = Color.Transparent,
                onBackClick = {
                    ZNavigator.pop()
                },
            )
        }
    }

    /**
     * ContentScale.Crop fills the full-width, 225 dp tall area, so an image with another aspect
     * ratio is trimmed rather than letterboxed.
     */
    val bannerItem: @Composable LazyItemScope.() -> Unit = {
        Image(
            painter = painterResource(com.drarevik.shm.parent.R.mipmap.U),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth()
                .height(225.dp)
                .clickableNoRipple {
                },
            contentScale = ContentScale.Crop
        )
    }

    /**
     * Adds a fixed 15 dp vertical gap between neighbouring list items.
     */
    val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(15.dp))
    }
}
