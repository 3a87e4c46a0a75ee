package com.tortetra.common.projectbase

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import com.tortetra.common.projectbase.model.ChildInfo
import com.tortetra.common.projectbase.model.GuideType
import com.tortetra.common.projectbase.model.KidVipInfo
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.projectbase.model.PayStatus
import com.tortetra.common.projectbase.model.UserInfo
import com.tortetra.common.projectbase.model.VIPStatus
import kotlinx.coroutines.flow.StateFlow

/**
 * 用户接口
 *
 * An abstract class rather than an interface so that the other names its callers use for the
 * same member can forward to it as final members (a final member may carry a JVM name).
 */
abstract class IUserProvider : BaseIFProvider {

    // ==================== 登录状态管理 ====================

    /**
     * 获取登录状态: true while the start-up asks for a new login.
     */
    abstract fun getLoginState(): StateFlow<Boolean>

    /** Lowers the start-up login flag again. */
    abstract fun clearLoginRequired()

    // ==================== 用户信息管理 ====================

    /**
     * 获取用户信息
     * @param isUpdate 是否刷新
     * @return UserInfo
     */
    abstract fun getUserInfo(isUpdate: Boolean = false): UserInfo?

    /**
     * 获取头像状态: the id of the current kid.
     */
    abstract fun getAvatarState(): MutableState<String>

    /**
     * Replaces the user info wholesale; getUserInfo(isUpdate = true) asks for a refresh instead.
     */
    abstract fun setUserInfo(userInfo: UserInfo)

    // ========================= kid 管理 =======================
    abstract fun setDefaultChild(childDefault: ChildInfo)

    /** Whether the kid has an active VIP. */
    abstract fun isVip(kidId: String): Boolean

    /** Removes the kid on the server; true on success. */
    abstract suspend fun deleteChild(kid: ChildInfo): Boolean

    /**
     * 缓存 Kid 列表
     * @param kids Kid 列表
     */
    abstract fun setKidList(kids: List<ChildInfo>)

    /** Empties the kid list and opens the kid info page. */
    abstract fun clearChildren()

    /**
     * 获取 Kid 列表
     * @return Kid 列表
     */
    abstract fun getKidList(): List<ChildInfo>?

    /** Shows the pending medals one after the other. */
    abstract fun showBadgeDialog()

    /** The current kid. */
    abstract fun getCurrentChild(): ChildInfo?

    /**
     * 检查用户是否有绑定手机
     *
     * @param onToBind 跳转到绑定页的回调
     * @param nextStep 已绑定时继续执行的回调
     */
    abstract fun checkBind(onToBind: (() -> Unit)? = null, nextStep: () -> Unit)

    abstract fun uploadAvatar(avatarData: String)
    /**
     * Returns a non-null KidVipInfo, unlike getUserInfo() and getKidList().
     */
    abstract fun getVipInfo(kidId: String = ""): KidVipInfo
    abstract fun getMedals(): MutableList<MedalBean>
    /** Refreshes the kid list; true when it was updated. */
    abstract suspend fun checkLogin(): Boolean
    abstract fun login(isBind: Boolean = false)
    /** Ends the session and opens the login page. */
    abstract fun reLogin()
    /** Ends the session and raises the start-up login flag. */
    abstract fun reLoginForStartup()
    abstract fun onCleared()
    /** Whether a user is signed in with a bound phone. */
    abstract fun isLogin(): Boolean
    /**
     * Read-only State; pay status below is MutableState and can be written through it or through
     * setPayResult().
     */
    abstract fun getVipStatus(): State<VIPStatus>

    abstract fun getPayStatusState(): MutableState<PayStatus>
    abstract fun setPayResult(result: PayStatus)

    /**
     * Flags are looked up per GuideType; true while the guide is still to be shown.
     */
    abstract fun isGuideShown(guideType: GuideType): Boolean
    abstract fun markGuideShown(guideType: GuideType)
    /**
     * forceUpdate defaults to false.
     */
    abstract fun fetchGuideStatus(forceUpdate: Boolean = false)

    /**
     * 刷新用户信息
     * @param isStartup 是否为启动时刷新
     * @return 是否刷新成功
     */
    abstract suspend fun refreshUserInfo(isStartup: Boolean = false): Boolean

    /**
     * 更新孩子信息
     * @param params 请求参数
     * @return 是否更新成功
     */
    abstract suspend fun editChildInfo(params: Map<String, Any>): Boolean

    // ============ the other names callers use for the members above ============

