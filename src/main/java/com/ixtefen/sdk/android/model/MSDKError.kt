/*
 * Defines the SDK's code-and-message error, an exception that carries it, and a way to rewrite the
 * error of a failed Result.
 */
package com.ixtefen.sdk.android.model

import com.ixtefen.sdk.android.Result

data class MSDKError(val code: Int, val message: String)

/**
 * Carries an [MSDKError] out of a call; runCatchingError turns it back into a failure.
 */
class MSDKException(val error: MSDKError) : Exception(error.message)

/**
 * Maps a failure's error through [block]; a success is returned as it is.
 */
inline fun <T> Result<T>.transform(block: (MSDKError) -> MSDKError): Result<T> = when (this) {
    is Result.Success -> this
    is Result.Failure -> Result.Failure(block(error))
}
