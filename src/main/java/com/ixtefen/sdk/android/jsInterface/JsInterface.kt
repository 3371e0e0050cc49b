/*
 * Marks objects that the web dialogs expose to page script under the name each one gives.
 */
package com.ixtefen.sdk.android.jsInterface

/**
 * An object a web view's page reaches as `window.<name>`; its @JavascriptInterface methods are
 * what the page may call.
 */
interface JsInterface {
    val name: String
}
