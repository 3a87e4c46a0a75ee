/*
 * Bundles options for opening a local web page; every field has a default, so callers pass only
 * what differs.
 */
package com.tortetra.base.model

import androidx.compose.foundation.gestures.Orientation

/**
 * url and webData may both be null; nothing here requires either one.
 */
data class LocalWebPageParams(
    val sessionId: String? = null,
    val categoryType: CategoryType? = null,
    val kidId: String? = null,
    val title: String? = null,
    val url: String? = null,
    val webData: String? = null,
    val showStatusBar: Boolean = true,
    val orientation: Orientation = Orientation.Vertical,
    val jsControlLoading: Boolean = false,
    val enableRemoteJsBridge: Boolean = true,
    val topBarStyle: LocalWebTopBarStyle = LocalWebTopBarStyle.Default,
)
