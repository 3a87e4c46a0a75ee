package com.tortetra.navigation

import android.os.Bundle
import androidx.compose.runtime.Composable
import com.tortetra.common.util.Logger

abstract class IZRouter {
    /**
     * Each router fills its own register; install hands it to ZRouteDispatcher.
     */
    private val routeRegister = ZRouteRegister()

    /**
     * 注册路由表，由install调用，在其中调用register 注册路径
     */
    abstract fun registerRoutes()

    /**
     * 注册路径
     */
    fun register(
        path: String, logPath: String? = null, content: @Composable (args: Bundle) -> Unit
    ) {
        routeRegister.addRoute(path, logPath, content)
    }

    /**
     * 注册带参数的路径
     * @param path 路径
     */
    fun registerWithArgument(
        path: String,
        logPath: String? = null,
        content: @Composable (Map<String, Any?>) -> Unit
    ) {
        Logger.error("-----", "-------register path::::" + path)
        routeRegister.addMapRoute(path, logPath, content)
    }

    /**
     * [register] under the name the feature routers call.
     */
    fun registerRoute(path: String, logPath: String? = null, content: @Composable (args: Bundle) -> Unit) =
        register(path, logPath, content)

    /**
     * [registerWithArgument] for the routers that call registerRoute with a page taking its argument map.
     */
    @JvmName("registerRouteWithMap")
    fun registerRoute(path: String, logPath: String? = null, content: @Composable (Map<String, Any?>) -> Unit) =
        registerWithArgument(path, logPath, content)

    /**
     * [registerWithArgument] under the name the feature routers call.
     */
    fun registerRouteWithArgument(path: String, logPath: String? = null, content: @Composable (Map<String, Any?>) -> Unit) =
        registerWithArgument(path, logPath, content)

    /**
     * 安装路由表至路由分发器
     */
    internal fun install() {
        // Routes must be registered before addRouter so the dispatcher receives a filled table.
        registerRoutes()
        ZRouteDispatcher.addRouter(routeRegister)
    }
}
