package com.tortetra.common.projectbase

/**
 * 公共基本接口
 */
interface IAppProvider : BaseIFProvider {

    /**
     * 获取应用名称
     */
    fun getAppName(): String

    /**
     * 是否是调试模式
     */
    fun isDebugMode(): Boolean

    /**
     * 设置调试模式
     */
    fun setDebugMode(isDebug: Boolean)

    /**
     * 刷新应用
     */
    fun refreshApp()

    /**
     * 是否登录状态
     */
    fun isLoggedIn(): Boolean

    /**
     * 清理缓存
     */
    fun clearCache()

    /**
     * 获取应用版本号
     */
    fun getVersionCode(): Int


    /**
     * Whether the bound NavController has a destination; ZNavigator sets it.
     */
    var hasDestination: Boolean

    /**
     * Called by ZNavigator after each destination change.
     */
    fun update()

    /**
     * True once a destination change has been seen while a destination exists.
     */
    fun isNavigationReady(): Boolean
}
