/*
 * Unwraps a Retrofit response that holds a BaseResponse envelope into its data, turning each kind
 * of failure into an MSDKException.
 */
package com.ixtefen.sdk.android.exts

import com.ixtefen.sdk.android.http.BaseResponse
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.model.MSDKException
import retrofit2.Response

/**
 * The data of a successful answer. An HTTP error throws its status code, a non-zero server code
 * throws that code, each with its message, as an [MSDKException]; so does a success without data.
 */
fun <T> Response<out BaseResponse<T>>.unwrap(): T {
    // Retrofit leaves body() null for an unsuccessful status, so the HTTP status code and reason
    // phrase become the error.
    val body = body() ?: throw MSDKException(MSDKError(code(), message()))
    if (body.code != BaseResponse.CODE_SUCCESS) {
        throw MSDKException(MSDKError(body.code, body.message))
    }
    return body.data ?: throw MSDKException(MSDKError(body.code, "No data"))
}
