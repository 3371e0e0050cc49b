/*
 * Defines the single callback through which login hands back its result code and message.
 */
package com.ixtefen.android.vodka;

/**
 * Result of {@link IVodkaApi#login}: code is an {@link com.ixtefen.android.vodka.model.ErrorCode}
 * code, 0 on success. Delivered on the main thread.
 */
public interface InitCallback {
    void onResult(int code, String message);
}
