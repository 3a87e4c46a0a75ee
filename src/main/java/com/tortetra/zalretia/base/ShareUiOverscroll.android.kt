package com.tortetra.zalretia.base

/**
 * Android never disables overscroll effects, so this is always false.
 */
internal actual fun shareUiDisableOverscrollForCurrentPlatform(): Boolean = false
