/*
 * Supplies the default trigger and resting distances in dp, which rememberPullRefreshState
 * converts to pixels through LocalDensity.
 */
package com.tortetra.ui.pullrefresh

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.ui.unit.dp

/**
 * The resting offset is twice the trigger distance, so the refreshing indicator rests below the
 * release point.
 */
@ExperimentalMaterialApi
object PullRefreshDefaults {

    /**
     * 默认下拉刷新触发距离
     */
    val defaultThreshold = 28.dp

    /**
     * 刷新完成后，顶部刷新控件停留的距离
     */
    val defaultRefreshingOffset = 56.dp
}
