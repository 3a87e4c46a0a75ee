/*
 * Keeps the signed-in user and their children in memory, mirrors them as JSON in shared
 * preferences under the "userInfo" key, and serves them through IUserProvider. Saves go through
 * storeUser and reloads through loadCachedUser. Both rebuild the in-memory UserInfo, make sure a
 * child is selected and then call updateSelectedKid, which pushes the selected kid id and VIP data
 * into Compose state. EventBus messages LOGIN, USER_CHANGED and LOGOUT announce changes. Kid and
 * user requests suspend under a mutex until their Retrofit callback resumes them, with a
 * UserSession (version counter, user id, token) captured beforehand; guide, avatar and
 * guide-status requests are fire and forget.
 */
package com.tortetra.biz.user

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.drarevik.share.util.UMengUtils
import com.tortetra.base.getEditingText
import com.tortetra.biz.user.model.UserBean
import com.tortetra.biz.user.model.UserVipState
import com.tortetra.biz.user.model.toChildBean
import com.tortetra.biz.user.model.toChildInfo
import com.tortetra.biz.user.vip.pay.PendingPaymentRecovery
import com.tortetra.common.projectbase.IUserProvider
import com.tortetra.common.projectbase.model.ChildInfo
import com.tortetra.common.projectbase.model.GuideType
import com.tortetra.common.projectbase.model.KidVipInfo
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.projectbase.model.PayStatus
import com.tortetra.common.projectbase.model.UserInfo
import com.tortetra.common.projectbase.model.VIPStatus
import com.tortetra.common.util.Logger
import com.tortetra.common.util.SharedPrefUtils
import com.tortetra.eventbus.EventMessages
import com.tortetra.navigation.ZNavigator
import com.tortetra.navigation.compose.globaldialog.GlobalDialogContent
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController
import com.tortetra.network.util.RetrofitUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.greenrobot.eventbus.EventBus
import java.util.ArrayList
import java.util.UUID

/**
 * The three constructor parameters let the caller hand in the Compose state objects and medal
 * list. This instance then reads and writes those same objects, and the getters below return them
 * directly.
 */
