/*
 * Holds the Compose state for entering an invite code and drives its verification. verifyVipCode
 * launches in viewModelScope and raises isLoading. It then awaits checkVipCode, which posts the
 * code and suspends until VipCodeCallback resumes. A successful reply triggers a login check and
 * shows the purchase-style dialog. Otherwise the server message is shown in the error dialog.
 */
package com.drarevik.shm.parent.ui.settings.vipcode

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tortetra.network.R
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.getString
import com.tortetra.navigation.compose.globaldialog.GlobalDialogContent
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.util.RetrofitUtil
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class VipCodeViewModel : ViewModel() {
    val codeState = mutableStateOf(TextFieldValue(""))
    val isSubmitting = mutableStateOf(false)
    val isLoading = mutableStateOf(false)

    // Posts the entered invite code and suspends until the request callback resumes.
    suspend fun checkVipCode(): NetWorkResponse<Any> {
        return suspendCancellableCoroutine { it ->
            val path = "api/app/v1/invite/code/use"
            val params = mapOf("inviteCode" to codeState.value.text)
            val apiCall = RetrofitUtil.api.post(path, params)
            // The call is registered under its path before it is enqueued, and the callback
            // removes it when the call completes.
            RetrofitUtil.pendingCalls[path] = apiCall
            // resetOnFailure is true, so codes 1001, 103 and 105 reset the user state. parseData
            // is false, so no raw data string is built.
            apiCall.enqueue(VipCodeCallback(path, true, false, it))
        }
    }

    fun showErrorDialog(errorMsg: String) {
        GlobalDialogController.show(
            GlobalDialogContent.CommonVerifyDialogContent(
                title = getString(R.string.zd),
                desc = errorMsg.ifBlank { getString(R.string.yd) },
                hasTitle = false,
                showNavButton = false,
                confirmFgColor = Color(0xFFA7A3F1),
                confirmBgColor = Color(0xFF9087F2),
                confirmBtnTxt = getString(R.string.Z1),
                onConfirm = { },
                onCancel = { }
            ),
        )
    }

    fun verifyVipCode() {
        viewModelScope.launch {
            // isLoading stays true while the request is suspended and is cleared on both branches
            // before a dialog opens.
            isLoading.value = true
            val resp = checkVipCode()
            if (resp.isSuccess()) {
                val userProvider = Interfaces.getUserProvider()
                // The login check runs before the success dialog is shown.
                userProvider.checkLogin()
                isLoading.value = false
                GlobalDialogController.show(
                    GlobalDialogContent.ProBuyDialogContent(
                        title = getString(R.string.Gd),
                        desc = "",
                        titleHighlightText = getString(R.string.Hd),
                        iconId = R.mipmap.V,
                        iconWidth = 154,
                        iconHeight = 202,
                        topSpace = 76,
                        btnText = getString(R.string.Z1),
                        isAnimatePic = true,
                        onConfirm = {},
                        onCancel = {},
                    ),
                )
            } else {
                isLoading.value = false
                showErrorDialog(resp.msg)
            }

        }

    }
}
