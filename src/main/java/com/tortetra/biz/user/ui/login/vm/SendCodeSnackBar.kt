/*
 * Shows a snack bar with the localized send-code tip string.
 */
package com.tortetra.biz.user.ui.login.vm

import com.tortetra.common.util.getString2
import com.tortetra.ui.widget.showSnackBar

fun showSendCodeMessage() {
    showSnackBar(getString2(Res.R.string.send_code_tip))
}
