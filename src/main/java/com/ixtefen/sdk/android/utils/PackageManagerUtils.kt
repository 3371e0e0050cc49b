package com.ixtefen.sdk.android.utils

import android.graphics.drawable.Drawable
import com.ixtefen.sdk.android.MSDK

/**
 * Looks up the host app's launcher icon through the package manager of the SDK's application.
 */
object PackageManagerUtils {
    /**
     * The app's launcher icon, or the platform's default one when the app has none.
     */
    @JvmStatic
    fun getAppIcon(): Drawable? = MSDK.application.run {
        packageManager.getApplicationIcon(applicationInfo)
    }
}
