/*
 * Routes call audio through a Bluetooth headset by tracking three signals (the HEADSET profile
 * proxy, the adapter's HEADSET connection state and the SCO link) and reports readiness, loss,
 * status changes and setup failure to a Callback. Broadcasts registered in addRouteChangeActionsTo
 * are dispatched by handleRouteChangeIntent to the SCO and ACL handlers. startRouteMonitoring
 * requests a proxy and then polls on the handler until a route appears or the retries run out.
 * Starting SCO and choosing the communication device are delegated to BluetoothScoAudioController.
 * The retry counters and the waiting flag are shared between direct calls and runnables posted to
 * the handler, and every callback carries the routingVersion that was passed in.
 */
package com.ixtefen.android.vodka.audio.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.ixtefen.android.vodka.audio.AudioRouteController;

import java.util.List;

import timber.log.Timber;

public class BluetoothAudioRouteController implements AudioRouteController {

    private static final String TAG = "BluetoothAudioRouteController";

    /**
     * After an SCO drop in communication mode, SCO is restarted at most this many times,
     * SCO_RETRY_DELAY_MS apart. The count is reset when SCO connects and when monitoring starts or
     * stops.
     */
    private static final int SCO_RETRY_MAX = 3;

    private static final long SCO_RETRY_DELAY_MS = 1000;

    /**
     * With one immediate check and then this many delayed checks, 1000 ms apart, readiness polling
     * gives up about 8 seconds after it starts.
     */
    private static final int PROFILE_READY_RETRY_MAX = 8;

    private static final long PROFILE_READY_RETRY_DELAY_MS = 1000;

    private final Context context;
    private final Handler handler;
    private final Callback callback;
    private final BluetoothScoAudioController scoAudioController;

    /**
     * This may be null on a device without Bluetooth, so every use checks it first.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * This is set only in onServiceConnected for the current listener and cleared on profile
     * disconnect or on close.
     */
    private BluetoothProfile bluetoothHeadset;
    /** The listener of the latest proxy request; a proxy that reaches any other is closed. */
    private BluetoothProfile.ServiceListener headsetProfileListener;

    /**
     * This gates the polling loop: clearing it makes any pending poll return at its next run. It
     * also gates shouldWaitBeforeUsingSpeaker.
     */
    private boolean waitingForBluetoothProfileReady = false;

    private int profileReadyRetryCount = 0;

    private int scoRetryCount = 0;

    public BluetoothAudioRouteController(
            @NonNull Context context,
            @NonNull AudioManager audioManager,
            @NonNull Handler handler,
            @NonNull Callback callback
    ) {
        // The application context is kept because it is used for the proxy request and the
        // permission checks, long after construction.
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.callback = callback;
        this.scoAudioController = new BluetoothScoAudioController(
                audioManager,
                handler,
                this
        );
        // Returns null when the device has no Bluetooth adapter.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void addRouteChangeActionsTo(@NonNull IntentFilter filter) {
        // These three actions must stay in step with the branches in handleRouteChangeIntent.
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    }

