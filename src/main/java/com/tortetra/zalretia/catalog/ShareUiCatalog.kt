/*
 * Renders a fixed showcase screen of the shared Compose components inside ShareUiTheme. A
 * full-screen Surface in the theme's background color holds a padded column with a section header,
 * two info cards and a full-width primary button. Nothing holds state and every callback is empty,
 * so the screen only shows how the components look together.
 */
package com.tortetra.zalretia.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tortetra.zalretia.components.ShareUiInfoCard
import com.tortetra.zalretia.components.ShareUiPrimaryButton
import com.tortetra.zalretia.components.ShareUiSectionHeader
import com.tortetra.zalretia.theme.ShareUiTheme

@Composable
fun ShareUiCatalog() {
    ShareUiTheme {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            // spacedBy adds 16dp between children, and the 4dp Spacer is itself a child, so the
            // gap from the last card to the button is 16 + 4 + 16 = 36dp.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                ShareUiSectionHeader(title = "Share UI")
                // Only this card gets an actionLabel and a trailing lambda, and the lambda here is
                // empty.
                ShareUiInfoCard(
                    title = "Reusable Compose Components",
                    body = "Use these building blocks in Android and iOS host apps.",
                    actionLabel = "Learn More",
                ) {}
                ShareUiInfoCard(
                    title = "Consistent Styling",
                    body = "Centralized theme, typography, and spacing tokens.",
                )
                Spacer(modifier = Modifier.height(4.dp))
                ShareUiPrimaryButton(
                    text = "Primary Action",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {},
                )
            }
        }
    }
}
