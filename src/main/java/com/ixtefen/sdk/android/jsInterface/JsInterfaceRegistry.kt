/*
 * Collects providers that build JavaScript interfaces for a given web view; BaseWebDialog asks for
 * them each time it sets up a web view.
 */
package com.ixtefen.sdk.android.jsInterface

import com.ixtefen.sdk.android.webview.InternalWebView
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The providers whose interfaces every web dialog set up while they are registered adds to its
 * web view.
 */
object JsInterfaceRegistry {
    fun interface JsInterfaceProvider {
        fun getJsInterfaces(webView: InternalWebView): List<JsInterface>
    }

    /**
     * Copy-on-write, so registering or unregistering during a getJsInterfaces pass neither throws
     * nor changes that pass; a provider registered twice contributes twice.
     */
    private val providers = CopyOnWriteArrayList<JsInterfaceProvider>()

    fun registerProvider(provider: JsInterfaceProvider) {
        providers.add(provider)
    }

    fun unregisterProvider(provider: JsInterfaceProvider) {
        providers.remove(provider)
    }

    /**
     * Asks every provider afresh for this web view, in registration order, and joins their lists
     * into one.
     */
    fun getJsInterfaces(webView: InternalWebView): List<JsInterface> =
        providers.flatMap { it.getJsInterfaces(webView) }
}
