/*
 * Shows a web page inside the app and tells its caller how the page ended. A back press and the
 * header's close both go through close() and give RESULT_CANCELED, while any navigation to a
 * non-http(s) link finishes the page with RESULT_OK. The WebView is built in code and laid over
 * the layout, below a strip at the top of the screen.
 */
package com.network.xf72898.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import com.network.xf72898.R

/**
 * In-app page for the "url" extra, with the "title" extra in the header. Closing the page gives
 * RESULT_CANCELED. A link the page cannot load itself (any scheme other than http/https, e.g.
 * weixin:// or alipays://) gives RESULT_OK, so the caller can open the purchase in the browser.
 */
class WebActivity : BaseActivity() {

    /**
     * Shared by the header callback and the back key, so both exits end with the same result.
     */
    private fun close() {
        setResult(RESULT_CANCELED)
        finish()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_line)
        head_bar(intent.getStringExtra("title") ?: "", { close() })

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning false lets the WebView load ordinary web links itself, so browsing
                // between pages stays inside this screen.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return false
                }
                setResult(RESULT_OK)
                finish()
                return true
            }
        }
        // Leaves the top 7% of the screen clear and fills the remaining 93% below it.
        addContentView(webView, params(0.0, screen_height * 0.07, screen_width, screen_height * 0.93))
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }

    override fun onBackPressed() {
        close()
    }
}
