/*
 * Carries a result code and message to Unity; the no-argument constructor fills in the success
 * code with an empty message, and subclasses overwrite both fields directly.
 */
package com.ixtefen.android.vodka.model.unity;

import com.ixtefen.android.vodka.model.ErrorCode;

/**
 * Result sent to Unity as JSON ({"message":...,"resultCode":...}). The no-argument form means
 * success.
 */
public class BaseResult {
    protected String message;
    protected int resultCode;

    public BaseResult() {
        this(ErrorCode.SUCCESS.getCode(), "");
    }

    public BaseResult(int resultCode, String message) {
        this.resultCode = resultCode;
        this.message = message;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }
}
