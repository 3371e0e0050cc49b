/*
 * Adds the main-frame error report that InternalWebView sends to the URL callback.
 */
package com.ixtefen.sdk.android.webview

import android.webkit.WebView

/**
 * Hears an [InternalWebView]'s navigation and its page's failure to load.
 */
interface WebViewLoadCallback : WebViewUrlCallback {
    fun onReceiveError(webView: WebView, errorCode: Int, description: String, failingUrl: String)
}
