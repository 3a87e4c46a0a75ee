package com.tortetra.common.projectbase

/**
 * 路由接口
 */
interface IRouteProvider : BaseIFProvider {
    /**
     * 获取路由名字
     */
    fun getRouteName(): String

    /**
     * 获取页面
     */
    fun getPage(): String
}
