/*
 * Sends a result back to the page that made a JavaScript-interface call, matched to that call by
 * the message id the page passed.
 */
package com.ixtefen.sdk.android.jsInterface

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.google.gson.Gson

/**
 * Answers one call of the page: runs `callbackFunctionName(messageId, result)` in it, with the
 * result as JSON, on the UI thread (the page's calls arrive on another one).
 */
class JsCallback(
    private val webView: WebView,
    private val callbackFunctionName: String,
    private val messageId: String,
) {
    fun onResult(result: Any) {
        // Both arguments go through Gson, so the id becomes a quoted, escaped JS string and the
        // result a JSON literal; for example, id "7" and result true give cb("7", true).
        val script = "$callbackFunctionName(${gson.toJson(messageId)}, ${gson.toJson(result)})"
        // evaluateJavascript must run on the UI thread, hence the post to the main looper.
        Handler(Looper.getMainLooper()).post { webView.evaluateJavascript(script, null) }
    }

    private companion object {
        val gson = Gson()
    }
}
