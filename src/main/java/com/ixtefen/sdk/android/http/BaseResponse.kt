/*
 * Maps the JSON envelope fields code, msg and data onto the properties that unwrap checks.
 */
package com.ixtefen.sdk.android.http

import com.google.gson.annotations.SerializedName

/**
 * The envelope of the SDK servers' answers: code 0 with the data, or an error code and message.
 */
open class BaseResponse<T> {
    /**
     * This defaults to success when the JSON omits code, so unwrap then judges the answer by data
     * alone.
     */
    @SerializedName("code")
    var code: Int = CODE_SUCCESS

    @SerializedName("msg")
    var message: String = ""

    @SerializedName("data")
    var data: T? = null

    companion object {
        const val CODE_SUCCESS = 0
    }
}