    fun loginStateFlow() = getLoginState()
    fun loginRequiredFlow() = getLoginState()
    fun isKidBound(kidId: String) = isVip(kidId)
    fun isKidValid(kidId: String) = isVip(kidId)
    suspend fun bindKid(kid: ChildInfo) = deleteChild(kid)
    suspend fun refreshKids() = checkLogin()
    fun getCurrentKid() = getCurrentChild()
    fun currentKid() = getCurrentChild()
    fun currentChild() = getCurrentChild()
    val currentChild: ChildInfo? @JvmName("currentChildAlias") get() = getCurrentChild()
    fun getChildList() = getKidList()
    fun childList() = getKidList()
    val kidList: List<ChildInfo>? @JvmName("kidListAlias") get() = getKidList()
    fun checkBindInfo(onToBind: (() -> Unit)? = null, nextStep: () -> Unit) = checkBind(onToBind, nextStep)
    fun doAfterLogin(nextStep: () -> Unit) = checkBind(null, nextStep)
    fun runWithUser(nextStep: () -> Unit) = checkBind(null, nextStep)
    fun isVipActive() = isLogin()
    fun userInfo() = getVipInfo()
    fun setPayStatus(result: PayStatus) = setPayResult(result)
    fun notifyPayStatus(result: PayStatus) = setPayResult(result)
    var payStatus: PayStatus
        @JvmName("payStatusAlias") get() = getPayStatusState().value
        @JvmName("payStatusAliasSet") set(value) = setPayResult(value)
    fun shouldShowGuide(guideType: GuideType) = isGuideShown(guideType)
    fun setAutoRefresh(forceUpdate: Boolean) = fetchGuideStatus(forceUpdate)
    suspend fun updateUserInfo(params: Map<String, Any>) = editChildInfo(params)
    suspend fun hasKidsChanged() = checkLogin()
    fun clearUserData() = onCleared()
    fun initUserInfo() = init()

    /** The kid id state, under its other names. */
    val avatarState: MutableState<String> @JvmName("avatarStateAlias") get() = getAvatarState()
    val avatarIdFlow: MutableState<String> @JvmName("avatarIdFlowAlias") get() = getAvatarState()
    val currentKid: MutableState<String> @JvmName("currentKidAlias") get() = getAvatarState()
    val currentKidId: MutableState<String> @JvmName("currentKidIdAlias") get() = getAvatarState()
    fun currentKidId() = getAvatarState()
    fun getCurrentKidId() = getAvatarState()
    fun currentKidIdFlow() = getAvatarState()
    fun currentKidIdState() = getAvatarState()
    val kidId: MutableState<String> @JvmName("kidIdAlias") get() = getAvatarState()
    fun getKidId() = getAvatarState()
    val kidIdState: MutableState<String> @JvmName("kidIdStateAlias") get() = getAvatarState()
    fun kidIdState() = getAvatarState()
    fun getKidIdState() = getAvatarState()
    fun getSelected() = getAvatarState()
    fun getSelectedKidId() = getAvatarState()
    val userIdState: MutableState<String> @JvmName("userIdStateAlias") get() = getAvatarState()
    fun userIdState() = getAvatarState()
    val userId: MutableState<String> @JvmName("userIdAlias") get() = getAvatarState()
    fun getUserId() = getAvatarState()
    /** The current kid's grade, 0 without a kid. */
    fun gradeState(): State<Int> = derivedStateOf { getCurrentChild()?.grade ?: 0 }

    /** The pending medal list, under its other names. */
    val medals: MutableList<MedalBean> @JvmName("medalsAlias") get() = getMedals()
    fun medals() = getMedals()
    val medalList: MutableList<MedalBean> @JvmName("medalListAlias") get() = getMedals()
    fun medalList() = getMedals()
    fun getMedalList() = getMedals()
    val medalBeans: MutableList<MedalBean> @JvmName("medalBeansAlias") get() = getMedals()
    val badgeList: MutableList<MedalBean> @JvmName("badgeListAlias") get() = getMedals()
    val awardedMedals: MutableList<MedalBean> @JvmName("awardedMedalsAlias") get() = getMedals()
    val pendingMedals: MutableList<MedalBean> @JvmName("pendingMedalsAlias") get() = getMedals()
    fun pendingMedals() = getMedals()
    fun newMedals() = getMedals()
    fun getNewMedals() = getMedals()
    fun getEarnedMedals() = getMedals()
    fun releaseMedalBeans() = getMedals()

