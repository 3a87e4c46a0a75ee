/*
 * init does nothing; setup installs the parent page routes, then initialises the ThreeTen
 * date-time backport using the app context.
 */
package com.drarevik.shm.parent

import android.content.Context
import com.jakewharton.threetenabp.AndroidThreeTen
import com.tortetra.common.extension.appContext
import com.tortetra.common.projectbase.IBaseModule

class ParentModule : IBaseModule() {
    override fun init(context: Context) {
    }

    override fun setup() {
        ParentRouter().install()
        AndroidThreeTen.init(appContext)
    }
}
