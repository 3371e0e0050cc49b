/*
 * A WebView whose client sends navigation decisions and main-frame network errors to one
 * WebViewLoadCallback, and main-frame HTTP errors to a separate no-argument callback. Both are set
 * after construction, and each setter replaces the earlier callback.
 */
package com.ixtefen.sdk.android.webview

import android.content.Context
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The SDK's web view. Its page failing to load reaches the load callback (no connection) or the
 * front-end error callback (the server answered the page with an HTTP error).
 */
class InternalWebView(context: Context) : WebView(context) {
    /**
     * Null until set, so navigation and errors before the setters run reach no one.
     */
    private var loadCallback: WebViewLoadCallback? = null
    private var onFrontEndLoadError: (() -> Unit)? = null

    init {
        webViewClient = object : WebViewClient() {
            // With no callback set, the comparison with true is false, so the web view loads the
            // URL itself.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                loadCallback?.shouldOverrideUrlLoading(view, request.url.toString()) == true

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame failures count; a failed image or script inside the page is
                // ignored here and in the HTTP error case.
                if (request.isForMainFrame) {
                    loadCallback?.onReceiveError(view, error.errorCode, error.description.toString(), request.url.toString())
                }
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                if (request.isForMainFrame) {
                    onFrontEndLoadError?.invoke()
                }
            }
        }
    }

    fun setLoadCallback(callback: WebViewLoadCallback) {
        loadCallback = callback
    }

    fun setOnFrontEndLoadErrorCallback(callback: () -> Unit) {
        onFrontEndLoadError = callback
    }
}
