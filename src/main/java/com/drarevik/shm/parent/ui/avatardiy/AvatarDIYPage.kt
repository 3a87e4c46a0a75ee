/*
 * Shows a page for editing a child's avatar inside a web view that loads a local HTML page, with a
 * title bar whose trailing action asks that page's script to save. Saving is tracked through a
 * shared avatar edit status. saveAvatar starts the script, and the composable reacts to each
 * status change. While editing, it shows a loading dialog. On success, it shows a message, hides
 * the dialog and leaves the page. On failure, it only hides the dialog.
 */
package com.drarevik.shm.parent.ui.avatardiy

import Res.R
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tortetra.base.EditAvatarStatus
import com.tortetra.base.getAvatarEditStatus
import com.tortetra.base.setEditingText
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.LoadingDialog
import com.tortetra.base.views.webview.FinalWebView
import com.tortetra.base.views.webview.WebViewViewModel
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.network.constant.NetWorkConstant
import com.tortetra.ui.theme.actionTextColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.pageBackgroundColor
import com.tortetra.ui.theme.titleTextColor
import com.tortetra.ui.widget.safeSystemBarsPadding
import com.tortetra.ui.widget.showSnackBar

@Composable
fun AvatarDIYPage(kidId: String) {
    val loadingStatus = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Null when the child list is null or has no matching kidId; sex is then null and the URL
    // carries the text "null" for it.
    val kidInfo = Interfaces.getUserProvider().getChildList()?.firstOrNull { it.kidId == kidId }
    val sex = kidInfo?.sex
    val baseUrl = NetWorkConstant.getBaseUrl()
    val url = "http://localhost/assets/html/report/html/avatar.html?kidId=$kidId&sex=$sex&apiBase=$baseUrl"
    // 获取共享的WebView ViewModel
    val webViewViewModel: WebViewViewModel = viewModel(checkNotNull(LocalViewModelStoreOwner.current) {
        "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
    })
    // Runs on every recomposition, before FinalWebView receives the same view model.
    webViewViewModel.initialize(context, enableJsBridge = true)
    // Keyed on the status value, so the block reruns each time the status changes. A status other
    // than the three handled below leaves the dialog as it is.
    LaunchedEffect(getAvatarEditStatus().value) {
        if (getAvatarEditStatus().value == EditAvatarStatus.EDITING) {
            loadingStatus.value = true
        } else if (getAvatarEditStatus().value == EditAvatarStatus.SUCCESS) {
            showSnackBar(getString2(R.string.Tg))
            loadingStatus.value = false
            // The message is shown before popping, and the dialog is cleared first so it is not
            // left showing.
            navigateBack()
        }else if (getAvatarEditStatus().value == EditAvatarStatus.FAIL) {
            loadingStatus.value = false
        }
    }
    Column(
        modifier = Modifier
            .background(color = pageBackgroundColor)
            .fillMaxWidth()
            .safeSystemBarsPadding()
    ) {
        CommonTitleBar(
            getString2(R.string.Mb),
            onBackClick = {
                navigateBack()
            },
            trailingText = getString2(R.string.tb),
            trailingIcon = R.mipmap.l,
            onTrailingAction = {
                saveAvatar(kidId, webViewViewModel)
            },
            backgroundColor = Color.White,
            titleStyle = customTextStyle(
                color = titleTextColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 25.sp
            ),
            trailingStyle = customTextStyle(
                color = actionTextColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 20.sp
            )
        )
        FinalWebView(
            url = url,
            viewModel =  webViewViewModel,
            modifier = Modifier
                .padding(top = 20.dp)
                .fillMaxWidth()
        )
        // Visibility follows loadingStatus; the click handler passed here does nothing.
        LoadingDialog(loadingStatus, onUserClick = {
            onLoadingResult(it)
        })
    }
}
private fun onLoadingResult(isClick: Boolean) {
}
private fun saveAvatar(kidId: String,webView: WebViewViewModel) {
    // A tap while a save is still in progress is ignored, so only one save script is started at a
    // time.
    if (getAvatarEditStatus().value == EditAvatarStatus.EDITING) {
        return
    }
    setEditingText(kidId)
    // The callback only gets the script's return value as a string, which is logged; what the user
    // sees comes from the edit status instead.
    webView.webView.evaluateJavascript("javascript:saveAvatarData(\"avatarData\");") {
        onSaveResult(it)
    }
}

private fun onSaveResult(result:String){
    Logger.error("AvatarDIYPage","onActionClick: $result")
}
/**
 * Shared by the back button and the success branch of the status effect.
 */
private fun navigateBack() {
    ZNavigator.popBackStack()
}
