/*
 * Shows a titled web page from its launch intent. onCreate sets the layout, then initWebView fills
 * the header from the title extra, makes the back image finish the activity, configures the
 * WebView and loads the url extra.
 */
package com.tortetra.shengma

import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class PrivacyWebActivity : AppCompatActivity() {


    fun initWebView() {
        findViewById<View>(R.id.image)!!.setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.text)!!.text = intent.getStringExtra("title")
        val webView = findViewById<WebView>(R.id.webView)!!
        // This static setting turns off remote content debugging for every WebView in the process,
        // not just this one.
        WebView.setWebContentsDebuggingEnabled(false)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.displayZoomControls = false
        webView.settings.setSupportZoom(true)
        webView.settings.builtInZoomControls = true
        webView.settings.allowFileAccessFromFileURLs = false
        webView.settings.allowUniversalAccessFromFileURLs = false
        webView.settings.defaultTextEncodingName = "utf-8"
        // Pages are always fetched from the network, never from the cache.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // A missing url extra falls back to an empty string rather than passing null.
        webView.loadUrl(intent.getStringExtra("url") ?: "")



    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        initWebView()
    }

}
