/*
 * Base for the SDK's full-screen web dialogs: the web view is built with the dialog, placed in a
 * transparent match-parent FrameLayout in onCreate, and then given JavaScript and every registered
 * provider's interfaces. Subclasses extend setupWebView and size their content with
 * adjustSizeByDevice.
 */
package com.ixtefen.sdk.android.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.widget.FrameLayout
import com.ixtefen.sdk.android.jsInterface.JsInterfaceRegistry
import kotlin.math.roundToInt

/**
 * A dialog filling the window with a transparent FrameLayout that holds one [InternalWebView].
 */
abstract class BaseWebDialog(activity: Activity) : Dialog(activity) {
    /**
     * Created with the dialog, before onCreate, and this same instance is the one that registry
     * providers receive.
     */
    protected val webView = InternalWebView(activity)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must come before setContentView, because window features are fixed once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(FrameLayout(context).apply {
            addView(webView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        })
        // The transparent background lets the transparent parts of the page show what lies behind
        // the dialog.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(MATCH_PARENT, MATCH_PARENT)
        // Runs after the web view is attached, so an override can rely on the layout being in
        // place.
        setupWebView()
    }

    /**
     * Turns JavaScript on and adds the interfaces of the registered providers under their names.
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    protected open fun setupWebView() {
        webView.settings.javaScriptEnabled = true
        JsInterfaceRegistry.getJsInterfaces(webView).forEach {
            webView.addJavascriptInterface(it, it.name)
        }
    }

    /**
     * Sizes in dp are chosen for phones; on a tablet (smallest width 600dp or more) they are 1.5
     * times larger.
     */
    protected fun adjustSizeByDevice(size: Int): Int =
        if (context.resources.configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP) {
            (size * TABLET_SCALE).roundToInt()
        } else {
            size
        }

    private companion object {
        /**
         * For example, a smallest width of 720dp counts as a tablet, so a size of 300 becomes 450;
         * at 360dp it stays 300.
         */
        const val TABLET_MIN_WIDTH_DP = 600
        const val TABLET_SCALE = 1.5f
    }
}
