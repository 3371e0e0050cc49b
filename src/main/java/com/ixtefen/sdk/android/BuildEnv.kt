/*
 * Answers whether the device runs at least Android 6.0 (API 23) or Android 8.0 (API 26).
 */
package com.ixtefen.sdk.android

import android.os.Build

object BuildEnv {
    object Version {
        @JvmStatic
        fun isAndroid6orAbove(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

        @JvmStatic
        fun isAndroid8orAbove(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }
}
