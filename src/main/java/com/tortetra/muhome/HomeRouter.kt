/*
 * Maps the route names home and guide_page to factories that build a new page on each call.
 */
package com.tortetra.muhome

import com.tortetra.muhome.ui.guide.GuidePage
import com.tortetra.muhome.ui.home.view.MainPage
import com.tortetra.navigation.IZRouter

/**
 * 首页子 module 的路由表
 */
class HomeRouter : IZRouter() {
    override fun registerRoutes() {
        // The route parameter map is accepted but ignored, so callers cannot pass data to these
        // pages.
        registerRoute("home") { _: Map<String, Any?> ->
            MainPage()
        }
        registerRoute("guide_page") { _: Map<String, Any?> ->
            GuidePage()
        }
    }
}
