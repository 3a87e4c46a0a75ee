/*
 * Shows a snackbar with the P2 string when called, from a coroutine.
 */
package com.tortetra.biz.user.ui.login.vm

import com.tortetra.network.R
import com.tortetra.common.util.getString2
import com.tortetra.ui.widget.showSnackBar

object MergeKidsSnackBar {

    suspend operator fun invoke() {
        showSnackBar(getString2(R.string.P2))
    }
}
