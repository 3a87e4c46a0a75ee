/*
 * Holds the Compose state for the parent passcode screen and starts the server check. Its callback
 * writes the outcome back into these same state objects.
 */
package com.tortetra.base.views.pwcheck

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.tortetra.network.util.RetrofitUtil

/**
 * hasPwdChecked comes from the caller, so the caller observes the result the callback writes into
 * it.
 */
class ParentPWDInputViewModel(
    val resources: Resources,
    val hasPwdChecked: MutableState<Boolean>
) : ViewModel() {
    val errorVisible = mutableStateOf(false)
    val attemptCount = mutableIntStateOf(0)
    val hintVisible = mutableStateOf(false)
    val pwdText = mutableStateOf("")
    val lockedOut = mutableStateOf(false)

    val pwdVerified = mutableStateOf(false)

    fun checkPwd(pwd: String) {
        val map = mapOf<String, String>("passCode" to pwd)
        val tag = "api/app/v1/settings/passcode/check"
        val call = RetrofitUtil.requestServiceAPI.postMap(tag, map)
        // Stored under the tag before enqueue, because the callback removes the entry by that same
        // tag. resetUser true lets codes 1001, 103 and 105 log out, and parseRaw false skips the
        // raw data text.
        RetrofitUtil.callMap.put(tag, call)
        call.enqueue(
            CheckPwdCallback(
                tag,
                true,
                false,
                this
            )
        )
    }
}
