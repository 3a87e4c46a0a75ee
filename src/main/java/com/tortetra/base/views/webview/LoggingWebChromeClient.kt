/*
 * Writes the page's JavaScript console messages to the error log, with level, source and line.
 * Only when the view model reports diagnostics does it also log load progress and received titles
 * together with the current url. Every callback keeps the default behaviour, either by calling
 * super first or by returning super's result.
 */
package com.tortetra.base.views.webview

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.tortetra.common.util.Logger

class LoggingWebChromeClient(
  private val viewModel: WebViewViewModel,
) : WebChromeClient() {
  override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
    Logger.error(
        "WebViewConsole",
        "[${consoleMessage.messageLevel()}] ${consoleMessage.message()} " +
            "@${consoleMessage.sourceId()}:${consoleMessage.lineNumber()}",
    )
    return super.onConsoleMessage(consoleMessage)
  }

  override fun onProgressChanged(
    view: WebView,
    newProgress: Int,
  ) {
    super.onProgressChanged(view, newProgress)
    if (viewModel.hasDiagnostics()) {
      Logger.error(
          "CommonLocalWebDiag",
          "progress=$newProgress url=${view.url} title=${view.title}",
      )
    }
  }

  override fun onReceivedTitle(
    view: WebView,
    title: String?,
  ) {
    super.onReceivedTitle(view, title)
    if (viewModel.hasDiagnostics()) {
      Logger.error(
          "CommonLocalWebDiag",
          "receivedTitle title=$title url=${view.url}",
      )
    }
  }
}
