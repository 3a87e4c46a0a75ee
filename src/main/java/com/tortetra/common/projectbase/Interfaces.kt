/*
 * Holds one provider for each InterfaceType. register stores or replaces a provider, the getters
 * cast it to its interface, and initAll calls init on each registered provider. A provider must be
 * registered before it is fetched. The properties and functions at the end are extra names that
 * call the same getters.
 */
package com.tortetra.common.projectbase

/**
 * 公共接口管理
 */
object Interfaces {
    private val providers = mutableMapOf<InterfaceType,BaseIFProvider>()

    /**
     * 注册接口
     */
    fun register(type: InterfaceType, provider: BaseIFProvider) {
        // Registering a second provider for the same type replaces the first.
        providers[type] = provider
    }

    /**
     * 获取App的接口
     */
    fun getAppProvider(): IAppProvider {
        // If nothing is registered for TYPE_APP, casting the null throws NullPointerException; a
        // provider of another type throws ClassCastException.
        return providers[InterfaceType.TYPE_APP] as IAppProvider
    }

    /**
     * 获取练习的接口
     */
    fun getPracticeProvider(): IPracticeProvider {
        return providers[InterfaceType.TYPE_PRACTICE] as IPracticeProvider
    }

    /**
     * 获取用户信息的接口
     */
    fun getUserProvider(): IUserProvider {
        return providers[InterfaceType.TYPE_USER] as IUserProvider
    }

    fun initAll() {
        // Runs in the map's insertion order, which for mutableMapOf is the order in which each
        // type was first registered.
        providers.forEach { entry ->
            entry.value.init()
        }
    }

    /**
     * Other names under which callers reach the same providers.
     */
    @get:JvmName("userProviderValue")
    val userProvider: IUserProvider get() = getUserProvider()
    fun userProvider(): IUserProvider = getUserProvider()
    val user: IUserProvider get() = getUserProvider()
    val userInfo: IUserProvider get() = getUserProvider()
    val userService: IUserProvider get() = getUserProvider()
    fun userService(): IUserProvider = getUserProvider()
    val iUserProvider: IUserProvider get() = getUserProvider()
    val userBridge: IUserProvider get() = getUserProvider()
    val childService: IUserProvider get() = getUserProvider()
    val appService: IUserProvider get() = getUserProvider()
    fun appService(): IUserProvider = getUserProvider()
    fun serviceImpl(): IUserProvider = getUserProvider()
    fun accountService(): IUserProvider = getUserProvider()

    @get:JvmName("appProviderValue")
    val appProvider: IAppProvider get() = getAppProvider()

    @get:JvmName("practiceProviderValue")
    val practiceProvider: IPracticeProvider get() = getPracticeProvider()
    fun practiceProvider(): IPracticeProvider = getPracticeProvider()
}
