/*
 * Returns false, so overscroll is not disabled on this platform.
 */
package com.tortetra.zalretia.base

internal fun shareUiDisableOverscrollForCurrentPlatform(): Boolean = false
