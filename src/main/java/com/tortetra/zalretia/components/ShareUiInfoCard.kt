/*
 * Builds two catalog pieces on Material 3: a section heading and an info card. The card fills the
 * width and stacks a title and a body, with an optional text button under them.
 */
package com.tortetra.zalretia.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Section title of the component catalog. */
@Composable
fun ShareUiSectionHeader(title: String, modifier: Modifier = Modifier) {
    // The caller's modifier goes straight to the text and the style is always headlineSmall, so
    // spacing is up to the caller.
    Text(text = title, modifier = modifier, style = MaterialTheme.typography.headlineSmall)
}

/** A card with a title, a body text and, when [actionLabel] is given, one text button. */
@Composable
fun ShareUiInfoCard(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: () -> Unit = {},
) {
    // fillMaxWidth is chained after the caller's modifier, so the card always takes the full width
    // it is given, even if the caller sets a width.
    Card(modifier = modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(text = title, style = MaterialTheme.typography.titleMedium)
            Text(text = body, modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodyMedium)
            // The button appears only for a non-null label; onAction is still accepted without a
            // label and is never called then.
            if (actionLabel != null) {
                TextButton(onClick = onAction) { Text(text = actionLabel) }
            }
        }
    }
}
