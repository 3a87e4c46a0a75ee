/*
 * Collects ZRouteRegister instances in a single process-wide list, in the order they are added.
 */
package com.tortetra.navigation

import com.tortetra.common.util.Logger

object ZRouteDispatcher {

    /**
     * Adding the same register twice keeps both entries.
     */
    private val routers = ArrayList<ZRouteRegister>()

    fun addRouter(router: ZRouteRegister) {
        routers.add(router)
    }


    /**
     * This logs each register's map-route count and then returns the backing list itself, so later
     * addRouter calls show up to anyone holding it.
     */
    fun getRouters(): List<ZRouteRegister> {
        for (zRouteRegister in routers) {
            Logger.error("------", "--------routers----::" + zRouteRegister.getMapRoutes().keys.size)
        }
        return routers
    }
}
