/*
 * Shows the view model's WebView in Compose. FinalWebView first initializes the view model. Then,
 * under a key on reloadKey, it wraps that WebView in a FrameLayout. On each update it attaches a
 * logging chrome client once, and loads the url whenever it differs from the one last stored in a
 * view tag. When reloadKey changes, the AndroidView is discarded and the factory runs again with
 * the current WebView.
 */
package com.tortetra.base.views.webview

import Res.R
import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.tortetra.common.util.Logger

@Composable
fun FinalWebView(
  viewModel: WebViewViewModel,
  url: String,
  loadUrl: Boolean = true,
  modifier: Modifier = Modifier,
) {
  // 建立 WebView
  viewModel.initialize(LocalContext.current)

  // key 變化時重建 AndroidView
  key(viewModel.reloadKey.value) {
    val currentWebView = viewModel.webView

    androidx.compose.ui.viewinterop.AndroidView(
        factory = { context -> wrapInFrameLayout(currentWebView, context) },
        modifier = modifier,
        update = { wrapper -> updateWebView(currentWebView, loadUrl, url, viewModel, wrapper) },
    )
  }
}

private fun wrapInFrameLayout(webView: WebView, context: Context): android.widget.FrameLayout {
  val wrapper = android.widget.FrameLayout(context)
  (webView.parent as? android.view.ViewGroup)?.removeView(webView)
  wrapper.addView(
      webView,
      android.widget.FrameLayout.LayoutParams(
          android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
          android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
      ),
  )
  return wrapper
}

private fun updateWebView(
  webView: WebView,
  loadUrl: Boolean,
  url: String,
  viewModel: WebViewViewModel,
  wrapper: android.widget.FrameLayout,
) {
  // 附加 chrome client 供診斷
  if ((webView.getTag(R.id.c) as? Boolean) != true) {
    webView.webChromeClient = LoggingWebChromeClient(viewModel)
    webView.setTag(R.id.c, true)
  }
  if (loadUrl) {
    val urlTag = webView.getTag(R.id.d) as? String
    Logger.error("FinalWebView", "update url=$url, lastLoadedUrl=$urlTag")
    if (urlTag != url) {
      webView.post {
        // The tag is checked again inside post because several updates can queue before the first
        // one runs. The first to run records the url, and later ones skip it.
        val postTag = webView.getTag(R.id.d) as? String
        if (postTag != url) {
          Logger.error("FinalWebView", "update loadUrl=$url")
          webView.setTag(R.id.d, url)
          viewModel.onUrlChanged(url)
          WebViewProvider.loadPage(webView, url)
        } else {
          Logger.error("FinalWebView", "update skip same url in post")
        }
      }
    }
  }
}
