package com.tortetra.navigation.compose.globaldialog

import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.util.getString2

/**
 * Show a short AppToast based on a string resource.
 */
suspend fun showAppToastFromResource() {
    // The message is looked up through getString2 on every call.
    showShortAppText(getString2(Res.R.string.la))
}
