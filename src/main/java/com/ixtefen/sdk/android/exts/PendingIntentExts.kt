/*
 * Builds PendingIntent flags from a PendingIntentFlag and adds FLAG_MUTABLE on Android 12 and
 * later.
 */
package com.ixtefen.sdk.android.exts

import android.app.PendingIntent
import android.os.Build
import com.ixtefen.sdk.android.model.PendingIntentFlag

/**
 * The PendingIntent flags for [flag], marked mutable from Android 12 on, which requires either
 * mutability flag; earlier versions take the flag as it is.
 */
fun toMutable(flag: PendingIntentFlag): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // For example, UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT combined bitwise with
        // FLAG_MUTABLE.
        flag.value or PendingIntent.FLAG_MUTABLE
    } else {
        flag.value
    }
