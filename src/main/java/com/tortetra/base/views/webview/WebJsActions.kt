package com.tortetra.base.views.webview

import com.google.gson.JsonParser

/**
 * JS actions of a page that reports its content height through setReportPageHeight
 * ({"height": css pixels}); the height reaches onContentHeightChanged.
 */
interface WebJsActions : ICustomJsActions {
    fun onContentHeightChanged(cssHeight: Int)

    override fun setReportPageHeight(data: String) {
        onContentHeightChanged(JsonParser.parseString(data).asJsonObject["height"].asInt)
    }
}