    /** Shows the medals just stored, under its other names. */
    fun clearKids() = showBadgeDialog()
    fun onMedalsUpdated() = showBadgeDialog()
    fun notifyMedalsChanged() = showBadgeDialog()
    fun notifyMedalsUpdated() = showBadgeDialog()
    fun notifyMedalChanged() = showBadgeDialog()
    fun notifyMedalListChanged() = showBadgeDialog()
    fun notifyMedalBeansReleased() = showBadgeDialog()
    fun onMedalListUpdated() = showBadgeDialog()
    fun onMedalsReceived() = showBadgeDialog()
    fun refreshMedals() = showBadgeDialog()
    fun refreshBadges() = showBadgeDialog()
    fun saveMedals() = showBadgeDialog()
    fun updateMedals() = showBadgeDialog()
    fun showMedals() = showBadgeDialog()
    fun showPendingMedals() = showBadgeDialog()
    fun showAwardedMedals() = showBadgeDialog()
    fun showMedalDialog() = showBadgeDialog()
    fun showNewMedals() = showBadgeDialog()
    /** Leaving the medal page shows the medals still waiting. */
    fun onMedalPageExit() = showBadgeDialog()

    /** Server code 1001, 103 or 105 (login no longer valid), under its other names. */
    fun resetState() = reLogin()
    fun logout() = reLogin()
    fun resetStateInMain() = reLogin()
    fun resetUser() = reLogin()
    fun signOut() = reLogin()
    fun toLogin() = reLogin()
    fun goToLogin() = reLogin()
    fun clearLogin() = reLogin()
    fun clearLoginInfo() = reLogin()
    fun clearLoginState() = reLogin()
    fun clearSession() = reLogin()
    fun clearUser() = reLogin()
    fun clearUserInfo() = reLogin()
    fun clearUserSession() = reLogin()
    fun handleAuthExpired() = reLogin()
    fun handleAuthFailure() = reLogin()
    fun handleLoginExpired() = reLogin()
    fun handleLoginInvalid() = reLogin()
    fun onAuthError() = reLogin()
    fun onAuthExpired() = reLogin()
    fun onLoginExpired() = reLogin()
    fun onLoginInvalid() = reLogin()
    fun onTokenExpired() = reLogin()
    fun onTokenInvalid() = reLogin()
    fun hideLoading() = reLogin()
    fun dismissLoading() = reLogin()

    /** Server code 2007 (the account must sign in again), under its other names. */
    fun clearGuideStatus() = reLoginForStartup()
    fun onSessionExpired() = reLoginForStartup()
    fun handleCode2007() = reLoginForStartup()
    fun onCode2007() = reLoginForStartup()
    fun handleServerCode2007() = reLoginForStartup()
    fun onServerCode2007() = reLoginForStartup()
    fun onStatus2007() = reLoginForStartup()
    fun handleEmptyTag() = reLoginForStartup()
    fun handleForceUpdate() = reLoginForStartup()
    fun handleLiveProblem() = reLoginForStartup()
    fun handleNoAuth() = reLoginForStartup()
    fun handleNoAuthority() = reLoginForStartup()
    fun handlePublicSetting() = reLoginForStartup()
    fun handleUnreadNote() = reLoginForStartup()
    fun lockAccount() = reLoginForStartup()
    fun applyToken() = reLoginForStartup()
    fun refreshToken() = reLoginForStartup()
    fun forceLogout() = reLoginForStartup()
    fun onForceLogout() = reLoginForStartup()
    fun onForceOffline() = reLoginForStartup()
    fun onKickedOut() = reLoginForStartup()
    fun onAccountKicked() = reLoginForStartup()
    fun onLoginConflict() = reLoginForStartup()
    fun onLoginRequired() = reLoginForStartup()
    fun showLoginRequired() = reLoginForStartup()
    fun onSessionInvalid() = reLoginForStartup()
    fun onSignInExpired() = reLoginForStartup()
    fun onAccountDenied() = reLoginForStartup()
    fun onAccountDisabled() = reLoginForStartup()
    fun onAccountError() = reLoginForStartup()
    fun onAccountInvalid() = reLoginForStartup()
    fun onAccountRestricted() = reLoginForStartup()
    fun onAccountStatusError() = reLoginForStartup()
    fun onCardExpired() = reLoginForStartup()
    fun onChildInvalid() = reLoginForStartup()
    fun onCodeExpired() = reLoginForStartup()
    fun onDeviceBound() = reLoginForStartup()
    fun onResultExpired() = reLoginForStartup()
    fun onRiskBlocked() = reLoginForStartup()
    fun onRoleChanged() = reLoginForStartup()
    fun onServerRejected() = reLoginForStartup()
    fun onTeenagerMode() = reLoginForStartup()
    fun onTerminalOutOfService() = reLoginForStartup()
}
