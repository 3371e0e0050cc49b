/*
 * Shows an announcement as a centered web page inside a dialog. setupWebView registers a JS
 * interface provider that binds AnnouncementJsInterface to this announcement's data, and dismiss
 * unregisters it, so the provider stays registered while the dialog is open. show sizes the web
 * view from the announcement's requested dimensions or from orientation defaults, caps them at the
 * screen size, then loads the template URL with the active session's open ID as a query parameter.
 * Page or front-end load errors put a retry overlay over the web view, and link handling goes
 * first to an optional delegate, then to the external URL loader.
 */
package com.ixtefen.sdk.android.announcement.ui

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Point
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.webkit.WebView
import android.widget.FrameLayout
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.announcement.controller.AnnouncementController
import com.ixtefen.sdk.android.announcement.jsInterface.AnnouncementJsInterface
import com.ixtefen.sdk.android.announcement.model.AnnouncementListData
import com.ixtefen.sdk.android.announcement.model.AnnouncementType
import com.ixtefen.sdk.android.exts.getSize
import com.ixtefen.sdk.android.exts.toUrlParams
import com.ixtefen.sdk.android.jsInterface.JsInterfaceRegistry
import com.ixtefen.sdk.android.login.AccountManagerInternal
import com.ixtefen.sdk.android.webview.BaseWebDialog
import com.ixtefen.sdk.android.webview.WebViewExternalUrlLoader
import com.ixtefen.sdk.android.webview.WebViewLoadCallback
import com.ixtefen.sdk.android.webview.WebViewRetryUI
import com.ixtefen.sdk.android.webview.WebViewUrlCallback
import kotlin.math.roundToInt

/**
 * Dialog that loads data.templateUrl in a web view.
 */
internal class AnnouncementWebDialog(
    private val activity: Activity,
    private val data: AnnouncementListData,
    private val announcementType: AnnouncementType,
    private val controller: AnnouncementController
) : BaseWebDialog(activity),
    WebViewLoadCallback {

    private val webViewUrlLoader = WebViewExternalUrlLoader()
    /**
     * Builds a fresh AnnouncementJsInterface for whatever web view the registry passes in, each
     * carrying this dialog's data and type.
     */
    private val provider = JsInterfaceRegistry.JsInterfaceProvider { webView ->
        listOf(
            AnnouncementJsInterface(
                webView,
                data,
                announcementType
            )
        )
    }
    /**
     * Created on the first error and then reused, so repeated errors never stack a second overlay.
     */
    private var webViewOverlay: WebViewRetryUI? = null

    private var urlLoaderDelegate: WebViewUrlCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCanceledOnTouchOutside(false)
        // Touching outside never closes the dialog; whether the back key does is decided by the
        // controller.
        setCancelable(controller.isWebDialogCancelable())
    }

    override fun setupWebView() {
        // Paired with unregisterProvider in dismiss.
        JsInterfaceRegistry.registerProvider(provider)

        super.setupWebView()
        webView.setLoadCallback(this)
        webView.setOnFrontEndLoadErrorCallback {
            showRetryUI()
        }
    }

    //This is for handling external link
    override fun shouldOverrideUrlLoading(
        webView: WebView,
        url: String
    ): Boolean {
        // Announcement Dialog has it's own delegate for url loading.
        return urlLoaderDelegate?.shouldOverrideUrlLoading(webView, url) == true
                || webViewUrlLoader.shouldOverrideUrlLoading(webView, url)
    }

    override fun onReceiveError(
        webView: WebView, errorCode: Int,
        description: String, failingUrl: String
    ) {
        // All error details are ignored; any error leads to the same retry overlay.
        showRetryUI()
    }

    private fun showRetryUI() {
        // Posting runs the showing check and the lazy creation on the web view's thread, so a
        // second error arriving while the overlay is up does nothing.
        webView.post {
            if (webViewOverlay?.isShowing == true) {
                return@post
            }
            if (webViewOverlay == null) {
                webViewOverlay = WebViewRetryUI(activity, webView)
            }
            webViewOverlay?.show()
        }

    }

    /**
     * When the delegate returns true, the external URL loader is not consulted.
     */
    fun setUrlLoaderDelegate(urlLoader: WebViewUrlCallback) {
        urlLoaderDelegate = urlLoader
    }

    /**
     * Example: portrait with webviewWidth 0 gives 348 dp, which goes through adjustSizeByDevice
     * and is converted to pixels; if that leaves 348, density 3.0 yields 1044 px, then capped at
     * the screen width, so a 1000 px wide screen gets 1000.
     */
    private fun getWindowWidth(screenSize: Point): Int {
        return (data.webviewWidth.takeIf { width -> width > 0 } ?: activity.resources.configuration.orientation.let { orientation ->
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                614
            } else {
                348
            }
        }).let { size ->
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                adjustSizeByDevice(size).toFloat(),
                MSDK.application.resources.displayMetrics
            ).roundToInt()
        }.let {
            minOf(it, screenSize.x)
        }
    }

    /**
     * Same steps as the width, with defaults of 334 dp in landscape and 604 dp in portrait, capped
     * at the screen height.
     */
    private fun getWindowHeight(screenSize: Point): Int {
        return (data.webviewHeight.takeIf { height -> height > 0 } ?: activity.resources.configuration.orientation.let { orientation ->
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                334
            } else {
                604
            }
        }).let { size ->
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                adjustSizeByDevice(size).toFloat(),
                MSDK.application.resources.displayMetrics
            ).roundToInt()
        }.let {
            minOf(it, screenSize.y)
        }
    }


    override fun show() {
        super.show()
        activity.windowManager.getSize().let { size ->
            val params = webView.layoutParams as FrameLayout.LayoutParams
            params.gravity = Gravity.CENTER
            val windowWidth = getWindowWidth(size)
            val windowHeight = getWindowHeight(size)
            params.width = windowWidth
            params.height = windowHeight
            webView.layoutParams = params
            val openId = AccountManagerInternal.getActiveSession()?.token?.openId
            // With no active session the open ID parameter is still sent, with an empty value.
            val map = mapOf(AnnouncementJsInterface.URL_PARAM_OPEN_ID to (openId ?: ""))
            // The "?" is always added, so templateUrl must not already carry a query string.
            webView.loadUrl(
                data.templateUrl + "?${map.toUrlParams()}"
            )
        }
    }

    override fun dismiss() {
        super.dismiss()
        JsInterfaceRegistry.unregisterProvider(provider)
    }
}
