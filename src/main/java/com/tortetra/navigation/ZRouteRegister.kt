/*
 * Holds two independent tables of composable screens keyed by path: one table's screens take a
 * Bundle and the other's take a map of parameters.
 */
package com.tortetra.navigation

import android.os.Bundle
import androidx.compose.runtime.Composable
import java.util.concurrent.ConcurrentHashMap

class ZRouteRegister {

    /**
     * Adding a path that is already present replaces the earlier content.
     */
    private val routes = ConcurrentHashMap<String, @Composable (Bundle) -> Unit>()

    private val mapRoutes = ConcurrentHashMap<String, @Composable (Map<String, Any?>) -> Unit>()

    fun getRoutes(): Map<String, @Composable (Bundle) -> Unit> {
        return routes
    }

    fun getMapRoutes(): Map<String, @Composable (Map<String, Any?>) -> Unit> {
        return mapRoutes
    }

    fun addRoute(path: String, logPath: String? = null, content: @Composable (Bundle) -> Unit) {
        routes[path] = content
    }

    fun addMapRoute(
        path: String,
        logPath: String? = null,
        content: @Composable (Map<String, Any?>) -> Unit
    ) {
        // The same path may also exist in routes. The two tables never check each other.
        mapRoutes[path] = content
    }
}
