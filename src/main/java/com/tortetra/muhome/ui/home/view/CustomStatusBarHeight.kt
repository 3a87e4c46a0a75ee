package com.tortetra.muhome.ui.home.view

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.getStatusBarHeight

/**
 * The status bar height in dp, read when asked, for the strip the tools tab draws under it.
 */
val CustomStatusBarHeight: Dp
    get() = DensityUtil.px2dp(getStatusBarHeight()).dp
