/*
 * Writes info and error lines to logcat under the single tag MSDK.
 */
package com.ixtefen.sdk.android.log

import android.util.Log

object Logger {
    private const val TAG = "MSDK"

    @JvmStatic
    fun i(message: String) {
        Log.i(TAG, message)
    }

    @JvmStatic
    fun e(message: String) {
        Log.e(TAG, message)
    }
}
