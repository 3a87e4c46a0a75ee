/*
 * Registers one route, "local_webView_Page", that builds CommonLocalWebPage from an argument map.
 * A missing or null "webContentType" falls back to WebTypeLearnOverview, and a missing or null
 * "params" passes null. Values that are present are cast directly to their expected types.
 */
package com.tortetra.base

import com.tortetra.base.model.LocalWebContentType
import com.tortetra.base.model.LocalWebPageParams
import com.tortetra.base.ui.localweb.CommonLocalWebPage
import com.tortetra.navigation.IZRouter

class BaseRouter : IZRouter() {
    override fun registerRoutes() {
        registerWithArgument("local_webView_Page") {
            val webContentType =
                if (it.containsKey("webContentType") && it["webContentType"] != null) {
                    it["webContentType"] as LocalWebContentType
                } else {
                    LocalWebContentType.WebTypeLearnOverview // 降级使用默认值
                }

            val params = if (it.containsKey("params") && it["params"] != null) {
                it["params"] as LocalWebPageParams
            } else {
                null
            }

            CommonLocalWebPage(webContentType, params)
        }

    }



}
