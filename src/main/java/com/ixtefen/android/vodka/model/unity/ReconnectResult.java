/*
 * Extends the Unity result with the attempt count and its limit; it starts as success through the
 * base constructor, and setErrorCode later replaces the code and uses the error's enum name as the
 * message.
 */
package com.ixtefen.android.vodka.model.unity;

import com.ixtefen.android.vodka.model.ErrorCode;

/**
 * Result of one reconnect attempt sent to Unity (OnReconnectResult). retryCount is the attempt
 * number in the current cycle; maxRetryCount is -1 for no limit. Success unless an error code is
 * set.
 */
public class ReconnectResult extends BaseResult {
    private final int retryCount;
    private final int maxRetryCount;

    public ReconnectResult(int retryCount, int maxRetryCount) {
        this.retryCount = retryCount;
        this.maxRetryCount = maxRetryCount;
    }

    public void setErrorCode(ErrorCode errorCode) {
        resultCode = errorCode.getCode();
        message = errorCode.name();
    }
}
