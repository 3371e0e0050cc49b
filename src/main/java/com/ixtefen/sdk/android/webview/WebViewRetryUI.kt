/*
 * Puts a white cover with a centred Retry button over a web view, in the same parent and with the
 * same layout, and removes it again when the button is tapped.
 */
package com.ixtefen.sdk.android.webview

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout

/**
 * A cover over a web view whose page failed to load, in its place in the web view's FrameLayout:
 * its button hides the cover and reloads the page.
 */
class WebViewRetryUI(activity: Activity, private val webView: WebView) {
    /**
     * The click listener reads cover only when clicked, by which time the property is assigned.
     */
    private val cover: FrameLayout = FrameLayout(activity).apply {
        setBackgroundColor(Color.WHITE)
        addView(Button(activity).apply {
            text = "Retry"
            setOnClickListener { _ ->
                (cover.parent as ViewGroup).removeView(cover)
                webView.reload()
            }
        }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
    }

    /**
     * True while the cover is attached; show must not run again then, because a view cannot be
     * added to a second parent.
     */
    val isShowing: Boolean
        get() = cover.parent != null

    /**
     * The web view must already sit in a ViewGroup with FrameLayout.LayoutParams, or the casts
     * throw. The copied params give the cover the web view's size and gravity, and adding it after
     * the web view draws it on top.
     */
    fun show() {
        (webView.parent as ViewGroup).addView(cover, FrameLayout.LayoutParams(webView.layoutParams as FrameLayout.LayoutParams))
    }
}
