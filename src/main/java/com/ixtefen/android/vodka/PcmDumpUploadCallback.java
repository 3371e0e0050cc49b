/*
 * Defines the listener that PcmDumpWrapper drives while it uploads dump files, passing one Status
 * per step.
 */
package com.ixtefen.android.vodka;

/**
 * Progress of a PCM dump upload started by {@link IVodkaApi#uploadPcmDumpFiles}.
 */
public interface PcmDumpUploadCallback {

    /**
     * An upload goes STARTED, then UPLOADING once per file, and ends in SUCCESS, FAILED or
     * CANCELLED.
     */
    enum Status {
        STARTED,
        UPLOADING,
        SUCCESS,
        CANCELLED,
        FAILED
    }

    /**
     * message gives detail for the step: a file count for STARTED, a position such as 2/5 with the
     * file name for UPLOADING, or the error text for FAILED.
     */
    void onStatus(Status status, String message);
}
