package com.tortetra.ui.widget

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.delay

/**
 * Provides a bottom padding modifier that uses the larger of the Compose
 * and the View navigation bar insets
 */
fun Modifier.safeNavigationBarsPadding(): Modifier = composed {
    // composed gives each modified element its own remembered inset state.
    this.padding(bottom = rememberSafeNavigationBarHeight())
}

/**
 * Calculate safe navigation bar height using both Compose WindowInsets and the View's root insets
 */
@Composable
fun rememberSafeNavigationBarHeight(): Dp {
    val density = LocalDensity.current
    val view = LocalView.current

    // Use the maximum of the different methods
    var safeHeight by remember {
        mutableStateOf(0.dp)
    }

    // Standard Compose WindowInsets
    val composeBottomDp = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }

    // View-based inset as fallback
    var viewNavigationBarHeight by remember { mutableStateOf(0.dp) }

    LaunchedEffect(Unit) {
        // Root insets are read once, 100 ms after this first enters composition. Until then the
        // View value stays 0.dp, so only the Compose inset counts.
        delay(100)
        val rootWindowInsets = ViewCompat.getRootWindowInsets(view)
        val insets = rootWindowInsets?.getInsets(WindowInsetsCompat.Type.navigationBars())
        // A null root inset or null navigation-bar inset counts as 0 px before the density
        // conversion.
        viewNavigationBarHeight = with(density) { (insets?.bottom ?: 0).toDp() }
    }

    // Update safe height when values change
    safeHeight = maxOf(composeBottomDp, viewNavigationBarHeight)

    return safeHeight
}

/**
 * Provides a safe top padding modifier for status bar
 */
fun Modifier.safeStatusBarsPadding(): Modifier = composed {
    this.padding(top = rememberSafeStatusBarHeight())
}

/**
 * Calculate safe status bar height using multiple methods
 */
@Composable
fun rememberSafeStatusBarHeight(): Dp {
    val density = LocalDensity.current
    val view = LocalView.current

    // Combine all methods; fall back to 24dp when none reports an inset
    var safeHeight by remember {
        mutableStateOf(0.dp)
    }

    // Standard Compose WindowInsets
    val composeTopDp = with(density) { WindowInsets.statusBars.getTop(density).toDp() }

    // View-based inset as fallback
    var viewStatusBarHeight by remember { mutableStateOf(0.dp) }

    LaunchedEffect(Unit) {
        // This uses the same one-time delayed read as the navigation bar, so the View value is
        // 0.dp until it runs.
        delay(100)
        val rootWindowInsets = ViewCompat.getRootWindowInsets(view)
        val insets = rootWindowInsets?.getInsets(WindowInsetsCompat.Type.statusBars())
        viewStatusBarHeight = with(density) { (insets?.top ?: 0).toDp() }
    }

    // 24.dp applies only when both sources report zero. For example, 0.dp and 0.dp give 24.dp,
    // while 24.dp and 28.dp give 28.dp.
    safeHeight = maxOf(
        composeTopDp,
        viewStatusBarHeight,
        if (composeTopDp == 0.dp && viewStatusBarHeight == 0.dp)
            24.dp
        else 0.dp
    )

    return safeHeight
}

/**
 * Convenience extension for both status bar and navigation bar safe padding
 */
fun Modifier.safeSystemBarsPadding(): Modifier = composed {
    // Each side runs its own delayed inset read.
    this.padding(
        top = rememberSafeStatusBarHeight(),
        bottom = rememberSafeNavigationBarHeight()
    )
}

// The inset paddings under the names screens call.
fun Modifier.safeStatusBarPadding(): Modifier = safeStatusBarsPadding()
fun Modifier.applySafeStatusBar(): Modifier = safeStatusBarsPadding()
fun Modifier.applyStatusBarsPadding(): Modifier = safeStatusBarsPadding()
fun Modifier.applySystemBarsPadding(): Modifier = safeSystemBarsPadding()
fun Modifier.safeAreaPadding(): Modifier = safeSystemBarsPadding()
fun Modifier.safeBarsPadding(): Modifier = safeSystemBarsPadding()
