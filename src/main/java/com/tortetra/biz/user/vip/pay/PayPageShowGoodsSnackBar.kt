/*
 * Shows a snack bar with the payment message from string resources.
 */
package com.tortetra.biz.user.vip.pay

import com.tortetra.common.util.getString2
import com.tortetra.ui.widget.showSnackBar

fun showGoodsSnackBar() {
    showSnackBar(getString2(Res.R.string.pay_snack_message))
}
