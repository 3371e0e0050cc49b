/*
 * Lets the web view load http and https URLs itself and opens every other URL with an ACTION_VIEW
 * intent.
 */
package com.ixtefen.sdk.android.webview

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.ixtefen.sdk.android.log.Logger

/**
 * Hands links the web view cannot show itself (any scheme but http and https, e.g. market: or
 * mailto:) to the app that handles them.
 */
class WebViewExternalUrlLoader {
    fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        val uri = Uri.parse(url)
        if (uri.scheme == "http" || uri.scheme == "https") {
            return false
        }
        try {
            // NEW_TASK is added because the web view's context need not be an activity.
            webView.context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Logger.e("No app opens $url")
        }
        // Returns true even when no app took the link, so the web view never tries to load the
        // unknown scheme.
        return true
    }
}
