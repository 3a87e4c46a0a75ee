/*
 * Shows the response's msg in a snackbar. When that msg is empty, the merge_kids_failed string is
 * shown instead; no other field of the response is read.
 */
package com.tortetra.biz.user.ui.login.vm

import com.tortetra.biz.user.model.UserBean
import com.tortetra.common.util.getString2
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.ui.widget.showSnackBar

internal class MergeKidsToastAction(
    private val response: NetWorkResponse<UserBean>,
) {
    suspend fun run() {
        showSnackBar(response.msg.ifEmpty { getString2(Res.R.string.merge_kids_failed) })
    }
}
