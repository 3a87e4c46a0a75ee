/*
 * Practice module hook whose setup installs PracticeRouter's routes and registers PracticeImpl
 * under TYPE_PRACTICE; init ignores the context.
 */
package com.drarevik.pratices

import android.content.Context
import com.tortetra.common.projectbase.IBaseModule
import com.tortetra.common.projectbase.InterfaceType
import com.tortetra.common.projectbase.Interfaces

class PracticeModule : IBaseModule() {
    override fun init(context: Context) {

    }

    override fun setup() {
        PracticeRouter().install()
        Interfaces.register(InterfaceType.TYPE_PRACTICE, PracticeImpl())
    }
}