class UserInfoImpl(
    currentKidId: MutableState<String> = mutableStateOf(""),
    badges: MutableList<MedalBean> = ArrayList(),
    payStatus: MutableState<PayStatus> = mutableStateOf(PayStatus.IDLE),
) : IUserProvider() {

    /**
     * Null when logged out or when preferences hold no parsable user. loadCachedUser, storeUser
     * and init() replace it. setKidList, clearChildren and setDefaultChild assign its children
     * before saving it back.
     */
    private var userInfo: UserInfo? = null

    companion object {
        // 本地记录的各引导弹窗是否已展示
        private const val KEY_GUIDE_DAILY_SHOWN = "nav_guide_daily_shown"
        private const val KEY_GUIDE_ERROR_SHOWN = "nav_guide_error_shown"
        private const val KEY_GUIDE_PLAN_SHOWN = "nav_guide_plan_shown"
        private const val KEY_GUIDE_PARENT_SHOWN = "nav_guide_parent_shown"

        // Accessors the request callbacks use to reach this instance's private state.
        internal fun getUserInfoOf(owner: UserInfoImpl): UserInfo? = owner.userInfo
        internal fun sessionOf(owner: UserInfoImpl): UserSession = owner.getSession()
        internal fun setGuideFetching(owner: UserInfoImpl, fetching: Boolean) {
            owner.checkGuide = fetching
        }
    }

    /**
     * 获取本地保存的用户信息
     */
    override fun  getUserInfo(isUpdate: Boolean): UserInfo?{
        Logger.error("UserInfoImpl","------------getUserInfo---:::" + userInfo?.userId +"---isUpdate:::: "+isUpdate )
        // With isUpdate true the user is reread from preferences, which also bumps userVersion and
        // posts USER_CHANGED. Otherwise the memory copy is returned unchanged.
        return if (isUpdate)  loadCachedUser(true) else  userInfo
    }
    /**
     * Incremented on every loadCachedUser call, on init() and whenever storeUser sees a different
     * user id or token, so two sessions taken across any of these differ in version.
     */
    private var userVersion: Long = 0
    /**
     * Snapshot handed to the suspending request callbacks together with this instance, taken just
     * before each request is enqueued.
     */
    data class UserSession(
        val version: Long,
        val userId: String?,
        val token: String?,
    )
    private fun getSession(): UserSession {
        return UserSession(
            version = userVersion,
            userId = userInfo?.userId,
            token = userInfo?.authToken
        )
    }

    private val selectedKidId = currentKidId

    private val _medals = badges

    private val _payStatus = payStatus

    private val _loginState = MutableStateFlow(false)

    /**
     * 获取登录状态
     */
    private val loginState: StateFlow<Boolean> = _loginState.asStateFlow()

    override fun getLoginState(): StateFlow<Boolean> = loginState

    /**
     * Built from the same selectedKidId state, and refreshed with the children list inside
     * updateSelectedKid.
     */
    private val _vipState = UserVipState(selectedKidId)
    private val vipStatus: State<VIPStatus> = _vipState.vipStatus

    /**
     * True while a guide-status request is outstanding. fetchGuideStatus sets it, and the
     * companion's setGuideFetching lets a callback write it.
     */
    internal var checkGuide = false

    /**
     * Main dispatcher with a SupervisorJob, so a failure in one launched block does not cancel the
     * others; used for logout and for chaining badge dialogs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Held for the whole network round trip in the four suspend requests below, so a second
     * request waits until the first callback resumes or the caller is cancelled.
     */
    private val mutex = Mutex()

    init {
        // Restores the saved user at construction without posting USER_CHANGED.
        loadCachedUser(false)
    }

    /**
     * 保存用户信息到本地
     */
    override fun setUserInfo(userInfo: UserInfo) = storeUser(
        UserBean(
            userId = userInfo.userId,
            authToken = userInfo.authToken,
            mobileText = userInfo.mobileText,
            deviceId = userInfo.deviceId,
            kidsList = userInfo.children?.map { it.toChildBean() }?.toCollection(ArrayList()),
            needBind = userInfo.needBind,
            hasSetPasscode = userInfo.hasSetPasscode,
            hasOtherKids = userInfo.hasOtherKids,
        ), true
    )

    override fun markGuideShown(guideType: GuideType) {
        // Maps each guide to the pageType number the popup endpoint expects, e.g. Plan sends
        // {"pageType": 2}.
        val pageType = when (guideType) {
            GuideType.Daily -> 1
            GuideType.Plan -> 2
            GuideType.ErrorBook -> 3
            GuideType.ParentCenter -> 4
        }
        val body = mapOf("pageType" to pageType)
        val subAddr = "api/app/v1/vip/free-campaign/page-popup"
        val call = RetrofitUtil.getService().post(subAddr, body)
        // The call map is keyed by the endpoint path, so a second report before the first finishes
        // replaces the stored entry.
        RetrofitUtil.getCallMap().put(subAddr, call)
        call.enqueue(ReportGuideShowCallback(subAddr, true,false,guideType))
    }

    /**
     * Returns true when the local flag for that guide is absent or false, and false once it has
     * been set.
     */
    override fun isGuideShown(guideType: GuideType): Boolean {
        return when (guideType) {
            GuideType.Daily -> !SharedPrefUtils.instance.getBoolean(KEY_GUIDE_DAILY_SHOWN, false)
            GuideType.ErrorBook -> !SharedPrefUtils.instance.getBoolean(KEY_GUIDE_ERROR_SHOWN, false)
            GuideType.Plan -> !SharedPrefUtils.instance.getBoolean(KEY_GUIDE_PLAN_SHOWN, false)
            GuideType.ParentCenter -> !SharedPrefUtils.instance.getBoolean(KEY_GUIDE_PARENT_SHOWN, false)
        }
    }

    override fun isVip(kidId: String): Boolean {
        return getVipInfo(kidId).isVip
    }

    private fun loadCachedUser(isNotify:Boolean = true): UserInfo? {
        // Bumped even when the same user is reread, so any session captured earlier no longer
        // matches.
        userVersion++
        val userStr: String? = SharedPrefUtils.instance.getString("userInfo",null)
        Logger.error("UserInfoImpl","------------getUserInfo------userStr:::: ${userStr != null}")
        if (userStr==null){
            userInfo = null
            updateSelectedKid()
            return userInfo

        }
        val userBean: UserBean? =
            Gson().fromJson(userStr, object :
                TypeToken<UserBean?>() {}.type)
        if (userBean==null){
            userInfo = null
            updateSelectedKid()
            return null
        }
        userBean.kidsList?.let { list ->
            if (list.none { it.isSelected }) {
                list.firstOrNull()?.isSelected = true
                SharedPrefUtils.instance.commitString("userInfo",  Gson().toJson(userBean))
            }
        }

        userInfo = UserInfo(userId = userBean.userId, authToken = userBean.authToken,
            deviceId = userBean.deviceId,
            mobileText = userBean.mobileText,
            needBind = userBean.needBind, hasSetPasscode = userBean.hasSetPasscode,
            hasOtherKids = userBean.hasOtherKids,
            children =userBean.kidsList?.map { it.toChildInfo() }?.toCollection(ArrayList())
        )
        updateSelectedKid()
        // Posted only after updateSelectedKid, so listeners already see the new selected kid and
        // VIP state.
        if(isNotify) EventBus.getDefault().post(EventMessages.USER_CHANGED)
        return userInfo
    }

    internal fun getUserInfoOf(): UserInfo? = userInfo
    internal fun sessionOf(): UserSession = getSession()

    /** Tells the listeners that the stored user changed. */
    internal fun notifyUserInfoChanged() {
        EventBus.getDefault().post(EventMessages.USER_CHANGED)
    }

    internal fun storeUser(userObj: UserBean,isUpdate:Boolean = false) {
        // 1. 先和当前内存值进行比较，判断是不是“切换账号”
        val oldUser = userInfo
        // An account switch is a change of user id or token. When the old user is null, any
        // non-null id or token counts, so the first login also bumps the version.
        if (oldUser?.userId != userObj.userId || oldUser?.authToken != userObj.authToken) {
            userVersion++
        }
        // 2. 保存到 Sp
        userObj.kidsList?.let { list ->
            if (list.none { it.isSelected }) {
                // This mutates the caller's bean, so the saved JSON and the caller's list both end
                // up with the first child selected.
                list.firstOrNull()?.isSelected = true
            }
        }
        SharedPrefUtils.instance.commitString("userInfo",  Gson().toJson(userObj))
        // 3. 更新内存实例
        userInfo = UserInfo(userId = userObj.userId, authToken = userObj.authToken,
            deviceId = userObj.deviceId,
            mobileText = userObj.mobileText,
            needBind = userObj.needBind, hasSetPasscode = userObj.hasSetPasscode,
            hasOtherKids = userObj.hasOtherKids,
            children =userObj.kidsList?.map { it.toChildInfo() }?.toCollection(ArrayList())
        )
        updateSelectedKid()
        // A fresh save (isUpdate false) is announced as LOGIN. Updates from setUserInfo are
        // announced as USER_CHANGED.
        if(!isUpdate) EventBus.getDefault().post(EventMessages.LOGIN)
        else EventBus.getDefault().post(EventMessages.USER_CHANGED)
    }

    /**
     * 同步当前选中的孩子，未选中时默认第一个
     */
    private fun updateSelectedKid() {
        val children = userInfo?.children ?: emptyList()
        // The first selected child wins, otherwise the first child. For children A, B(selected),
        // C(selected), B is chosen. The loop below then leaves only B selected (and any other
        // child sharing B's kidId). With no children the id becomes "".
        val selected = children.firstOrNull { it.isSelected } ?: children.firstOrNull()
        val kidId = selected?.kidId ?: ""
        children.forEach { it.isSelected = it.kidId == kidId }
        // Writing both inside one mutable snapshot makes Compose readers see the new kid id and
        // its VIP data together, never one without the other.
        Snapshot.withMutableSnapshot {
            selectedKidId.value = kidId
            _vipState.updateVipInfo(children)
        }
    }

    override fun onCleared() {
    }

    override suspend fun checkLogin(): Boolean = mutex.withLock {
        getUserInfo()
        val session = getSession()
        // Suspends until RefreshUserCallback resumes the continuation with the Boolean result. The
        // UUID in the key keeps each call's map entry separate, so cancelling removes only this
        // call.
        suspendCancellableCoroutine { continuation ->
            val requestKey = "kid-list-" + UUID.randomUUID()
            val body = mapOf<String, Any>()
            val call = RetrofitUtil.getService().post("api/app/v1/kid/list", body)
            RetrofitUtil.getCallMap().put(requestKey, call)
            call.enqueue(RefreshUserCallback(requestKey, true, false, continuation, this@UserInfoImpl, session))
            // On coroutine cancellation the Retrofit call is taken out of the shared map and
            // cancelled, so it does not linger after the caller is gone.
            continuation.invokeOnCancellation {
                RetrofitUtil.getCallMap().remove(requestKey)?.cancel()
            }
        }
    }

    /**
     * 删除孩子
     */
    override suspend fun deleteChild(kid: ChildInfo): Boolean = mutex.withLock {
        // Same pattern as checkLogin: a session snapshot, then a suspended call resumed by
        // DeleteChildCallback.
        getUserInfo()
        val session = getSession()
        suspendCancellableCoroutine { continuation ->
            val requestKey = "kid-remove-" + UUID.randomUUID()
            val body = mapOf("kidId" to kid.kidId)
            val call = RetrofitUtil.getService().post("api/app/v1/kid/remove", body)
            RetrofitUtil.getCallMap().put(requestKey, call)
            call.enqueue(DeleteChildCallback(requestKey, true, false, continuation, this@UserInfoImpl, session))
            continuation.invokeOnCancellation {
                RetrofitUtil.getCallMap().remove(requestKey)?.cancel()
            }
        }
    }

    /**
     * 更新孩子信息
     */
    override suspend fun editChildInfo(params: Map<String, Any>): Boolean = mutex.withLock {
        getUserInfo()
        val session = getSession()
        suspendCancellableCoroutine { continuation ->
            val requestKey = "kid-edit-" + UUID.randomUUID()
            // The caller's params map is sent as the request body unchanged.
            val call = RetrofitUtil.getService().post("api/app/v1/kid/edit", params)
            RetrofitUtil.getCallMap().put(requestKey, call)
            call.enqueue(EditChildInfoCallback(requestKey, true, false, continuation, this@UserInfoImpl, session))
            continuation.invokeOnCancellation {
                RetrofitUtil.getCallMap().remove(requestKey)?.cancel()
            }
        }
    }

    /**
     * 刷新用户信息，启动时不重试
     */
    override suspend fun refreshUserInfo(isStartup: Boolean): Boolean = mutex.withLock {
        getUserInfo()
        val session = getSession()
        suspendCancellableCoroutine { continuation ->
            val requestKey = "user-info-" + UUID.randomUUID()
            val body = mapOf<String, Any>()
            val call = RetrofitUtil.getService().post("api/app/v1/user/info", body)
            RetrofitUtil.getCallMap().put(requestKey, call)
            // The second argument is !isStartup, where the other requests pass true. isStartup
            // itself is also passed as the last argument.
            call.enqueue(RefreshUserInfoCallback(requestKey, !isStartup, false, continuation, this@UserInfoImpl, session, isStartup))
            continuation.invokeOnCancellation {
                RetrofitUtil.getCallMap().remove(requestKey)?.cancel()
            }
        }
    }

    /**
     * Logout path. It stops payment recovery, bumps the version so sessions captured before it
     * differ, removes the alias registered under the user id, erases the saved JSON and clears the
     * selected kid and VIP state before posting LOGOUT.
     */
    override fun init() {
        PendingPaymentRecovery.cancelRecovery()

        userVersion++

        UMengUtils.instance.removeAlias(userInfo?.userId ?: "")
        SharedPrefUtils.instance.commitString("userInfo", null)
        userInfo = null
        updateSelectedKid()
        val message = EventMessages.LOGOUT
        EventBus.getDefault().post(message)
    }

    override fun login(isBind: Boolean) {
        ZNavigator.navigateWithArguments("login_page", mapOf("isBind" to isBind))
    }

    override fun clearLoginRequired() {
        _loginState.value = false
    }

    override fun reLoginForStartup() {
        // Sets the login-required flag before the logout runs. Only clearLoginRequired resets it.
        _loginState.value = true
        scope.launch {
            this@UserInfoImpl.init()
        }
    }

    override fun reLogin() {
        // Logout runs first, then the navigation stack is cleared so the login page becomes the
        // only destination.
        scope.launch {
            this@UserInfoImpl.init()
            ZNavigator.setClearStack(true)
            ZNavigator.navigate("login_page")
        }
    }

    /**
     * 根据kidId获取对应会员信息
     */
    override fun getVipInfo(kidId: String): KidVipInfo = _vipState.getVipInfo(kidId)

    /**
     * 获取当前登录的孩子列表
     */
    override fun getKidList(): List<ChildInfo>? {
        // Each child is a data-class copy, so toggling fields on the result does not touch the
        // stored list. An empty list is returned as null.
        return getUserInfo()?.children?.map {
            it.copy()
        }?.ifEmpty { null }
    }

    /**
     * 设置孩子列表信息
     */
    override fun setKidList(kids: List<ChildInfo>) {
        // Does nothing when nobody is logged in. Otherwise the new list is saved and USER_CHANGED
        // is posted.
        userInfo?.let {
            it.children = kids
            setUserInfo(it)
        }
    }

    /**
     * 清空孩子列表并进入孩子信息检查页
     */
    override fun clearChildren() {
        // Saves an empty children list, which makes updateSelectedKid set the kid id to "", then
        // restarts navigation at the child info check page.
        userInfo?.let {
            it.children = emptyList()
            setUserInfo(it)
            ZNavigator.setClearStack(true)
            ZNavigator.navigate("child_info_check_page")
        }
    }

    /**
     * 当前选中的孩子
     */
    override fun getCurrentChild(): ChildInfo? {
        // Looks the child up by the selectedKidId state rather than by the isSelected flags, so a
        // direct write to that state changes the result.
        return getUserInfo()?.children?.firstOrNull { it.kidId == selectedKidId.value }
    }

    /**
     * 上传头像
     */
    override fun uploadAvatar(avatarData: String) {
        // A body that parses to null ends the upload without a request.
        val photoBean = Gson().fromJson<AvatarData>(
            avatarData,
            object : TypeToken<AvatarData?>() {}.type
        )?:return

        val body = mapOf(
            "kidId" to getEditingText(),
            "base64Image" to photoBean.base64,
            "accessory" to photoBean.avatar?.accessory,
            "clothes" to photoBean.avatar?.clothes,
            "emoji" to photoBean.avatar?.emoji,
            "glasses" to photoBean.avatar?.glasses,
            "hair" to photoBean.avatar?.hair,
            "clothesColor" to photoBean.clothesColor
        )
        val subAddr = "api/app/v1/kid/avatar/set"
        val call = RetrofitUtil.getService().post(subAddr, body)
        // Keyed by the endpoint path, so a new upload replaces the previous entry in the call map.
        RetrofitUtil.getCallMap().put(subAddr, call)
        call.enqueue(AvatarUploadCallback(subAddr, true,false,this))
    }

    /**
     * Returns the selected-kid-id state object itself, so writes through it change what
     * getCurrentChild and the VIP state lookups see.
     */
    override fun getAvatarState(): MutableState<String> {
        return selectedKidId
    }

    /**
     * The live backing list is returned. showBadgeDialog consumes it from the front.
     */
    override fun getMedals(): MutableList<MedalBean> {
        return _medals
    }

    override fun getPayStatusState(): MutableState<PayStatus> {
        return _payStatus
    }

    override fun getVipStatus(): State<VIPStatus> {
        return vipStatus
    }

    override fun setDefaultChild(childDefault: ChildInfo) {
        val userInfo = getUserInfo() ?: return
        val children = userInfo.children ?: return
        if (children.none { it.kidId == childDefault.kidId }) return
        // For children A(selected), B with childDefault B, the copies become A false, B true.
        // Saving then runs updateSelectedKid, which sets the selected kid id to B. An unknown kid
        // id leaves everything unchanged.
        userInfo.children = children.map { child ->
            child.copy(isSelected = child.kidId == childDefault.kidId)
        }
        setUserInfo(userInfo)
    }

    override fun isLogin(): Boolean {
        // Called for its side effect only; the answer is read from the userInfo field.
        getUserInfo()
        val info = userInfo
        return info != null && !info.needBind
    }

    /**
     * 依次弹出待展示的勋章
     */
    override fun showBadgeDialog() {
        // The dialog always shows the head of the queue, and both callbacks remove that head, so
        // each medal is shown once.
        if (getMedals().isNotEmpty()) {
            GlobalDialogController.show(
                GlobalDialogContent.BadgeDialogContent(
                    getMedals().first(),
                    { _ ->
                        getMedals().removeAt(0)
                        // The first callback stops the chain and opens the medal page for the
                        // current kid id.
                        ZNavigator.navigateWithArguments("medal_page", mapOf("kidId" to getAvatarState().value))
                    },
                    {
                        // removeAt(0) throws on an empty list. That is caught and logged, and in
                        // that case no further dialog is launched.
                        try {
                            getMedals().removeAt(0)
                            // Launching on the scope shows the next medal after this callback
                            // returns, working through the list one dialog at a time.
                            scope.launch {
                                showBadgeDialog()
                            }
                        } catch (e: Exception) {
                            Logger.logException(e)
                        }
                    }
                )
            )
        }
    }

    override fun checkBind(onToBind: (() -> Unit)?, nextStep: () -> Unit) {
        val info = userInfo
        // Only a present user without needBind goes straight to nextStep. Otherwise nextStep is
        // not run here; onToBind is called and the login page opens in bind mode.
        if (info != null && !info.needBind) {
            nextStep()
            return
        }
        onToBind?.invoke()
        ZNavigator.navigateWithArguments("login_page", mapOf("isBind" to true))
    }

    override fun setPayResult(result: PayStatus) {
        getPayStatusState().value = result
        // Any result other than IDLE also notifies the pending-payment recovery.
        if (result != PayStatus.IDLE) {
            PendingPaymentRecovery.onForegroundOrCallback()
        }
    }

    override fun fetchGuideStatus(forceUpdate: Boolean) {
        val spManager = SharedPrefUtils.instance
        // 1. 检查本地快速缓存 (Synchronous)
        val localCacheExists = spManager.getBoolean(KEY_GUIDE_DAILY_SHOWN, false) &&
                spManager.getBoolean(KEY_GUIDE_ERROR_SHOWN, false) && spManager.getBoolean(
            KEY_GUIDE_PLAN_SHOWN, false) &&
                spManager.getBoolean(KEY_GUIDE_PARENT_SHOWN, false)

        // All four local flags set means every guide was already seen, so the request is skipped
        // unless forceUpdate.
        if (localCacheExists && !forceUpdate) return

        // 2. 如果已经在请求中，直接返回
        if (checkGuide) return

        // Set before the request, so calls made while it is in flight return early until the flag
        // is cleared.
        checkGuide = true

        // 3. 后台发起网络请求
        val body = mapOf<String, Any>()
        val subAddr = "api/app/v1/vip/free-campaign/page-popup/status"
        val call = RetrofitUtil.getService().post(subAddr, body)
        RetrofitUtil.getCallMap().put(subAddr, call)

        // GuideStatusCallback receives this instance, so it can reach the flag and state.
        call.enqueue(GuideStatusCallback(subAddr, true,false,this))
    }
}
