/*
 * Reads integer settings from the app's manifest meta-data and fetches the bundle again on every
 * property read.
 */
package com.ixtefen.sdk.android.utils

import android.content.pm.PackageManager
import android.os.Bundle
import com.ixtefen.sdk.android.MSDK

/**
 * The SDK settings the app declares as meta-data in its manifest; 0 when one is absent.
 */
object MetaDataProvider {
    private const val KEY_APP_ID = "com.ixtefen.sdk.android.APP_ID"
    private const val KEY_CHANNEL_SOURCE = "com.ixtefen.sdk.android.CHANNEL_SOURCE"

    private val metaData: Bundle?
        get() = MSDK.application.run {
            // Without GET_META_DATA, the returned ApplicationInfo carries no metaData bundle.
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
        }

    /**
     * getInt gives 0 for a missing key or for a value of another type, so 0 also means absent.
     */
    val appIdInt: Int
        get() = metaData?.getInt(KEY_APP_ID) ?: 0

    val channelSource: Int
        get() = metaData?.getInt(KEY_CHANNEL_SOURCE) ?: 0
}
