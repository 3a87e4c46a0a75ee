/*
 * Ignores the throwable it is given and cancels the request tagged userInfoCheckNickname.
 */
package com.tortetra.biz.user.ui.userinfo.vm

import com.tortetra.network.util.RetrofitUtil

private fun reportNicknameError(e: Throwable) {
    RetrofitUtil.cancelRequest("userInfoCheckNickname")
}
