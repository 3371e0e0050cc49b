/*
 * Drives the Bluetooth SCO link for one owner. start requests SCO and arms a timeout on the
 * handler, which reports a setup failure unless markConnected arrives first;
 * activateCommunicationRoute then selects the link, and releaseCommunicationRoute tears it down.
 * The connected flag is the shared state: the owner sets it through markConnected and
 * markDisconnected, and release clears it. Each platform call is wrapped, so a RuntimeException is
 * logged and becomes false or a failure report instead of propagating.
 */
package com.ixtefen.android.vodka.audio.bluetooth;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;

import timber.log.Timber;

/**
 * The SCO link of {@link BluetoothAudioRouteController}: starts and stops Bluetooth SCO, selects a
 * Bluetooth communication device on Android 12+, and reports a start that never connects as a
 * route setup failure.
 */
class BluetoothScoAudioController {

    private static final String TAG = "BluetoothScoAudioController";

    /** How long a started SCO link may take to connect. */
    private static final long SCO_CONNECT_TIMEOUT_MS = 4000;

    private final AudioManager audioManager;
    private final Handler handler;
    private final BluetoothAudioRouteController owner;

    /**
     * volatile, so a value written by markConnected or markDisconnected is seen by the timeout
     * runnable and other readers without locking.
     */
    private volatile boolean connected = false;
    /**
     * The armed timeout is kept so that a later start, markConnected or release can remove it from
     * the handler; null when none is armed.
     */
    private Runnable pendingConnectTimeout;

    BluetoothScoAudioController(
            @NonNull AudioManager audioManager,
            @NonNull Handler handler,
            @NonNull BluetoothAudioRouteController owner
    ) {
        this.audioManager = audioManager;
        this.handler = handler;
        this.owner = owner;
    }

    boolean isConnected() {
        return connected;
    }

    /**
     * Cancelling here keeps the pending timeout from reporting a failure for a link that did
     * connect.
     */
    void markConnected() {
        connected = true;
        cancelConnectTimeout();
    }

    void markDisconnected() {
        connected = false;
    }

    /**
     * Returns false both when the mode differs and when the query throws, so callers cannot tell
     * the two cases apart.
     */
    boolean isCommunicationModeActive() {
        try {
            return audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION;
        } catch (RuntimeException e) {
            Timber.tag(TAG).i(e, "Failed to query audio mode");
            return false;
        }
    }

    /** Requests the SCO link; the result arrives as ACTION_SCO_AUDIO_STATE_UPDATED. */
    void start(int routingVersion) {
        try {
            // Both calls sit in one try: if either throws, the owner gets an immediate setup
            // failure for this routingVersion and no timeout is armed.
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } catch (RuntimeException e) {
            Timber.tag(TAG).i(e, "Failed to start Bluetooth SCO");
            owner.notifyRouteSetupFailed(routingVersion);
            return;
        }
        // Drops any timeout left by an earlier start, so two starts in a row leave only one
        // pending timeout.
        cancelConnectTimeout();
        // The runnable clears its own reference first. It then reports a failure only if connected
        // is still false after 4000 ms, and it passes the routingVersion captured at start so the
        // owner can recognise a failure that belongs to an older session.
        pendingConnectTimeout = () -> {
            pendingConnectTimeout = null;
            if (!connected) {
                Timber.tag(TAG).i("Bluetooth SCO did not connect in %d ms", SCO_CONNECT_TIMEOUT_MS);
                owner.notifyRouteSetupFailed(routingVersion);
            }
        };
        handler.postDelayed(pendingConnectTimeout, SCO_CONNECT_TIMEOUT_MS);
    }

    /** Selects the Bluetooth communication device (Android 12+) or the connected SCO link. */
    boolean activateCommunicationRoute() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12+ the first listed SCO or BLE headset device wins and its
                // setCommunicationDevice result is returned; if none is listed, control falls
                // through to the SCO check below.
                for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
                    if (isCommunicationDevice(device)) {
                        return audioManager.setCommunicationDevice(device);
                    }
                }
            }
            // Below Android 12 this is the only path: the route counts as active only after the
            // SCO link has been marked connected.
            if (connected) {
                audioManager.setBluetoothScoOn(true);
                return true;
            }
        } catch (RuntimeException e) {
            Timber.tag(TAG).i(e, "Failed to activate Bluetooth communication route");
        }
        return false;
    }

    void releaseCommunicationRoute() {
        // Cancelled first, so a timeout that is still pending cannot report a setup failure after
        // the route was given up.
        cancelConnectTimeout();
        try {
            // Only a Bluetooth device is cleared, so a communication device that another route
            // selected is left alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && isCommunicationDevice(audioManager.getCommunicationDevice())) {
                audioManager.clearCommunicationDevice();
            }
            // Checks isBluetoothScoOn as well as connected, so a link that start switched on but
            // that was never marked connected is also stopped.
            if (connected || audioManager.isBluetoothScoOn()) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        } catch (RuntimeException e) {
            Timber.tag(TAG).i(e, "Failed to release Bluetooth SCO route");
        }
        // Reset even when a platform call threw, so the controller never stays marked connected
        // after release.
        connected = false;
    }

    boolean hasBluetoothCommunicationDevice() {
        // Below Android 12 there is no communication device list, so this always reports false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }
        try {
            for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
                if (isCommunicationDevice(device)) {
                    return true;
                }
            }
        } catch (RuntimeException e) {
            Timber.tag(TAG).i(e, "Failed to query communication devices");
        }
        return false;
    }

    boolean isCommunicationDeviceActive() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12+ asks which device is currently selected; older versions fall back to
                // whether SCO is switched on.
                return isCommunicationDevice(audioManager.getCommunicationDevice());
            }
            return audioManager.isBluetoothScoOn();
        } catch (RuntimeException e) {
            Timber.tag(TAG).i(e, "Failed to query Bluetooth communication device");
            return false;
        }
    }

    boolean isCommunicationDevice(AudioDeviceInfo device) {
        if (device == null) {
            return false;
        }
        int type = device.getType();
        // Both classic SCO and LE audio headsets count as Bluetooth communication devices; null
        // never does.
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLE_HEADSET;
    }

    private void cancelConnectTimeout() {
        if (pendingConnectTimeout != null) {
            handler.removeCallbacks(pendingConnectTimeout);
            pendingConnectTimeout = null;
        }
    }
}
