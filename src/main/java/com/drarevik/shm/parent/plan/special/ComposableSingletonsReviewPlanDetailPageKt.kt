/*
 * Holds two prebuilt title bars, each a composable lambda on AnimatedVisibilityScope so a page can
 * pass it as animated content. Both fill the width, pad below the status bar and center a
 * CommonTitleBar whose back action pops the ZNavigator stack. They differ only in background,
 * title, icon and text style. As vals on an object, each lambda is created once and shared by
 * every caller.
 */
package com.drarevik.shm.parent.plan.special

import Res.R

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.theme.backgroundColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.titleColor
import com.tortetra.ui.widget.safeStatusBarsPadding

internal object ComposableSingletonsReviewPlanDetailPageKt {
  // Title bar with only a back icon on a transparent background
  val transparentTitleBar: @Composable AnimatedVisibilityScope.() -> Unit = {
    Box(
      modifier = Modifier.fillMaxWidth().safeStatusBarsPadding(),
      contentAlignment = Alignment.Center
    ) {
      // The Box has no background, so whatever lies behind shows through both the status-bar inset
      // and the bar; the trailing lambda is the back handler.
      CommonTitleBar(
        backIcon = R.mipmap.n,
        backgroundColor = Color.Transparent,
      ) { ZNavigator.pop() }
    }
  }

  // Title bar with a title on the page background
  val titledTitleBar: @Composable AnimatedVisibilityScope.() -> Unit = {
    Box(
      modifier = Modifier.fillMaxWidth().background(backgroundColor()).safeStatusBarsPadding(),
      contentAlignment = Alignment.Center
    ) {
      // The modifier chain puts background before safeStatusBarsPadding, so the page color also
      // fills the status-bar inset; swapping that order would leave the inset uncolored.
      CommonTitleBar(
        title = getString2(R.string.c8),
        backIcon = R.mipmap.l,
        titleStyle = customTextStyle(titleColor(), 18.sp, FontWeight.Medium, lineHeight = 25.sp)
      ) { ZNavigator.pop() }
    }
  }
}
