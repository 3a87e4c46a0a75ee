/*
 * On setup, installs the user page routes and registers a new UserInfoImpl under the user
 * interface type; init does nothing with its context.
 */
package com.tortetra.biz.user

import android.content.Context
import com.tortetra.common.projectbase.IBaseModule
import com.tortetra.common.projectbase.InterfaceType
import com.tortetra.common.projectbase.Interfaces

class UserMoudle: IBaseModule() {
    override fun init(context: Context) {
    }

    override fun setup() {
        UserRouter().install()
        Interfaces.register(InterfaceType.TYPE_USER, UserInfoImpl())
    }
}