    @Override
    public boolean handleRouteChangeIntent(
            @NonNull Context context,
            @NonNull Intent intent,
            int routingVersion
    ) {
        // Returns true only for the three registered actions. Any other action returns false,
        // meaning the intent was not consumed.
        final String action = intent.getAction();
        if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
            handleScoAudioStateUpdated(intent, routingVersion);
            return true;
        }

        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            handleBluetoothDeviceConnected(routingVersion);
            return true;
        }

        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            handleBluetoothDeviceDisconnected(routingVersion);
            return true;
        }

        return false;
    }

    @Override
    public void startRouteMonitoring(int routingVersion) {
        // The flag must be set before the first poll, because waitForBluetoothProfileReady returns
        // at once while it is false.
        resetProfileReadyRetryCount();
        resetScoRetryCount();
        startWaitingForBluetoothProfileReady();
        requestBluetoothHeadsetProfile(routingVersion);
        waitForBluetoothProfileReady(routingVersion);
    }

    @Override
    public void stopRouteMonitoring() {
        // Clearing the flag stops pending polls. Closing the proxy also drops the listener, so a
        // proxy that arrives late is closed.
        resetProfileReadyRetryCount();
        resetScoRetryCount();
        stopWaitingForBluetoothProfileReady();
        closeHeadsetProfileProxy();
    }

    @Override
    public void restoreIdleRoute() {
        scoAudioController.releaseCommunicationRoute();
    }

    @Override
    public boolean isRouteAvailable() {
        // Any one source is enough. The adapter's profile state can report a headset before the
        // proxy has connected.
        return isHeadsetAvailable()
                || scoAudioController.hasBluetoothCommunicationDevice()
                || isHeadsetConnectedByAdapter();
    }

    @Override
    public boolean isRouteActiveOrPending() {
        // Also counts an SCO link or an active communication device even when no headset is
        // currently seen.
        return isRouteAvailable() || scoAudioController.isConnected() || scoAudioController.isCommunicationDeviceActive();
    }

    @Override
    public boolean shouldWaitBeforeUsingSpeaker() {
        // True only while polling and a headset is already reported. The caller then holds off the
        // speaker until a poll turns this into a ready route.
        return waitingForBluetoothProfileReady && (isHeadsetConnectedByAdapter() || scoAudioController.hasBluetoothCommunicationDevice());
    }

    /**
     * 在通信模式且 Bluetooth 设备可用时激活 Bluetooth SCO 通话路由。
     */
    @Override
    public boolean activateRoute(int routingVersion) {
        // Activation goes ahead if a headset is seen, or if SCO is already connected.
        if (!isRouteAvailable() && !scoAudioController.isConnected()) {
            Timber.tag(TAG).d("Skip Bluetooth communication route activation: no headset");
            return false;
        }

        // Polling stops here because the route is being decided now, and a later poll would only
        // send a duplicate ready.
        stopWaitingForBluetoothProfileReady();

        // Outside communication mode any existing route is released instead of being activated.
        if (!scoAudioController.isCommunicationModeActive()) {
            Timber.tag(TAG).d("Skip Bluetooth communication route outside communication mode");
            scoAudioController.releaseCommunicationRoute();

            return false;
        }

        // With neither a communication device nor an SCO link, SCO is started asynchronously and
        // true is returned. The outcome arrives later as an SCO state broadcast. Otherwise the
        // result of activating the existing route is returned.
        if (!scoAudioController.hasBluetoothCommunicationDevice() && !scoAudioController.isConnected()) {
            scoAudioController.start(routingVersion);
            return true;
        } else {
            return scoAudioController.activateCommunicationRoute();
        }
    }

    /**
     * 释放 Bluetooth SCO 通话路由。
     */
    @Override
    public void deactivateRoute(int routingVersion) {
        scoAudioController.releaseCommunicationRoute();
    }

    @Override
    public boolean matchesAnyAudioDevice(AudioDeviceInfo[] audioDevices) {
        // A null array matches nothing.
        if (audioDevices == null) {
            return false;
        }

        for (AudioDeviceInfo audioDevice : audioDevices) {
            if (scoAudioController.isCommunicationDevice(audioDevice)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 同步 Bluetooth SCO 连接状态。
     */
    private void handleScoAudioStateUpdated(@NonNull Intent intent, int routingVersion) {
        // A missing extra gives -1, which matches neither branch, so it is ignored. So are states
        // such as connecting.
        final int state = intent.getIntExtra(
                AudioManager.EXTRA_SCO_AUDIO_STATE,
                -1
        );
        Timber.tag(TAG).d("SCO state = %s", state);

        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            handleScoConnected(routingVersion);
            return;
        }

        if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
            handleScoDisconnected(routingVersion);
        }
    }

    private void handleScoConnected(int routingVersion) {
        // SCO that comes up outside communication mode is released and reported only as a status
        // change, never as ready.
        if (!scoAudioController.isCommunicationModeActive()) {
            Timber.tag(TAG).d("Release SCO connected outside communication mode");
            scoAudioController.releaseCommunicationRoute();
            notifyRouteStatusChanged("bluetoothScoConnectedInMediaMode", routingVersion);
            return;
        }

        // The count is reset so that a later drop gets the full three retries.
        scoAudioController.markConnected();
        scoRetryCount = 0;

        notifyRouteReady("bluetoothScoConnected", routingVersion);
    }

    private void handleScoDisconnected(int routingVersion) {
        // The link is marked down before the mode check, so the state is right in either branch.
        scoAudioController.markDisconnected();

        if (!scoAudioController.isCommunicationModeActive()) {
            notifyRouteStatusChanged("bluetoothScoDisconnectedInMediaMode", routingVersion);
            return;
        }

        // The retry is scheduled, or setup failure reported, before the generic status change goes
        // out.
        retryScoIfNeeded(routingVersion);
        notifyRouteStatusChanged("bluetoothScoDisconnected", routingVersion);
    }

    private void handleBluetoothDeviceConnected(int routingVersion) {
        Timber.tag(TAG).d("Bluetooth device connected, wait for headset profile");
        // The readiness count is reset here but the SCO retry count is not. Polling restarts with
        // a fresh proxy request.
        resetProfileReadyRetryCount();
        startWaitingForBluetoothProfileReady();
        requestBluetoothHeadsetProfile(routingVersion);
        waitForBluetoothProfileReady(routingVersion);

        // Unlike the notify helpers, this status change is delivered through the handler rather
        // than inline.
        handler.post(() -> callback.onRouteStatusChanged(
                this,
                "bluetoothDeviceConnected",
                routingVersion
        ));
    }

    private void handleBluetoothDeviceDisconnected(int routingVersion) {
        Timber.tag(TAG).d("Bluetooth device disconnected");
        // Another device (a watch, say) leaving keeps the route of a headset still connected.
        if (isHeadsetAvailable() || isHeadsetConnectedByAdapter()) {
            return;
        }
        // When no headset is left, polling stops and the route is released. The loss is reported
        // one second later on the handler.
        stopWaitingForBluetoothProfileReady();
        scoAudioController.releaseCommunicationRoute();

        handler.postDelayed(
                () -> callback.onRouteLost(
                        this,
                        "bluetoothDeviceDisconnected",
                        routingVersion
                ),
                1000
        );
    }

    private void startWaitingForBluetoothProfileReady() {
        waitingForBluetoothProfileReady = true;
    }

    private void stopWaitingForBluetoothProfileReady() {
        waitingForBluetoothProfileReady = false;
    }

    private void resetProfileReadyRetryCount() {
        profileReadyRetryCount = 0;
    }

    private void resetScoRetryCount() {
        scoRetryCount = 0;
    }

    /**
     * Each run checks availability once, then either reports ready, reschedules itself or reports
     * loss.
     */
    private void waitForBluetoothProfileReady(int routingVersion) {
        if (!waitingForBluetoothProfileReady) {
            return;
        }

        // Finding a route ends the wait and resets the count, so the next wait starts from zero.
        if (isRouteAvailable()) {
            stopWaitingForBluetoothProfileReady();
            resetProfileReadyRetryCount();
            Timber.tag(TAG).d("Bluetooth communication route available");
            notifyRouteReady("bluetoothProfileReady", routingVersion);
            return;
        }

        // Example: the route is not found on the first check at count 0, which posts retry 1.
        // Retries keep being posted until count 8, when the check at about 8 s reports
        // bluetoothProfileRetryExhausted.
        if (profileReadyRetryCount < PROFILE_READY_RETRY_MAX) {
            profileReadyRetryCount++;
            Timber.tag(TAG).d("Bluetooth headset profile not ready, retry %d", profileReadyRetryCount);
            handler.postDelayed(
                    () -> waitForBluetoothProfileReady(routingVersion),
                    PROFILE_READY_RETRY_DELAY_MS
            );
        } else {
            Timber.tag(TAG).i("Bluetooth headset profile not ready after max retries");
            stopWaitingForBluetoothProfileReady();
            resetProfileReadyRetryCount();
            notifyRouteLost("bluetoothProfileRetryExhausted", routingVersion);
        }
    }

    private void retryScoIfNeeded(int routingVersion) {
        if (!scoAudioController.isCommunicationModeActive()) {
            Timber.tag(TAG).d("Skip SCO retry outside communication mode");
            return;
        }

        // When no headset is available, setup fails at once without using a retry.
        if (!isRouteAvailable()) {
            Timber.tag(TAG).d("Skip SCO retry: no connected Bluetooth headset");
            notifyRouteSetupFailed(routingVersion);
            return;
        }

        // Example: after three retries have been scheduled, the fourth drop reports setup failure
        // instead.
        if (scoRetryCount >= SCO_RETRY_MAX) {
            Timber.tag(TAG).i("SCO retry limit reached");
            notifyRouteSetupFailed(routingVersion);
            return;
        }

        scoRetryCount++;
        Timber.tag(TAG).d("Retry SCO %s", scoRetryCount);

        // The delayed restart uses the routingVersion of the disconnect that triggered it.
        handler.postDelayed(
                () -> scoAudioController.start(routingVersion),
                SCO_RETRY_DELAY_MS
        );
    }

    private void requestBluetoothHeadsetProfile(int routingVersion) {
        if (bluetoothAdapter == null) {
            return;
        }

        // Any held proxy is closed first because each monitoring start and each ACL connect
        // requests a fresh HEADSET proxy, and the new one replaces the field when
        // onServiceConnected fires. A proxy that comes to an earlier request, or after monitoring
        // stopped, is closed at once.
        closeHeadsetProfileProxy();
        bluetoothAdapter.getProfileProxy(
                context,
                headsetProfileListener = new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        if (profile == BluetoothProfile.HEADSET && headsetProfileListener != this) {
                            bluetoothAdapter.closeProfileProxy(profile, proxy);
                        } else if (profile == BluetoothProfile.HEADSET) {
                            Timber.tag(TAG).d("Bluetooth headset profile connected");
                            bluetoothHeadset = proxy;
                            // Ready is reported only if a route is visible. Otherwise any running
                            // poll keeps waiting.
                            if (isRouteAvailable()) {
                                notifyRouteReady("bluetoothProfileConnected", routingVersion);
                            }
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                        if (profile == BluetoothProfile.HEADSET) {
                            Timber.tag(TAG).d("Bluetooth headset profile disconnected");
                            bluetoothHeadset = null;
                            // Dropping the proxy is reported as a route loss.
                            notifyRouteLost("bluetoothProfileDisconnected", routingVersion);
                        }
                    }
                },
                BluetoothProfile.HEADSET
        );
    }

    private void closeHeadsetProfileProxy() {
        // The listener is cleared even when no proxy is held, so a proxy still pending for an
        // earlier request is closed when it arrives.
        headsetProfileListener = null;
        if (bluetoothHeadset == null) {
            return;
        }

        Timber.tag(TAG).d("Closing Bluetooth headset profile proxy");
        try {
            if (bluetoothAdapter != null) {
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
            }
        } catch (Exception e) {
            Timber.tag(TAG).i(e, "Failed to close Bluetooth profile proxy");
        } finally {
            // The field is cleared even if closing throws, so the proxy is never closed twice.
            bluetoothHeadset = null;
        }
    }

    private boolean isHeadsetAvailable() {
        if (bluetoothHeadset == null) {
            return false;
        }

        // On Android 12 and later, querying connected devices needs BLUETOOTH_CONNECT. Without it
        // this answers false instead of attempting the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            Timber.tag(TAG).i("Missing BLUETOOTH_CONNECT permission, skip connected headset query");
            return false;
        }

        try {
            final List<BluetoothDevice> devices = bluetoothHeadset.getConnectedDevices();
            // A null or empty device list means no headset.
            return devices != null && !devices.isEmpty();
        } catch (SecurityException e) {
            Timber.tag(TAG).i(e, "Missing permission while querying Bluetooth headset devices");
            return false;
        } catch (Exception e) {
            Timber.tag(TAG).i(e, "Failed to query Bluetooth headset devices");
            return false;
        }
    }

    private boolean isHeadsetConnectedByAdapter() {
        if (bluetoothAdapter == null) {
            return false;
        }

        // This is the same permission gate, but it returns false silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        try {
            // This is the adapter-wide HEADSET state, so any connected headset counts, whether or
            // not the proxy is held.
            return bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                    == BluetoothProfile.STATE_CONNECTED;
        } catch (Exception e) {
            Timber.tag(TAG).i(e, "Failed to query Bluetooth headset profile state");
            return false;
        }
    }

    /**
     * The notify helpers are package-private and call the callback synchronously on the caller's
     * thread.
     */
    void notifyRouteReady(@NonNull String reason, int routingVersion) {
        callback.onRouteReady(this, reason, routingVersion);
    }

    void notifyRouteLost(@NonNull String reason, int routingVersion) {
        callback.onRouteLost(this, reason, routingVersion);
    }

    void notifyRouteStatusChanged(@NonNull String reason, int routingVersion) {
        callback.onRouteStatusChanged(this, reason, routingVersion);
    }

    void notifyRouteSetupFailed(int routingVersion) {
        callback.onRouteSetupFailed(this, routingVersion);
    }
}
