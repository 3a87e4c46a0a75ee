/*
 * Holds home-screen state for the main page as Compose mutable states and plain fields: a
 * countdown that can clear the parent-unlock flag, and the app update check. Building the model
 * runs checkVersion. That call either marks the version as checked at once from a saved
 * preference, or posts a request whose UpdateCheckCallback later fills the update fields and sets
 * versionChecked. The getters below the fields return those same state objects or field values
 * under other names.
 */
package com.tortetra.muhome.ui.home.vm

import android.content.res.Resources
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tortetra.common.extension.getAppContext
import com.tortetra.common.extension.getAppVersionCode
import com.tortetra.common.extension.getAppVersionName
import com.tortetra.common.util.Logger
import com.tortetra.common.util.PkgUtil
import com.tortetra.common.util.SharedPrefUtils
import com.tortetra.network.util.RetrofitUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainPageViewModel (val resources: Resources) : ViewModel() {

    var currentPageIndex = 0

    var countDownJob: Job? = null
    val countingDown = mutableStateOf(false)

    /**
     * Five minutes: 5 × 60 × 1000 = 300000 ms.
     */
    val countDownMillis = 300000L
    val pageVisible = mutableStateOf(false)

    // 版本更新检查
    val updatePopupVisible = mutableStateOf(false)
    val versionChecked = mutableStateOf(false)
    /**
     * Set by UpdateCheckCallback only when the server reports an update meant for the home popup;
     * read through updateUrl, updateForced and updateVersion.
     */
    var downloadUrl: String? = null
    var updateRequired = false
    var updateMessage: String? = null
    var popupShown = false

    /** The parent tab stays unlocked while this is true: until five minutes after it was left. */
    fun parentHomeState() = countingDown
    fun onLeavePlanTab() = startCountDown()
    fun onEnterPlanTab() = cancelCountDown()
    val isHomeReady get() = versionChecked
    val isUpdateDialogShown get() = updatePopupVisible
    val updateForced get() = updateRequired
    val updateVersion get() = updateMessage
    val updateUrl get() = downloadUrl
    /** A denied notification permission asks for the prompt dialog. */
    val notificationPrompt = mutableStateOf(false)
    /** The plan guide is offered at most once per model. */
    var planGuideChecked = false

    init {
        checkVersion()
    }

    /**
     * Acts only while countingDown is already true. Each call cancels any earlier job, so the
     * five-minute wait is measured from the latest call.
     */
    fun startCountDown() {
        if (countingDown.value) {
            countDownJob?.cancel()
            countDownJob = viewModelScope.launch {
                delay(countDownMillis)
                Logger.error("MainPageViewModel", "------------startCountDown-------currentPageIndex::::$currentPageIndex")
                // If page index 3 is current when the timer fires, the flag stays true.
                if (currentPageIndex != 3) {
                    countingDown.value = false
                }
            }
        }
    }

    fun cancelCountDown() {
        countDownJob?.cancel()
    }

    fun checkVersion() {
        // The flag defaults to true, so a fresh install queries the server. UpdateCheckCallback
        // writes false after a successful response that carries data.
        val hasCheckedUpdate = SharedPrefUtils.getBoolean("check_update", true)
        if (!hasCheckedUpdate) {
            versionChecked.value = true
            return
        }
        val url = "api/app/v1/update/check"
        val body = mutableMapOf<String, Any>().apply {
            put("currentVersionCode", getAppContext().getAppVersionCode())
            put("currentVersionName", getAppContext().getAppVersionName())
            put("channel", PkgUtil.getUmengChannel())
        }
        val call = RetrofitUtil.retrofit()
            .postBody(url, body)
        // Stored under the URL so the callback can remove it whether the request succeeds or
        // fails.
        RetrofitUtil.pendingCalls()[url] = call
        call.enqueue(UpdateCheckCallback(url = url, hideLoading = true, extractData = false, viewModel = this))
    }

}
