/*
 * Shows a snackbar containing the localized submission success tip from resources.
 */
package com.drarevik.pratices.ui.report

import com.tortetra.common.util.getString2
import com.tortetra.ui.widget.showSnackBar

internal suspend fun continueSuccessfulSubmissionSnack() {
    showSnackBar(getString2(Res.R.string.submission_success_tip))
}
