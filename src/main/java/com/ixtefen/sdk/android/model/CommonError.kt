/*
 * Shared MSDKError values with codes 1 to 3, exposed to Java as static fields.
 */
package com.ixtefen.sdk.android.model

object CommonError {
    @JvmField
    val UNKNOWN_ERROR = MSDKError(1, "Unknown error")

    @JvmField
    val INVALID_PARAMETERS = MSDKError(2, "Invalid parameters")

    @JvmField
    val SERVER_ERROR = MSDKError(3, "Server error")
}
