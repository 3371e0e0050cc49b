/*
 * Sends one file per call. On the network thread it reads the whole file, passes the bytes through
 * EncryptionUtil.encrypt, wraps them as a multipart form part and posts the request through
 * HttpWrapper. The outcome, including a thrown exception, is reported through the callback.
 */
package com.ixtefen.android.vodka.engine;

import com.ixtefen.android.vodka.network.HttpWrapper;
import com.ixtefen.android.vodka.utils.EncryptionUtil;
import com.ixtefen.android.vodka.utils.LogSanitizer;
import com.ixtefen.android.vodka.utils.ThreadUtil;

import java.io.File;
import java.nio.file.Files;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import timber.log.Timber;

/**
 * Uploads recorded audio to the report server: a multipart POST to {@code <report url>/UploadFile}
 * whose "file" part carries the encrypted file under the given name, with the login token as
 * bearer authorization.
 */
public final class Uploader {
    private static final String TAG = "Uploader";
    private static final String UPLOAD_PATH = "/UploadFile";
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    public interface UploadCallback {
        void onSuccess(String response);

        void onFailure(String message);
    }

    private Uploader() {
    }

    /** Runs on the network thread; the callback is called there too. */
    public static void uploadReported(String token, String reportUrl, String fileName, File file, UploadCallback callback) {
        // The whole send runs on the network thread, so the caller gets control back at once.
        ThreadUtil.runOnNetworkThread(() -> {
            try {
                // The file is read in full, so memory use grows with its size.
                byte[] body = EncryptionUtil.encrypt(Files.readAllBytes(file.toPath()));
                RequestBody multipart = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", fileName, RequestBody.create(body, OCTET_STREAM))
                        .build();
                Request request = new Request.Builder()
                        .url(reportUrl + UPLOAD_PATH)
                        .header("X-GA", "v1 1")
                        .header("Authorization", "bearer " + token)
                        .post(multipart)
                        .build();
                Timber.tag(TAG).d("Uploading %s (%d bytes) to %s", fileName, file.length(),
                        LogSanitizer.redactSensitiveLog(reportUrl));
                // try-with-resources closes the response whatever the outcome.
                try (Response response = HttpWrapper.execute(request)) {
                    // The body is read before the status check, so a failure message can include
                    // the server's text.
                    String text = response.body() != null ? response.body().string() : "";
                    if (response.isSuccessful()) {
                        callback.onSuccess(text);
                    } else {
                        // A non-2xx status gives a message made of the status code and the body,
                        // such as HTTP 500: followed by the body text.
                        callback.onFailure("HTTP " + response.code() + ": " + text);
                    }
                }
            } catch (Exception e) {
                // Any exception from reading, encrypting or sending becomes a failure message
                // built from the exception's class name and message.
                callback.onFailure(e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        });
    }
}
