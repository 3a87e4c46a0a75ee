/*
 * Makes each module run setup, then init with the app context, from its base constructor, before
 * the subclass's own properties are initialised.
 */
package com.tortetra.common.projectbase

import android.content.Context
import com.tortetra.common.extension.getAppContext

/**
 * 模块基类
 */
abstract class IBaseModule {

    init {
        setup()
        init(getAppContext())
    }

    /**
     * 模块初始化时调用
     */
    abstract fun setup()

    /**
     * 模块初始化时调用
     */
    abstract fun init(context: Context)
}
