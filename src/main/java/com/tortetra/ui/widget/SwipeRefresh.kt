package com.tortetra.ui.widget

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// List item that only reserves space for the system bar
val statusBarSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.safeNavigationBarsPadding())
}
