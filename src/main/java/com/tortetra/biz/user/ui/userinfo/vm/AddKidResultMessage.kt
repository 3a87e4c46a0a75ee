/*
 * Shows the add-kid response's message in a snack bar, whatever its status or data.
 */
package com.tortetra.biz.user.ui.userinfo.vm

import com.tortetra.network.model.NetWorkResponse
import com.tortetra.ui.widget.showSnackBar
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.showAddKidMessage(response: NetWorkResponse<AddKidResData>) {
    showSnackBar(response.msg)
}
