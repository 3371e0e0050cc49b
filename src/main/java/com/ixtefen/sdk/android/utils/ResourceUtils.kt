/*
 * Reads a string resource by name at run time, for packages whose resource ids are not known at
 * compile time.
 */
package com.ixtefen.sdk.android.utils

import com.ixtefen.sdk.android.MSDK

object ResourceUtils {
    /**
     * The value of the string resource [name] in [packageName], or null when there is none.
     */
    @JvmStatic
    fun getStringResourceValue(name: String, packageName: String): String? {
        val resources = MSDK.application.resources
        // getIdentifier returns 0 when no resource of that name and type exists.
        val id = resources.getIdentifier(name, "string", packageName)
        return if (id == 0) null else resources.getString(id)
    }
}
