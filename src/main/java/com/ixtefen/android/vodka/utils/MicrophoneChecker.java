/*
 * Combines a hardware check and a runtime permission check; both must pass, and a null context
 * yields false rather than throwing.
 */
package com.ixtefen.android.vodka.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Tells whether the app can capture audio: the device has a microphone and RECORD_AUDIO is
 * granted.
 */
public final class MicrophoneChecker {

    private MicrophoneChecker() {
    }

    public static boolean isMicrophoneAvailable(Context context) {
        if (context == null) {
            return false;
        }
        // The feature check runs first, so on devices without a microphone the permission is never
        // queried.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
                && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }
}
