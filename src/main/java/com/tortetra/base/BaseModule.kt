/*
 * Module entry point: init runs an empty initializer, and setup installs this module's routes.
 */
package com.tortetra.base

import android.content.Context
import com.tortetra.common.projectbase.IBaseModule

class BaseModule : IBaseModule() {
    override fun init(context: Context) {
        // 初始化
        initialize()
    }

    override fun setup(){
        // 路由注册
        BaseRouter().install()


    }

    fun initialize() {
        // 模块内部初始化
    }
}
