/*
 * Wraps a login outcome as an ErrorCode, a message and optional data, together with HTTP status
 * and timing details.
 */
package com.ixtefen.android.vodka.model;

/**
 * Outcome of a MajorLogin request. responseCode is the HTTP status and durationTime the request
 * time in ms; both are 0 when the request failed with an exception.
 */
public class LoginResponseResult {
    public final ErrorCode code;
    public final String msg;
    public final LoginResponseData data;
    public final int responseCode;
    public final long durationTime;

    public LoginResponseResult(ErrorCode code, String msg, LoginResponseData data, int responseCode, long durationTime) {
        this.code = code;
        this.msg = msg;
        this.data = data;
        this.responseCode = responseCode;
        this.durationTime = durationTime;
    }

    /**
     * Leaves data null, so callers read data only after isSuccess returns true.
     */
    public LoginResponseResult(ErrorCode code, String msg) {
        this(code, msg, null, 0, 0L);
    }

    /**
     * Success is judged by the ErrorCode alone; responseCode is not consulted.
     */
    public boolean isSuccess() {
        return code == ErrorCode.SUCCESS;
    }
}
