package com.tortetra.biz.user.ui.userinfo.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.tortetra.base.views.common.ProvinceCitySelectors
import com.tortetra.biz.user.ui.userinfo.vm.UserInfoCheckViewModel

/**
 * The province and city pickers of the kid's name page; a failed area load can be retried.
 */
@Composable
fun UserInfoCheckViewArea(viewModel: UserInfoCheckViewModel, modifier: Modifier = Modifier) {
    ProvinceCitySelectors(
        state = viewModel.areaSelection,
        onRetry = { viewModel.retryOptions() },
        modifier = modifier
    )
}
