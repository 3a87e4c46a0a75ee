/*
 * Web view route names; fillPathParam can fill the pattern's {url} slot.
 */
package com.tortetra.navigation.path

object BasePath {
    const val webViewPagePattern = "webViewPage?url={url}"
    const val localWebViewPage = "local_webView_Page"
}
