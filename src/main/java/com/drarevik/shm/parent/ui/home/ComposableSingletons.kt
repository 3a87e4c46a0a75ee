/*
 * Keeps two composable lambdas with an AnimatedVisibilityScope receiver, the shape
 * AnimatedVisibility content takes, which draw PwdSetTipView or SwitchKidHint; holding them in an
 * object reuses one instance per lambda.
 */
package com.drarevik.shm.parent.ui.home

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.tortetra.base.views.PwdSetTipView

internal object ComposableSingletons {
    val lambda: @Composable AnimatedVisibilityScope.() -> Unit =
        { renderPwdSetTip() }

    @Composable
    private fun AnimatedVisibilityScope.renderPwdSetTip() {
        PwdSetTipView()
    }

    val lambda_0: @Composable AnimatedVisibilityScope.() -> Unit =
        { renderParentHome() }

    @Composable
    private fun AnimatedVisibilityScope.renderParentHome() {
        SwitchKidHint()
    }
}
