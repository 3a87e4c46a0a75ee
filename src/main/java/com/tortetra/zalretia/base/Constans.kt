/*
 * Sets the shared horizontal padding, 16 dp, for Compose layouts.
 */
package com.tortetra.zalretia.base

import androidx.compose.ui.unit.dp

val HORI_PADDING = 16.dp
