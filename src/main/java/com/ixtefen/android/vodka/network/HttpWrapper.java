/*
 * Keeps one OkHttpClient for the whole process, so all requests share its connection pool and
 * timeouts; calls run synchronously, so callers must stay off the Android main thread.
 */
package com.ixtefen.android.vodka.network;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The SDK's one HTTP client, shared by login, event reporting and uploads.
 */
public final class HttpWrapper {
    /**
     * Connects within 10 s and allows 30 s between reads or writes.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    private HttpWrapper() {
    }

    /** Runs the request on the calling thread; the caller closes the response. */
    public static Response execute(Request request) throws IOException {
        return CLIENT.newCall(request).execute();
    }
}
