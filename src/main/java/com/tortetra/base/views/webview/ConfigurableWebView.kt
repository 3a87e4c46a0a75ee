/*
 * Subclasses WebView so scrolling can be switched off. With scrollEnabled false, move events go
 * back unhandled so the parent can take them, and every scrollTo is pinned to the origin.
 */
package com.tortetra.base.views.webview

import android.content.Context
import android.view.MotionEvent
import android.webkit.WebView

/**
 * 可配置滾動行為的 WebView
 *
 * 當 [scrollEnabled] 為 false 時，強制捲動位置為 (0, 0)，並讓父容器處理捲動觸控。
 */
class ConfigurableWebView(context: Context) : WebView(context) {
  var scrollEnabled: Boolean = true

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (!scrollEnabled) {
      when (event.actionMasked) {
        MotionEvent.ACTION_MOVE -> {
          parent?.requestDisallowInterceptTouchEvent(false)
          // Returning false leaves the drag to the parent's scroll handling.
          return false
        }
        MotionEvent.ACTION_DOWN,
        MotionEvent.ACTION_UP,
        MotionEvent.ACTION_CANCEL -> {
          parent?.requestDisallowInterceptTouchEvent(false)
        }
      }
    }
    return super.onTouchEvent(event)
  }

  override fun scrollTo(
    x: Int,
    y: Int,
  ) {
    if (scrollEnabled) {
      super.scrollTo(x, y)
    } else {
      // Holds the content at (0, 0) whatever offset the page or view asks for.
      super.scrollTo(0, 0)
    }
  }
}
