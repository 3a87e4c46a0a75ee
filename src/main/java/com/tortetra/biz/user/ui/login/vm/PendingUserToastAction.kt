/*
 * Shows the fixed merge_kids_failed string in a snackbar, with no server message involved.
 */
package com.tortetra.biz.user.ui.login.vm

import com.tortetra.common.util.getString2
import com.tortetra.ui.widget.showSnackBar

internal class PendingUserToastAction {
    suspend fun run() {
        showSnackBar(getString2(Res.R.string.merge_kids_failed))
    }
}
