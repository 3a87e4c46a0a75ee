package com.tortetra.common.projectbase

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
 */
interface IUserProvider : BaseIFProvider {

    // ==================== 登录状态管理 ====================
    
    /**
     * 获取登录状态
     */
    fun getLoginState(): StateFlow<Boolean>

    // ==================== 用户信息管理 ====================
    
    /**
     * 获取用户信息
     * @param isUpdate 是否刷新
     * @return UserInfo
     */
    fun getUserInfo(isUpdate: Boolean = false): UserInfo?

    /**
     * 获取头像状态
     */
    fun getAvatarState(): MutableState<String>

    /**
     * Replaces the user info wholesale; getUserInfo(isUpdate = true) asks for a refresh instead.
     */
    fun setUserInfo(userInfo: UserInfo)

    // ========================= kid 管理 =======================
    fun setDefaultChild(childDefault: ChildInfo)

    /**
     * 查询是否已绑定该 Kid
     * @param kidId Kid ID
     */
    fun isKidBound(kidId: String): Boolean

    /**
     * 绑定 Kid
     * @param kid Kid 信息
     * @return 是否绑定成功
     */
    suspend fun bindKid(kid: ChildInfo): Boolean?

    /**
     * 缓存 Kid 列表
     * @param kids Kid 列表
     */
    fun setKidList(kids: List<ChildInfo>)

    /**
     * 刷新 Kid 列表
     */
    fun refreshKids()

    /**
     * 获取 Kid 列表
     * @return Kid 列表
     */
    fun getKidList(): List<ChildInfo>?

    /**
     * 清空 Kid 信息
     */
    fun clearKids()

    /**
     * 获取当前 Kid
     * @return Kid 信息
     */
    fun getCurrentKid(): ChildInfo?

    /**
     * 检查用户是否有绑定的 Kid
     *
     * @param onToBind 跳转到绑定页的回调
     * @param nextStep 有绑定 Kid 时继续执行的回调
     */
    fun checkBindInfo(onToBind: (() -> Unit)? = null, nextStep: () -> Unit)

    fun uploadAvatar(avatarData: String)
    /**
     * Returns a non-null KidVipInfo, unlike getUserInfo() and getKidList().
     */
    fun getVipInfo(kidId: String = ""): KidVipInfo
    fun getMedals(): List<MedalBean>
    /**
     * Like the other suspend calls here, it returns a nullable Boolean, so null is a third outcome
     * besides true and false.
     */
    suspend fun checkLogin(): Boolean?
    fun login(isBind: Boolean = false)
    fun resetState()
    fun logout()
    /**
     * Read-only State; pay status below is MutableState and can be written through it or through
     * setPayStatus().
     */
    fun getVipStatus(): State<VIPStatus>

    /** 判断 VIP 是否处于激活（非过期）状态 */
    fun isVipActive(): Boolean

    fun getPayStatusState(): MutableState<PayStatus>
    fun setPayStatus(result: PayStatus)

    /**
     * Flags are looked up per GuideType.
     */
    fun isGuideShown(guideType: GuideType): Boolean
    fun markGuideShown(guideType: GuideType)
    /**
     * forceUpdate defaults to false.
     */
    fun fetchGuideStatus(forceUpdate: Boolean = false)
    fun clearUserData()
    fun clearGuideStatus()

    /**
     * 刷新用户信息
     * @param isStartup 是否为启动时刷新
     * @return 是否刷新成功
     */
    suspend fun refreshUserInfo(isStartup: Boolean = false): Boolean?

    /**
     * 更新用户信息
     * @param params 请求参数
     * @return 是否更新成功
     */
    suspend fun updateUserInfo(params: Map<String, Any>): Boolean?
}
