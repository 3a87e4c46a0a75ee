package com.tortetra.zalretia.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import com.tortetra.zalretia.base.ui.color_primary

/** Material theme of the shared UI: the app's purple as the primary colour. */
@Composable
fun ShareUiTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(primary = color_primary), content = content)
}
