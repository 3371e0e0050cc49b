/*
 * Extension helpers for system services, the SDK's app-private preferences, per-app storage names
 * and the display size; getCryptoSharedPreferences opens the named file in MODE_PRIVATE.
 */
package com.ixtefen.sdk.android.exts

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Point
import android.view.WindowManager
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.utils.MetaDataProvider

/**
 * Returns null rather than throwing when the service is missing or is not a NotificationManager,
 * because of the safe cast.
 */
fun getNotificationManager(context: Context): NotificationManager? =
    context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

/**
 * The SDK's preferences file [name], private to the app.
 */
fun Context.getCryptoSharedPreferences(name: String): SharedPreferences =
    getSharedPreferences(name, Context.MODE_PRIVATE)

/**
 * Storage names are kept apart per SDK app id, e.g. "com.ixtefen.android.msdk.100067".
 */
fun MSDK.getStorageNamePrefix(name: String): String = "$name.${MetaDataProvider.appIdInt}"

/**
 * The size in pixels of the display this window manager serves, less the system decorations.
 */
@Suppress("DEPRECATION")
fun WindowManager.getSize(): Point = Point().also { defaultDisplay.getSize(it) }
