/*
 * Builds an Android platform text style with font padding turned off.
 */
package com.tortetra.zalretia.base.views

import androidx.compose.ui.text.PlatformTextStyle

internal fun shareUiPlatformTextStyleNoPadding(): PlatformTextStyle? =
    PlatformTextStyle(includeFontPadding = false)
