package com.tortetra.muhome

import android.content.Context
import com.tortetra.common.projectbase.IBaseModule
import org.greenrobot.eventbus.EventBus

class HomeMoudle : IBaseModule() {
    override fun init(context: Context) {
        EventBus.b()
            .i(true)
            .l(true)
            .h()
    }

    override fun setup() {
        HomeRouter().install()
    }

}
