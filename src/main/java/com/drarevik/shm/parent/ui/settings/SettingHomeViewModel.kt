/*
 * Holds the Compose state for the settings home screen: notification status, cache size in
 * megabytes and loading flags. The cache size is measured once when the model is created.
 * clearCache empties the cache and sets the shown size to zero without measuring again. goToLogin
 * resets user info, returns navigation to the home root and then opens the login page.
 */
package com.drarevik.shm.parent.ui.settings

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tortetra.common.extension.getAppContext
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.CacheManager
import com.tortetra.common.util.areAppNotificationsEnabled
import com.tortetra.common.util.roundToTwoDecimals
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.widget.showSnackBar
import kotlinx.coroutines.launch

class SettingHomeViewModel : ViewModel() {
    /**
     * Read only when the model is built, so refreshNotificationState has to be called to pick up
     * later changes.
     */
    val notificationEnabled = mutableStateOf(areAppNotificationsEnabled())
    val isLoadingCache = mutableStateOf(false)
    val cacheSizeMb = mutableFloatStateOf(0f)
    val isProcessing = mutableStateOf(false)
    init {
        viewModelScope.launch {
            isLoadingCache.value = true
            val cacheSize = CacheManager.getTotalCacheSize(getAppContext())
            // The byte count is divided by 1024 twice and then rounded, so 3670016 becomes 3.5.
            cacheSizeMb.floatValue =roundToTwoDecimals(cacheSize.toFloat() / 1024f / 1024f)
            isLoadingCache.value = false
        }
    }

    fun clearCache() {
        viewModelScope.launch {
            CacheManager.clearAllCache(getAppContext())
            cacheSizeMb.floatValue = 0f
            showSnackBar(text = "缓存已清除")
        }
    }

    fun goToLogin() {
        // User info is reset before any navigation happens, so the login page does not see the
        // previous user.
        Interfaces.userProvider.initUserInfo()
        // 核心：先根目录，然后push新的路由
        ZNavigator.popToHome()
        ZNavigator.navigateWithArguments(
            url = "login_page",
            argument = mapOf("isBind" to false, "isFromUserInfoCheckPage" to false)
        )
    }

    fun refreshNotificationState(){
        notificationEnabled.value = areAppNotificationsEnabled()
    }
}
