/*
 * Acts as a Throwable handler that cancels the request under the view model's optionsTag, whatever
 * the error.
 */
package com.tortetra.biz.user.ui.userinfo.vm

import com.tortetra.network.util.RetrofitUtil

private class OptionsLoadErrorHandler(
    private val viewModel: UserInfoCheckViewModel
) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        RetrofitUtil.cancelRequest(viewModel.optionsTag)
    }
}
