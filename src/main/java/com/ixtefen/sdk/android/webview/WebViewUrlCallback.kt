/*
 * Lets a listener claim a URL before the web view loads it; as a fun interface, a lambda can serve
 * as one.
 */
package com.ixtefen.sdk.android.webview

import android.webkit.WebView

fun interface WebViewUrlCallback {
    /**
     * true -> the URL was handled here and the web view does not load it
     */
    fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean
}
