package com.tortetra.base.model

/** Which local web page the `local_webView_Page` route shows. */
enum class LocalWebContentType {
    WebTypeContract,
    WebTypeErrorPractice,
    WebTypeHanZiWrite,
    WebTypeLearnOverview
}
