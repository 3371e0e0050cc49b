/*
 * Holds global SDK state; application is lateinit, so reading it before the app assigns it throws
 * UninitializedPropertyAccessException.
 */
package com.ixtefen.sdk.android

import android.app.Application

/**
 * The SDK's process-wide state: the application, set when the app starts, and the settings.
 */
object MSDK {
    @JvmStatic
    lateinit var application: Application

    @JvmStatic
    var configs = Configs()

    /**
     * @param enableDebug turns misconfigurations into exceptions instead of log lines
     */
    class Configs(var enableDebug: Boolean = false)
}
