/*
 * Shows a web page that fills the screen. The url goes into saveable state, becomes an accompanist
 * WebViewState, and that state is handed to CommonWebView inside a centered full-size Box.
 */
package com.tortetra.muhome.ui.detailweb.view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.google.accompanist.web.rememberWebViewState
import com.tortetra.muhome.view.CommonWebView

/**
 * 在 WebView 中加载 url
 */
@Composable
fun webViewTest(url: String) {

    // rememberSaveable keeps the first url across recomposition and configuration changes, so a
    // later url argument does not reach the WebView state.
    var urlState by rememberSaveable { mutableStateOf(url) }
    val state = rememberWebViewState(url = urlState)

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        CommonWebView(state)
    }

}
