package com.tortetra.navigation.compose.globaldialog

import com.tortetra.common.extension.showShortAppText

/**
 * Toon een korte toast wanneer er geen apps beschikbaar zijn om te delen.
 */
suspend fun showNoSharingAppsToast() {
    // The message is a fixed English literal, not a string resource.
    showShortAppText("No apps available to handle sharing")
}
