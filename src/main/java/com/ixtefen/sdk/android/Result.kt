/*
 * Models an SDK outcome as Success holding data or Failure holding an MSDKError. runCatchingError
 * turns a throwing block into one of them, keeping an MSDKException's error and collapsing every
 * other throwable into UNKNOWN_ERROR.
 */
package com.ixtefen.sdk.android

import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.model.MSDKException

/**
 * The outcome of an SDK call: the data, or the error it failed with.
 */
sealed class Result<T> {
    class Success<T>(val data: T) : Result<T>()

    class Failure<T>(val error: MSDKError) : Result<T>()

    val isSuccess: Boolean
        get() = this is Success

    /** null on success */
    val errorInfo: MSDKError?
        get() = (this as? Failure)?.error

    /**
     * @throws MSDKException holding the error when this is a failure
     */
    fun unwrap(): T = when (this) {
        is Success -> data
        is Failure -> throw MSDKException(error)
    }
}

/**
 * Runs [block] and wraps what it returns, or the error it throws: an [MSDKException]'s own error,
 * [CommonError.UNKNOWN_ERROR] for any other throwable. Inline, so the block may suspend.
 */
inline fun <T> runCatchingError(block: () -> T): Result<T> = try {
    Result.Success(block())
} catch (e: MSDKException) {
    Result.Failure(e.error)
} catch (e: Throwable) {
    // Catch order matters: MSDKException is caught first so its specific error survives;
    // everything else, Errors included, loses its details here.
    Result.Failure(CommonError.UNKNOWN_ERROR)
}
