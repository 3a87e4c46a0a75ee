package com.drarevik.pratices.ui.photorecg

import com.tortetra.common.util.getString2
import com.tortetra.ui.widget.showSnackBar

/**
 * Suspending helper that shows a snackbar with the string resource C9.
 */
suspend fun showRecogFailSnackBar() {
    showSnackBar(getString2(Res.R.string.C9))
}
