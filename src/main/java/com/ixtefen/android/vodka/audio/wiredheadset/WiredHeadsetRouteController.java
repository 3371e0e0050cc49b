/*
 * Implements the wired-headset route for AudioManager. Plug broadcasts become posted onRouteReady
 * and onRouteLost callbacks tagged with the routingVersion passed in. The active flag is set only
 * by a successful activateRoute and is cleared by unplug, deactivateRoute or restoreIdleRoute.
 * Availability is read live from the platform output device list each time, not cached.
 */
package com.ixtefen.android.vodka.audio.wiredheadset;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.ixtefen.android.vodka.audio.AudioRouteController;

import timber.log.Timber;

/**
 * Routes communication audio to a wired (3.5 mm or USB) headset. Plugging reports the route ready,
 * unplugging reports it lost; activation selects the headset as communication device on
 * Android 12+ and turns the speakerphone off before that.
 */
public class WiredHeadsetRouteController implements AudioRouteController {

    private static final String TAG = "WiredHeadsetRouteController";

    private final AudioManager audioManager;
    private final Handler handler;
    private final Callback callback;

    /**
     * True after a successful activateRoute until unplug, deactivateRoute or restoreIdleRoute; a
     * plug event alone never sets it.
     */
    private boolean active = false;

    public WiredHeadsetRouteController(
            @NonNull AudioManager audioManager,
            @NonNull Handler handler,
            @NonNull Callback callback
    ) {
        this.audioManager = audioManager;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void addRouteChangeActionsTo(@NonNull IntentFilter filter) {
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
    }

    @Override
    public boolean handleRouteChangeIntent(@NonNull Context context, @NonNull Intent intent, int routingVersion) {
        if (!AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            return false;
        }
        // The plug broadcast carries 1 for plugged and 0 for unplugged; a missing extra yields -1,
        // which reports nothing but is still counted as handled.
        int state = intent.getIntExtra("state", -1);
        Timber.tag(TAG).d("Headset plug state = %d", state);
        if (state == 1) {
            // Posted so the device list has caught up with the plug event when the route is used.
            handler.post(() -> callback.onRouteReady(this, "wiredHeadsetPlugged", routingVersion));
        } else if (state == 0) {
            // Cleared at once rather than in the posted callback, so isRouteActiveOrPending turns
            // false before the loss report runs.
            active = false;
            handler.post(() -> callback.onRouteLost(this, "wiredHeadsetUnplugged", routingVersion));
        }
        return true;
    }

    @Override
    public void startRouteMonitoring(int routingVersion) {
        // Plug events arrive through the receiver whether or not monitoring runs; there is no
        // profile or link to set up.
    }

    @Override
    public void stopRouteMonitoring() {
    }

    @Override
    public void restoreIdleRoute() {
        // Only drops the flag; a communication device that is still selected is left for
        // deactivateRoute to clear.
        active = false;
    }

    @Override
    public boolean isRouteAvailable() {
        try {
            // Scans the current outputs on every call; any wired headset, wired headphones or USB
            // headset makes the route available.
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (isWiredDevice(device)) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException e) {
            Timber.tag(TAG).i(e, "Failed to query wired output devices");
            // A failing query reads as no headset, so activateRoute returns false instead of
            // trying.
            return false;
        }
    }

    @Override
    public boolean isRouteActiveOrPending() {
        // Needs the device to still be listed as well as the flag, so a headset removed without a
        // broadcast stops counting as active.
        return active && isRouteAvailable();
    }

    @Override
    public boolean shouldWaitBeforeUsingSpeaker() {
        // A wired device is listed as soon as it is plugged in; there is nothing to wait for.
        return false;
    }

    @Override
    public boolean activateRoute(int routingVersion) {
        if (!isRouteAvailable()) {
            return false;
        }
        try {
            // The speakerphone is switched off before the headset is selected, so output does not
            // stay on the speaker.
            audioManager.setSpeakerphoneOn(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
                    if (isWiredDevice(device)) {
                        // The first wired device in the communication list is chosen. active takes
                        // the platform's answer, so a refused selection leaves the route inactive
                        // and returns false.
                        active = audioManager.setCommunicationDevice(device);
                        return active;
                    }
                }
            }
            // Below Android 12, or with no wired communication device listed, the platform
            // routes to the headset on its own once the speaker is off.
            active = true;
            return true;
        } catch (RuntimeException e) {
            Timber.tag(TAG).i(e, "Failed to activate wired headset route");
            // active keeps its previous value when a platform call throws.
            return false;
        }
    }

    @Override
    public void deactivateRoute(int routingVersion) {
        active = false;
        // Below Android 12 no communication device was selected, so clearing the flag is all there
        // is to undo.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        try {
            // Cleared only when the selected device is wired, so a Bluetooth device chosen in the
            // meantime stays selected.
            if (isWiredDevice(audioManager.getCommunicationDevice())) {
                audioManager.clearCommunicationDevice();
            }
        } catch (RuntimeException e) {
            Timber.tag(TAG).i(e, "Failed to clear wired communication device");
        }
    }

    @Override
    public boolean matchesAnyAudioDevice(AudioDeviceInfo[] audioDevices) {
        // A null array matches nothing.
        if (audioDevices == null) {
            return false;
        }
        for (AudioDeviceInfo device : audioDevices) {
            if (isWiredDevice(device)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isWiredDevice(AudioDeviceInfo device) {
        if (device == null) {
            return false;
        }
        int type = device.getType();
        return type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || type == AudioDeviceInfo.TYPE_USB_HEADSET;
    }
}
