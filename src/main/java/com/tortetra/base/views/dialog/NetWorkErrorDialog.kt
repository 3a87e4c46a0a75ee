/*
 * An empty Compose dialog that takes visibility, dismiss and retry callbacks.
 */
package com.tortetra.base.views.dialog

import androidx.compose.runtime.Composable

@Composable
fun NetWorkErrorDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    onRetry: () -> Unit
) {
}
