/*
 * Switches the Android audio mode between communication mode (microphone on) and normal media mode
 * (microphone off), and hands headset output to an ordered list of route controllers, wired
 * headset then Bluetooth by default. A channel join registers a broadcast receiver and an
 * AudioDeviceCallback; their events and the controllers' own callbacks all end in
 * activateRouteController, releaseRouteController or routeToController, which keep at most one
 * currentRouteController. Two counters drop stale work: routingVersion changes on each join and
 * leave and is checked before any version-tagged callback changes routing, while audioRouteVersion
 * is bumped for each async microphone request so only the newest task posted to the route thread
 * runs. The speakerphone preference is applied to the platform only while no headset route is
 * active or expected, and leaving restores MODE_NORMAL with the speaker off.
 */
package com.ixtefen.android.vodka.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.ixtefen.android.vodka.audio.bluetooth.BluetoothAudioRouteController;
import com.ixtefen.android.vodka.audio.wiredheadset.WiredHeadsetRouteController;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

/**
 * Audio route manager.
 * Microphone on uses MODE_IN_COMMUNICATION; mic off uses MODE_NORMAL for media.
 * Base audio mode setup, idle restore and speakerphone control stay here; concrete
 * routing strategies live in {@link AudioRouteController} implementations.
 */
public class AudioManager {

    private static final String TAG = "AudioManager";

    private final Context context;
    /**
     * Main-thread handler: it delivers AudioDeviceCallback events, is handed to the default
     * controllers, and runs posted device-event work; onChannelLeft clears all of its queued
     * messages.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Daemon worker thread that runs async microphone route updates one at a time, in the order
     * they were posted.
     */
    private final HandlerThread audioRouteThread;

    private final Handler audioRouteHandler;
    /**
     * Order matters: the first matching controller wins in findAvailableRouteController,
     * findControllerForAudioDevices and the broadcast fallback loop.
     */
    private final List<AudioRouteController> routeControllers;
    /**
     * One callback instance is shared by every controller; each call carries the routing version
     * the controller was started with.
     */
    private final AudioRouteController.Callback routeControllerCallback;
    private final android.media.AudioManager audioManager;

    private AudioDeviceCallback audioDeviceCallback;
    private BroadcastReceiver audioReceiver;
    /**
     * The controller that owns the headset route, or null when output follows the speakerphone
     * preference. It is volatile because the route thread and the main thread both read and
     * replace it.
     */
    private volatile AudioRouteController currentRouteController;
    private Runnable headsetRouteChangedListener;
    /**
     * Each async request and each cancel increments this counter. A queued task runs only if its
     * captured value still equals the current one.
     */
    private final AtomicInteger audioRouteVersion = new AtomicInteger(0);

    /**
     * True between startChannelAudioRoute and onChannelLeft. isCurrentRoutingVersion returns false
     * while this is false, so version-tagged callbacks are dropped after a leave even if their
     * version matches.
     */
    private volatile boolean isStarted = false;
    /** Desired microphone audio-route state. */
    private volatile boolean microphoneEnabled = false;

    /** Speakerphone preference applied when mic is on. */
    private volatile boolean speakerphoneOn = true;

    /** Last mode value actually applied. */
    private volatile int lastAppliedAudioMode = android.media.AudioManager.MODE_NORMAL;

    /** Incremented on channel join/leave to ignore stale receiver callbacks. */
    private volatile int routingVersion = 0;
    /**
     * Set only when at least one controller actually started monitoring, so a later setup call can
     * retry if none did.
     */
    private volatile boolean routeMonitoringStarted = false;

    /**
     * Package-private so callers can inject controllers; null selects the wired-then-Bluetooth
     * defaults.
     */
    AudioManager(Context context, List<AudioRouteController> routeControllers) {
        // The application context is kept, so registerReceiver and unregisterReceiver always act
        // on the same long-lived context.
        this.context = context.getApplicationContext();
        this.audioManager = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.audioRouteThread = new HandlerThread("VodkaAudioRoute");
        // A daemon thread does not stop the process from exiting, and the thread is started before
        // its looper is read on the next lines.
        this.audioRouteThread.setDaemon(true);
        this.audioRouteThread.start();
        this.audioRouteHandler = new Handler(audioRouteThread.getLooper());
        // The callback must exist before createDefaultRouteControllers runs, because the default
        // controllers receive it in their constructors.
        this.routeControllerCallback = createRouteControllerCallback();
        // The copy means that later changes to the caller's list cannot change the controllers
        // this manager iterates.
        this.routeControllers = routeControllers == null
                ? createDefaultRouteControllers()
                : Collections.unmodifiableList(new ArrayList<>(routeControllers));
    }

    public AudioManager(Context context) {
        this(context, null);
    }

    AudioRouteController.Callback getRouteControllerCallbackForTesting() {
        return routeControllerCallback;
    }

    /**
     * The microphone always starts off with the speaker preferred. Because the flag is false,
     * applyAudioMode targets MODE_NORMAL before receivers are registered.
     */
    public void onChannelJoined(VodkaNetConfigs configs) {
        microphoneEnabled = false;
        speakerphoneOn = true;
        Timber.tag(TAG).i("[Route] onChannelJoined: mic=%s, speakerOn=%s", microphoneEnabled, speakerphoneOn);

        applyAudioMode();
        // This is a no-op if the channel is already started, so a second join without a leave
        // keeps the existing receiver and callback.
        startChannelAudioRoute();
    }

    /**
     * Queued async updates are cancelled first so that a pending mic-on task cannot put the
     * platform back into communication mode after the leave.
     */
    public void onChannelLeft() {
        cancelPendingAudioRouteUpdates();
        microphoneEnabled = false;
        // The mode is reset even when the channel never started; the remaining teardown only runs
        // for a started channel.
        applyAudioMode();

        if (!isStarted) return;
        isStarted = false;
        // Advancing the version before teardown makes every receiver, device and controller
        // callback already in flight compare unequal and return.
        advanceRoutingVersion();

        Timber.tag(TAG).d("AudioManager onChannelLeft");
        restoreSystemAudioRouteForIdle();

        // 移除所有回调
        handler.removeCallbacksAndMessages(null);

        // Every controller is stopped, whether or not routeMonitoringStarted was set.
        for (AudioRouteController routeController : routeControllers) {
            routeController.stopRouteMonitoring();
        }

        if (audioDeviceCallback != null) {
            audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
            audioDeviceCallback = null;
        }
        if (audioReceiver != null) {
            context.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        currentRouteController = null;
        routeMonitoringStarted = false;
    }

    /**
     * Syncs the microphone intent to AudioManager.
     * Delayed route callbacks read this before applying mic/speaker routing.
     */
    public void setMicrophoneEnabledFlag(boolean enabled) {
        // Only the flag changes. A later applyMicrophoneAudioRouteState(true) still applies the
        // mode, because its early return also requires lastAppliedAudioMode to be
        // MODE_IN_COMMUNICATION.
        microphoneEnabled = enabled;
    }

    /**
     * 动态切换麦克风音频路由。
     * - 麦克风开启时：使用 MODE_IN_COMMUNICATION，并按当前 speakerphone 偏好恢复外放，必要时建立耳机路由。
     * - 麦克风关闭时：释放耳机通信路由，清除耳机通信设备，恢复为 MODE_NORMAL。
     */
    public void applyMicrophoneAudioRouteState(boolean enabled) {
        // Both conditions must hold to skip. For example, if the flag is already true but
        // lastAppliedAudioMode is MODE_NORMAL, the call still goes on and sets the mode.
        if (microphoneEnabled == enabled && isMicrophoneAudioRouteStateApplied(enabled)) {
            Timber.tag(TAG).i("[AudioMode] applyMicrophoneAudioRouteState unchanged: %s", enabled);
            return;
        }
        Timber.tag(TAG).i("[AudioMode] applyMicrophoneAudioRouteState: %s -> %s", microphoneEnabled, enabled);
        // The flag is written before applyAudioMode because that method reads the field, not a
        // parameter. Route setup also refuses to act while the flag is false.
        microphoneEnabled = enabled;

        if (enabled) {
            applyAudioMode();
            // Headset routing is only set up for a started channel, because monitoring and
            // controller callbacks need the join's routing version.
            if (isStarted) {
                setupCommunicationHeadsetRouteIfNeeded();
            }
        } else {
            if (isStarted) {
                releaseCommunicationHeadsetRouteForMediaMode("microphoneDisabled");
            }
            // This runs even for a channel that is not started; it clears the communication device
            // only when that device is a headset type.
            clearHeadsetCommunicationDeviceSafely("microphoneDisabled");
            // 退出之前先把 mode 还回去，避免媒体音还在用通信模式路由。
            applyAudioMode();
        }
    }

    /**
     * Returns whether the platform state already matches the requested microphone state.
     */
    private boolean isMicrophoneAudioRouteStateApplied(boolean enabled) {
        // Without a platform manager nothing can be applied, so the state counts as matched and an
        // unchanged request returns early.
        if (audioManager == null) return true;

        int targetMode = resolveTargetMode(enabled);
        // Compared against the last mode this class set, not the platform's report, so a vendor
        // that reports the mode late does not cause repeated setMode calls.
        if (lastAppliedAudioMode != targetMode) return false;

        if (enabled)
            return isCommunicationOutputRouteApplied(); // 通信模式下外放路由是否正确
        return isMediaAudioRouteStateApplied(); // 解除通信模式下的外放路由是否正确
    }

    /**
     * Returns whether microphone-on local output is already aligned.
     *
     * <p>Mic-off restore is handled by {@link #isMediaAudioRouteStateApplied()}.</p>
     */
    private boolean isCommunicationOutputRouteApplied() {
        // While a headset controller owns output, the speakerphone state is not compared, because
        // speaker routing is deliberately left alone.
        if (currentRouteController != null) {
            return true;
        }

        // A controller still waiting for its headset also counts as aligned, so a repeated mic-on
        // request does not push audio to the speaker.
        if (shouldWaitBeforeUsingSpeaker()) {
            return true;
        }

        return isPlatformSpeakerphoneOn() == speakerphoneOn;
    }

    /**
     * Integer.MIN_VALUE on failure never equals a real mode, so callers comparing it with
     * MODE_NORMAL treat the platform as out of step and try setMode.
     */
    private int getPlatformAudioMode() {
        try {
            return audioManager.getMode();
        } catch (RuntimeException e) {
            Timber.tag(TAG).i(e, "Failed to query audio mode");
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Returns whether the microphone-on to off transition has fully restored
     * a media-oriented audio route.
     */
    private boolean isMediaAudioRouteStateApplied() {
        // Below API 31 the device is always reported as null, so mic-off counts as restored there
        // once the mode matches.
        AudioDeviceInfo communicationDevice = getCommunicationDeviceSafely();
        return communicationDevice == null || isSpeakerCommunicationDevice(communicationDevice);
    }

    private AudioDeviceInfo getCommunicationDeviceSafely() {
        // getCommunicationDevice exists only from API 31 (S).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null;
        try {
            return audioManager.getCommunicationDevice();
        } catch (RuntimeException e) {
            Timber.tag(TAG).i(e, "Failed to query communication device");
            return null;
        }
    }

    /**
     * Applies the route update on the serial audio route worker.
     *
     * <p>The task version is assigned before the update is posted, so only the
     * latest microphone request continues before and after the before/after tasks run.</p>
     */
    public void applyMicrophoneAudioRouteStateAsync(boolean enabled, String reason, Runnable afterTask) {
        // Convenience overload with no before-task.
        applyMicrophoneAudioRouteStateAsync(enabled, reason, null, afterTask);
    }

    public void applyMicrophoneAudioRouteStateAsync(boolean enabled,
                                                    String reason,
                                                    Runnable beforeTask,
                                                    Runnable afterTask) {
        // The version is taken on the caller's thread before posting. For example, calls for true
        // and then false get versions 5 and 6; when task 5 runs it sees 6 and returns without
        // running either of its tasks.
        int version = audioRouteVersion.incrementAndGet();
        audioRouteHandler.post(() -> {
            if (!isCurrentAudioRouteVersion(version)) {
                Timber.tag(TAG).d("Ignore stale microphone route update: enabled=%s, reason=%s", enabled, reason);
                return;
            }
            // The before-task runs on the route thread. The version is checked again afterwards
            // because a newer request or a cancel can arrive while it runs.
            runRouteUpdateTask(beforeTask, "before", enabled, reason);

            if (!isCurrentAudioRouteVersion(version)) {
                Timber.tag(TAG).d("Ignore stale microphone route update after before task: enabled=%s, reason=%s",
                        enabled,
                        reason);
                return;
            }

            // After this second check passes, the route change and the after-task both run with no
            // further version check.
            applyMicrophoneAudioRouteState(enabled);
            runRouteUpdateTask(afterTask, "after", enabled, reason);
        });
    }

    /**
     * The increment stops a task that is already running at its next version check; the removal
     * drops every task still queued on the route handler.
     */
    public void cancelPendingAudioRouteUpdates() {
        audioRouteVersion.incrementAndGet();
        audioRouteHandler.removeCallbacksAndMessages(null);
    }

    private boolean isCurrentAudioRouteVersion(int version) {
        return version == audioRouteVersion.get();
    }

    /** Isolates delayed-task exceptions so the audio route worker keeps running. */
    private void runRouteUpdateTask(Runnable task, String stage, boolean enabled, String reason) {
        // A null task is skipped. Only RuntimeException is caught, so an Error still escapes the
        // posted runnable.
        if (task == null) return;
        try {
            task.run();
        } catch (RuntimeException e) {
            Timber.tag(TAG)
                    .i(e, "Failed to run %s microphone route task: enabled=%s, reason=%s", stage, enabled, reason);
        }
    }

    /**
     * Called from notifyHeadsetRouteChanged on whichever thread triggered the route change;
     * exceptions it throws are caught and logged there.
     */
    public void setHeadsetRouteChangedListener(Runnable headsetRouteChangedListener) {
        this.headsetRouteChangedListener = headsetRouteChangedListener;
    }

    public boolean isMicrophoneEnabled() {
        return microphoneEnabled;
    }

    /**
     * Speakerphone preference used when microphone is on.
     */
    public boolean isSpeakerphoneOn() {
        return speakerphoneOn;
    }

    private void startChannelAudioRoute() {
        if (isStarted) return;
        isStarted = true;
        advanceRoutingVersion();
        // The receiver and the device callback capture this value, so after a leave or a rejoin
        // their events fail isCurrentRoutingVersion and are ignored.
        final int version = routingVersion;

        Timber.tag(TAG).d("AudioManager onChannelJoined");

        IntentFilter intentFilter = new IntentFilter();
        // The filter is the union of every controller's actions, because one receiver serves all
        // controllers.
        for (AudioRouteController routeController : routeControllers) {
            routeController.addRouteChangeActionsTo(intentFilter);
        }
        audioReceiver = createAudioReceiver(version);
        context.registerReceiver(audioReceiver, intentFilter);

        audioDeviceCallback = createAudioDeviceCallback(version);
        // Device events are delivered on the main-thread handler, the same thread that later runs
        // the activate and release work they post.
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, handler);

        // onChannelJoined clears the flag just before this call, so on that path headset setup
        // waits for a later applyMicrophoneAudioRouteState(true).
        if (microphoneEnabled) {
            setupCommunicationHeadsetRouteIfNeeded();
        }
    }

    /**
     * Returns whether a headset route is present, expected to be present, or still
     * reserved by a route controller. In this state the app must not switch to speaker.
     */
    public boolean isHeadsetAudioRouteActiveOrExpected() {
        // getCurrentRouteController also drops a current controller that is no longer active,
        // pending or waiting, so this check can clear the field.
        if (getCurrentRouteController() != null) {
            return true;
        }

        // Any one controller that has a device, has a route active or pending, or is waiting for a
        // route is enough to block the speaker.
        for (AudioRouteController routeController : routeControllers) {
            if (routeController.isRouteAvailable()
                    || routeController.isRouteActiveOrPending()
                    || routeController.shouldWaitBeforeUsingSpeaker()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The result is a [type, detail] pair for event logs. The platform communication device takes
     * priority, then speakerphone, Bluetooth SCO and wired state.
     */
    public String[] getAudioRouteFields() {
        String[] communicationRouteFields = getCurrentCommunicationRouteFields();
        AudioRouteController currentRouteController = getCurrentRouteController();
        return resolveEventLogAudioRoute(
                communicationRouteFields[0],
                communicationRouteFields[1],
                isPlatformSpeakerphoneOn(),
                isBluetoothScoRouteActive(currentRouteController),
                getCurrentWiredRouteDetail(currentRouteController)
        );
    }

    /**
     * Fallbacks are tried in a fixed order. Example: ("unknown", "unknown", false, true, null)
     * returns ["bluetooth", "bluetooth_sco"]; with speakerphoneOn true the same input returns
     * ["speaker", "speaker"].
     */
    static String[] resolveEventLogAudioRoute(String communicationType,
                                              String communicationDetail,
                                              boolean speakerphoneOn,
                                              boolean bluetoothScoActive,
                                              String wiredRouteDetail) {
        if (!isUnknownAudioRoute(communicationType, communicationDetail)) {
            return routeFields(communicationType, communicationDetail);
        }
        if (speakerphoneOn) {
            return routeFields("speaker", "speaker");
        }
        if (bluetoothScoActive) {
            return routeFields("bluetooth", "bluetooth_sco");
        }
        if (wiredRouteDetail != null && !wiredRouteDetail.isEmpty()) {
            return routeFields("wired", wiredRouteDetail);
        }
        return unknownRouteFields();
    }

    /**
     * && binds tighter than ||, so both parts must be "unknown" for that case. ("unknown",
     * "speaker") is treated as known and returned unchanged.
     */
    private static boolean isUnknownAudioRoute(String type, String detail) {
        return type == null
                || type.isEmpty()
                || detail == null
                || detail.isEmpty()
                || "unknown".equals(type) && "unknown".equals(detail);
    }

    /**
     * A null or empty part turns the whole pair into the unknown pair, so callers never get a
     * half-filled entry.
     */
    private static String[] routeFields(String type, String detail) {
        if (type == null || type.isEmpty() || detail == null || detail.isEmpty()) {
            return unknownRouteFields();
        }
        return new String[]{type, detail};
    }

    private static String[] unknownRouteFields() {
        return new String[]{"unknown", "unknown"};
    }

    /**
     * Returns the current communication-device route for event logging.
     */
    private String[] getCurrentCommunicationRouteFields() {
        // Below API 31, or without a manager, there is no communication device to read, so the
        // caller falls back to its other signals.
        if (audioManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return unknownRouteFields();
        }
        try {
            AudioDeviceInfo communicationDevice = audioManager.getCommunicationDevice();
            if (communicationDevice == null) {
                return unknownRouteFields();
            }
            // Device types outside the switch map to unknown, which lets resolveEventLogAudioRoute
            // try its fallbacks.
            return audioRouteFieldsFromAudioDeviceType(communicationDevice.getType());
        } catch (Exception e) {
            Timber.tag(TAG).i(e, "Failed to query current audio route info");
            return unknownRouteFields();
        }
    }

    /**
     * SCO is reported only while the Bluetooth controller owns the route, even if the platform
     * says SCO is on.
     */
    private boolean isBluetoothScoRouteActive(AudioRouteController currentRouteController) {
        if (!(currentRouteController instanceof BluetoothAudioRouteController)) {
            return false;
        }
        return isBluetoothScoOn();
    }

    private String getCurrentWiredRouteDetail(AudioRouteController currentRouteController) {
        if (!(currentRouteController instanceof WiredHeadsetRouteController)) {
            return null;
        }
        String connectedDetail = getConnectedWiredRouteDetail();
        // The wired controller owns the route but no wired-class device was found, so the generic
        // "wired_headset" detail is used.
        return connectedDetail != null ? connectedDetail : "wired_headset";
    }

    private String getConnectedWiredRouteDetail() {
        String detail = null;
        if (audioManager != null) {
            try {
                AudioDeviceInfo[] devices = audioManager.getDevices(
                        android.media.AudioManager.GET_DEVICES_ALL
                );
                // The first device whose type maps to "wired" wins; for example, a USB headset
                // gives "usb_headset". On an exception the method returns null.
                for (AudioDeviceInfo device : devices) {
                    String[] fields = audioRouteFieldsFromAudioDeviceType(device.getType());
                    if ("wired".equals(fields[0])) {
                        return fields[1];
                    }
                }
            } catch (Exception e) {
                Timber.tag(TAG).i(e, "Failed to query connected wired route detail");
            }
        } else if (isLegacyWiredHeadsetOn()) {
            detail = "wired_headset";
        }
        return detail;
    }

    /**
     * Only the types listed here map to a known route; any other type, such as HDMI, gives
     * ["unknown", "unknown"].
     */
    static String[] audioRouteFieldsFromAudioDeviceType(int audioDeviceType) {
        switch (audioDeviceType) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return routeFields("earpiece", "earpiece");
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return routeFields("speaker", "speaker");
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return routeFields("wired", "wired_headset");
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return routeFields("wired", "wired_headphones");
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return routeFields("wired", "usb_headset");
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return routeFields("bluetooth", "bluetooth_a2dp");
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return routeFields("bluetooth", "bluetooth_sco");
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return routeFields("bluetooth", "bluetooth_ble_headset");
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                return routeFields("bluetooth", "bluetooth_ble_speaker");
            default:
                return unknownRouteFields();
        }
    }

    /**
     * A failed query reports off, which in resolveEventLogAudioRoute moves on to the Bluetooth and
     * wired checks.
     */
    private boolean isPlatformSpeakerphoneOn() {
        if (audioManager == null) return false;
        try {
            return audioManager.isSpeakerphoneOn();
        } catch (Exception e) {
            Timber.tag(TAG).i(e, "Failed to query speakerphone state");
            return false;
        }
    }

    /**
     * Returns whether Android currently exposes any Bluetooth media output device.
     */
    public boolean hasBluetoothMediaOutputDevice() {
        // Only A2DP outputs count, not BLE. The result decides whether Bluetooth monitoring starts
        // and whether the speaker restore is skipped.
        if (audioManager == null) return false;
        try {
            AudioDeviceInfo[] outputs = audioManager.getDevices(android.media.AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : outputs) {
                if (device != null && device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    return true;
                }
            }
        } catch (Exception e) {
            Timber.tag(TAG).i(e, "Failed to query Bluetooth output devices");
        }
        return false;
    }

    private boolean isBluetoothScoOn() {
        if (audioManager == null) return false;
        try {
            return audioManager.isBluetoothScoOn();
        } catch (Exception e) {
            Timber.tag(TAG).i(e, "Failed to query Bluetooth SCO state");
            return false;
        }
    }

    private boolean isLegacyWiredHeadsetOn() {
        if (audioManager == null) return false;
        try {
            return audioManager.isWiredHeadsetOn();
        } catch (Exception e) {
            Timber.tag(TAG).i(e, "Failed to query wired headset state");
            return false;
        }
    }

    /**
     * When a headset route owns the output device, do not switch to speakerphone.
     */
    public void setSpeakerphoneOn(boolean on) {
        // The preference is stored even when it is not applied, and it is used later when a
        // headset route is released. No microphone check is made, so it also reaches the platform
        // in media mode.
        speakerphoneOn = on;
        if (audioManager == null) return;
        if (isHeadsetAudioRouteActiveOrExpected()) return;
        setPlatformSpeakerphoneOn(on, "setSpeakerphoneOn");
    }

    /** Default route strategies: wired headset first, then Bluetooth. */
    private List<AudioRouteController> createDefaultRouteControllers() {
        List<AudioRouteController> controllers = new ArrayList<>();
        // Insertion order sets priority: a wired headset is found before Bluetooth when both are
        // available.
        controllers.add(new WiredHeadsetRouteController(audioManager, handler, routeControllerCallback));
        controllers.add(new BluetoothAudioRouteController(context, audioManager, handler, routeControllerCallback));
        return Collections.unmodifiableList(controllers);
    }

    /** Handles route controller callbacks, ignoring stale or non-current ones. */
    private AudioRouteController.Callback createRouteControllerCallback() {
        return new AudioRouteController.Callback() {
            @Override
            public void onRouteSetupFailed(AudioRouteController routeController, int version) {
                // Unlike onRouteLost, no microphone check is made here; releaseRouteController
                // still restores the speaker preference for a pending controller that failed.
                if (!isCurrentRoutingVersion(version)) {
                    Timber.tag(TAG).d("Ignore route setup failure for stale routing version");
                    return;
                }
                // This reads the field directly, so a current controller that has gone stale still
                // blocks failures reported by other controllers.
                if (currentRouteController != null && currentRouteController != routeController) {
                    Timber.tag(TAG).d("Ignore route setup failure from non-current controller: %s",
                            routeController.getClass().getSimpleName());
                    return;
                }
                releaseRouteController(routeController, "routeSetupFailed", version);
            }

            @Override
            public void onRouteReady(AudioRouteController routeController, String reason, int version) {
                // Stale versions are dropped first, so callbacks from before the last join or
                // leave never touch routing.
                if (!isCurrentRoutingVersion(version)) {
                    Timber.tag(TAG).d("Ignore route ready for stale routing version: %s", reason);
                    return;
                }
                // shouldIgnoreRouteController first drops a dead current controller, so a newly
                // ready controller can take over from it.
                if (shouldIgnoreRouteController(routeController)) {
                    Timber.tag(TAG).d("Ignore ready route from non-current controller: %s, reason=%s",
                            routeController.getClass().getSimpleName(),
                            reason);
                    return;
                }
                activateRouteController(routeController, reason, version);
            }

            @Override
            public void onRouteLost(AudioRouteController routeController, String reason, int version) {
                if (!isCurrentRoutingVersion(version)) {
                    Timber.tag(TAG).d("Ignore route lost for stale routing version: %s", reason);
                    return;
                }
                // In media mode the headset route was already released when the microphone turned
                // off, so a loss report has nothing to undo.
                if (!microphoneEnabled) {
                    Timber.tag(TAG).d("[Route] ignore route lost while microphone disabled: %s", reason);
                    return;
                }
                if (currentRouteController != null && currentRouteController != routeController) {
                    Timber.tag(TAG).d("Ignore lost route from non-current controller: %s, reason=%s",
                            routeController.getClass().getSimpleName(),
                            reason);
                    return;
                }
                releaseRouteController(routeController, reason, version);
            }

            @Override
            public void onRouteStatusChanged(AudioRouteController routeController, String reason, int version) {
                if (!isCurrentRoutingVersion(version)) {
                    Timber.tag(TAG).d("Ignore route status for stale routing version: %s", reason);
                    return;
                }
                // Status updates from a controller that is not current are ignored; a ready
                // controller only becomes current through onRouteReady or an activation.
                if (shouldIgnoreRouteController(routeController)) {
                    Timber.tag(TAG).d("Ignore route status from non-current controller: %s, reason=%s",
                            routeController.getClass().getSimpleName(),
                            reason);
                    return;
                }
                if (!microphoneEnabled) {
                    Timber.tag(TAG).d("[Route] ignore route status while microphone disabled: %s", reason);
                    return;
                }
                // A status change only notifies the listener and leaves the current controller
                // unchanged.
                notifyHeadsetRouteChangedIfCurrent(reason, version);
            }
        };
    }

    /** Routes system broadcasts to the selected controller. */
    private BroadcastReceiver createAudioReceiver(final int receiverRoutingVersion) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The version captured at registration must still be current, and the channel must
                // still be started.
                if (!isCurrentRoutingVersion(receiverRoutingVersion)) {
                    Timber.tag(TAG).d("Ignore audio receiver for stale routing version: %s", intent.getAction());
                    return;
                }
                // Broadcasts are ignored in media mode, so headset events do not re-route output
                // while the microphone is off.
                if (!microphoneEnabled) {
                    Timber.tag(TAG).d("[Route] ignore media-mode audio receiver: %s", intent.getAction());
                    return;
                }
                // A single read of the volatile field, so the null check and the call use the same
                // controller.
                AudioRouteController selectedRouteController = currentRouteController;
                if (selectedRouteController != null) {
                    selectedRouteController.handleRouteChangeIntent(context, intent, receiverRoutingVersion);
                    return;
                }
                // Without a selected controller, the first controller that handles the intent wins.
                for (AudioRouteController routeController : routeControllers) {
                    if (routeController.handleRouteChangeIntent(context, intent, receiverRoutingVersion)) {
                        break;
                    }
                }
            }
        };
    }

    // --- Base audio route setup and teardown ---

    private void restoreSystemAudioRouteForIdle() {
        // The steps run in order: each controller restores its idle route, the communication
        // device is cleared, the speaker is turned off, and the mode returns to MODE_NORMAL.
        if (audioManager == null) return;

        for (AudioRouteController routeController : routeControllers) {
            routeController.restoreIdleRoute();
        }

        clearCommunicationDeviceSafely("idle route restore");

        try {
            audioManager.setSpeakerphoneOn(false);
        } catch (Exception e) {
            Timber.tag(TAG).i(e, "Failed to disable speakerphone");
        }

        try {
            int platformPrev = getPlatformAudioMode();
            // setMode is called if either the recorded or the platform mode differs. For example,
            // if lastAppliedAudioMode is MODE_NORMAL but something else left the platform in
            // MODE_IN_COMMUNICATION, the mode is still reset.
            if (lastAppliedAudioMode != android.media.AudioManager.MODE_NORMAL
                    || platformPrev != android.media.AudioManager.MODE_NORMAL) {
                audioManager.setMode(android.media.AudioManager.MODE_NORMAL);
                lastAppliedAudioMode = android.media.AudioManager.MODE_NORMAL;
            }
        } catch (Exception e) {
            Timber.tag(TAG).i(e, "Failed to restore audio mode");
        }
    }

    private void advanceRoutingVersion() {
        // Changes on every join and every leave, which makes the versions captured earlier compare
        // unequal.
        routingVersion++;
    }

    private boolean isCurrentRoutingVersion(int version) {
        // A matching version is not enough: it also fails after a leave, while isStarted is false.
        return isStarted && version == routingVersion;
    }

    // --- Headset communication route lifecycle ---

    private void setupHeadsetPlaybackRoute() {
        // Communication routing only makes sense with the microphone on; media mode leaves output
        // to the platform.
        if (!microphoneEnabled) {
            Timber.tag(TAG).d("[Route] skip headset route setup while microphone is disabled");
            return;
        }

        // The version is captured once, so routing and the notification below both belong to the
        // same join.
        int version = routingVersion;
        AudioRouteController availableRouteController = findAvailableRouteController();
        if (availableRouteController != null) {
            Timber.tag(TAG).i("[Route] initial headset playback route: controller=%s, version=%d",
                    routeControllerName(availableRouteController),
                    version);
            routeToController(availableRouteController, version);
        } else if (shouldWaitBeforeUsingSpeaker()) {
            // A headset route is expected; do not fall back to speaker yet.
            Timber.tag(TAG).i("[Route] initial headset playback route waiting: version=%d", version);
        } else {
            Timber.tag(TAG).i("[Route] initial headset playback route unavailable: version=%d", version);
        }

        // The listener is notified in all three branches, including when no route was set up.
        notifyHeadsetRouteChangedIfCurrent("headsetPlaybackRouteSetup", version);
    }

    /**
     * Sets up the headset communication route when a headset-class output device
     * is present. The route is released and monitoring stops when microphone
     * output returns to normal media mode.
     */
    private void setupCommunicationHeadsetRouteIfNeeded() {
        // If no controller has or expects a device, nothing is monitored, and output stays on the
        // speakerphone preference set by applyAudioMode.
        if (!shouldHandleCommunicationHeadsetRoute()) {
            Timber.tag(TAG).d("[Route] skip communication headset route setup: no headset device");
            return;
        }

        startRouteMonitoringForCommunicationMode();
        setupHeadsetPlaybackRoute();
    }

    private void startRouteMonitoringForCommunicationMode() {
        // Repeated mic-on requests do not start monitoring twice.
        if (routeMonitoringStarted) return;

        int version = routingVersion;
        boolean hasHeadsetDevice = false;
        for (AudioRouteController routeController : routeControllers) {
            if (shouldStartRouteMonitoring(routeController)) {
                routeController.startRouteMonitoring(version);
                hasHeadsetDevice = true;
            }
        }
        // If no controller started, the flag stays false and a later setup call checks the
        // controllers again.
        routeMonitoringStarted = hasHeadsetDevice;
        if (!hasHeadsetDevice) {
            Timber.tag(TAG).d("[Route] skip communication route monitoring: no headset device");
        }
    }

    private void stopRouteMonitoringForMediaMode() {
        // Every controller is told to stop, including those that never started.
        for (AudioRouteController routeController : routeControllers) {
            routeController.stopRouteMonitoring();
        }
        routeMonitoringStarted = false;
    }

    private boolean shouldStartRouteMonitoring(AudioRouteController routeController) {
        // && binds tighter than ||: the Bluetooth controller is also monitored whenever an A2DP
        // output exists, even if its own checks are all false.
        return routeController.isRouteAvailable()
                || routeController.isRouteActiveOrPending()
                || routeController.shouldWaitBeforeUsingSpeaker()
                || routeController instanceof BluetoothAudioRouteController
                && hasBluetoothMediaOutputDevice();
    }

    private boolean shouldHandleCommunicationHeadsetRoute() {
        // An owned route or running monitoring already counts, so mic-on while monitoring is
        // running goes straight to setup.
        if (currentRouteController != null || routeMonitoringStarted) return true;

        for (AudioRouteController routeController : routeControllers) {
            if (shouldStartRouteMonitoring(routeController)) {
                return true;
            }
        }
        return false;
    }

    private void activateRouteController(AudioRouteController routeController, String reason, int version) {
        if (!isCurrentRoutingVersion(version)) {
            Timber.tag(TAG).d("Ignore route activation for stale routing version: %s", reason);
            return;
        }
        if (!microphoneEnabled) {
            Timber.tag(TAG).d("[Route] ignore route activation while microphone disabled: %s", reason);
            return;
        }
        // A controller that is still waiting may be activated even though its device is not yet
        // available.
        if (!routeController.isRouteAvailable() && !routeController.shouldWaitBeforeUsingSpeaker()) {
            Timber.tag(TAG).d("Ignore route activation because controller is unavailable: %s, reason=%s",
                    routeController.getClass().getSimpleName(),
                    reason);
            return;
        }
        Timber.tag(TAG).i("[Route] activate requested: controller=%s, reason=%s, version=%d, available=%s, waiting=%s",
                routeControllerName(routeController),
                reason,
                version,
                routeController.isRouteAvailable(),
                routeController.shouldWaitBeforeUsingSpeaker());
        // routeToController checks the version and microphone flag again and may hand off from the
        // previous controller.
        routeToController(routeController, version);
        Timber.tag(TAG).i("[Route] activate result: controller=%s, reason=%s, active=%s",
                routeControllerName(routeController),
                reason,
                currentRouteController == routeController);
        // The last log shows whether activation kept this controller current. The listener is
        // notified either way.
        notifyHeadsetRouteChangedIfCurrent(reason, version);
    }

    private void releaseRouteController(AudioRouteController routeController, String reason, int version) {
        if (!isCurrentRoutingVersion(version)) {
            Timber.tag(TAG).d("Ignore route release for stale routing version: %s", reason);
            return;
        }
        // A release only fully applies to the current controller; otherwise only the pending case
        // below acts.
        if (currentRouteController != routeController) {
            // This applies only with no current controller and the microphone on. A controller
            // that fails while another route is active is ignored.
            if (currentRouteController == null && microphoneEnabled) {
                // A pending headset route can fail before it is ever activated.
                // Restore the user preference so output is not left on a stale route.
                Timber.tag(TAG).i("[Route] pending route gave up before activation: controller=%s, reason=%s, version=%d",
                        routeControllerName(routeController),
                        reason,
                        version);
                restoreSpeakerphoneAfterHeadsetRoute();
                notifyHeadsetRouteChanged(reason);
                return;
            }

            Timber.tag(TAG).d("Ignore route release from non-current controller: %s, reason=%s",
                    routeController.getClass().getSimpleName(),
                    reason);
            return;
        }
        // The current controller is deactivated and cleared before the speaker preference is
        // restored, so the restore is not blocked by the released route.
        routeController.deactivateRoute(version);
        currentRouteController = null;
        Timber.tag(TAG).i("[Route] release current route: controller=%s, reason=%s, version=%d",
                routeControllerName(routeController),
                reason,
                version);
        restoreSpeakerphoneAfterHeadsetRoute();
        notifyHeadsetRouteChanged(reason);
    }

    private void releaseCurrentRouteForMediaMode(String reason) {
        AudioRouteController routeController = currentRouteController;
        if (routeController == null) return;

        // No version check and no speaker restore are done here: the caller is switching to media
        // mode, where applyAudioMode sets the platform state.
        routeController.deactivateRoute(routingVersion);
        currentRouteController = null;
        Timber.tag(TAG).i("[Route] release current route for media mode: controller=%s, reason=%s",
                routeControllerName(routeController),
                reason);
    }

    private void releaseCommunicationHeadsetRouteForMediaMode(String reason) {
        // With no owned route and no monitoring running there is nothing to release, so monitoring
        // is not stopped again.
        if (currentRouteController == null && !routeMonitoringStarted) return;

        releaseCurrentRouteForMediaMode(reason);
        stopRouteMonitoringForMediaMode();
    }

    private AudioRouteController findAvailableRouteController() {
        // List order decides: the first controller whose device is available is chosen.
        for (AudioRouteController routeController : routeControllers) {
            if (routeController.isRouteAvailable()) {
                return routeController;
            }
        }
        return null;
    }

    /**
     * True if any controller is waiting for its headset, which keeps the speaker from being chosen
     * in the meantime.
     */
    private boolean shouldWaitBeforeUsingSpeaker() {
        for (AudioRouteController routeController : routeControllers) {
            if (routeController.shouldWaitBeforeUsingSpeaker()) {
                return true;
            }
        }
        return false;
    }

    private void routeToController(AudioRouteController routeController, int version) {
        if (!isCurrentRoutingVersion(version)) {
            Timber.tag(TAG).d("Ignore routeToController for stale routing version");
            return;
        }
        if (!microphoneEnabled) {
            Timber.tag(TAG).d("Ignore routeToController while microphone is disabled");
            return;
        }

        AudioRouteController previousRouteController = currentRouteController;
        // Handoff: the previous controller is deactivated before the new one is activated, so two
        // controllers never both hold the route through this method.
        if (previousRouteController != null && previousRouteController != routeController) {
            Timber.tag(TAG).i("[Route] handoff: previous=%s, selected=%s, version=%d",
                    routeControllerName(previousRouteController),
                    routeControllerName(routeController),
                    version);
            previousRouteController.deactivateRoute(version);
        }

        // The field is set before activateRoute so this controller is current while it activates;
        // after a failure it is cleared only if nothing replaced it meanwhile.
        currentRouteController = routeController;
        if (!routeController.activateRoute(version)) {
            Timber.tag(TAG).i("[Route] activation failed: controller=%s, version=%d",
                    routeControllerName(routeController),
                    version);
            if (currentRouteController == routeController) {
                currentRouteController = null;
            }
            // Even after a failed activation the controller is deactivated, and output falls back
            // to the speakerphone preference.
            routeController.deactivateRoute(version);
            restoreSpeakerphoneAfterHeadsetRoute();
        }
    }

    private void restoreSpeakerphoneAfterHeadsetRoute() {
        if (audioManager == null) return;
        Timber.tag(TAG).d("Restore route after headset: speakerphoneOn=%s", speakerphoneOn);
        // The headset communication device is cleared first, so the speaker setting is not
        // overridden by an explicit device choice.
        clearCommunicationDeviceSafely("headset route restore");
        setPlatformSpeakerphoneOn(speakerphoneOn, "headset route restore");
    }

    private void setPlatformSpeakerphoneOn(boolean enabled, String reason) {
        if (audioManager == null) return;
        try {
            // Reading the platform state first avoids a redundant setSpeakerphoneOn call when it
            // already matches.
            if (audioManager.isSpeakerphoneOn() == enabled) {
                Timber.tag(TAG).d("[Route] speakerphone unchanged: enabled=%s, reason=%s", enabled, reason);
                return;
            }
            audioManager.setSpeakerphoneOn(enabled);
            Timber.tag(TAG).i("[Route] speakerphone: enabled=%s, reason=%s", enabled, reason);
        } catch (RuntimeException e) {
            Timber.tag(TAG).i(e, "Failed to set speakerphone route: %s", reason);
        }
    }

    /** Converts AudioDeviceCallback events into controller-level route decisions. */
    private AudioDeviceCallback createAudioDeviceCallback(final int routingVersion) {
        return new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                // The microphone flag is read when the event arrives; the version is checked later
                // by the posted activate or release.
                if (!microphoneEnabled) {
                    Timber.tag(TAG).d("[Route] ignore audio device added while microphone disabled");
                    return;
                }
                AudioRouteController routeController = findControllerForAudioDevices(addedDevices);
                if (routeController != null) {
                    Timber.tag(TAG)
                            .d("Audio device added: %s", routeController.getClass().getSimpleName());
                    // The work is posted to the main handler rather than run here, and
                    // onChannelLeft removes it if it is still queued.
                    handler.post(() -> activateRouteController(routeController, "audioDeviceAdded", routingVersion));
                }
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                if (!microphoneEnabled) {
                    Timber.tag(TAG).d("[Route] ignore audio device removed while microphone disabled");
                    return;
                }
                // A single read of the volatile field, so the matching check and the posted
                // release use the same controller.
                AudioRouteController routeController = currentRouteController;
                if (routeController != null && routeController.matchesAnyAudioDevice(removedDevices)) {
                    Timber.tag(TAG).d("Current audio device removed: %s", routeController.getClass().getSimpleName());
                    handler.post(() -> releaseRouteController(routeController, "audioDeviceRemoved", routingVersion));
                }
            }
        };
    }

    private AudioRouteController findControllerForAudioDevices(AudioDeviceInfo[] devices) {
        // While a controller owns the route, added devices cause no handoff; a new device is only
        // picked up after that route ends.
        if (getCurrentRouteController() != null) return null;

        for (AudioRouteController routeController : routeControllers) {
            if (routeController.matchesAnyAudioDevice(devices)) {
                return routeController;
            }
        }
        return null;
    }

    private void notifyHeadsetRouteChanged(String reason) {
        // With no listener set, route changes are only logged.
        if (headsetRouteChangedListener == null) return;
        try {
            Timber.tag(TAG).i("[Route] notify headset route changed: reason=%s, current=%s, mic=%s, speakerOn=%s",
                    reason,
                    routeControllerName(currentRouteController),
                    microphoneEnabled,
                    isPlatformSpeakerphoneOn());
            headsetRouteChangedListener.run();
        } catch (Exception e) {
            Timber.tag(TAG).i(e, "Failed to notify headset route changed: %s", reason);
        }
    }

    /** Prevents stale delayed callbacks from notifying the listener after route state changed. */
    private void notifyHeadsetRouteChangedIfCurrent(String reason, int version) {
        // The listener is not notified for a join that has ended.
        if (!isCurrentRoutingVersion(version)) {
            Timber.tag(TAG).d("Ignore headset route notification for stale routing version: %s", reason);
            return;
        }
        notifyHeadsetRouteChanged(reason);
    }

    private void applyAudioMode() {
        // This reads the field, so callers must update microphoneEnabled before calling this
        // method.
        boolean enableCommunication = microphoneEnabled;
        if (audioManager == null) return;

        final int targetMode = resolveTargetMode(enableCommunication);
        final int previousAppliedMode = lastAppliedAudioMode;
        final int platformPrev = getPlatformAudioMode();

        // This compares with the last mode this class set, not the platform. For example, if
        // lastAppliedAudioMode is already MODE_NORMAL, setMode is skipped even when the platform
        // reports another mode.
        if (previousAppliedMode != targetMode) {
            Timber.tag(TAG).i("[AudioMode] setCommunicationMode: %d -> %d"
                            + " (requestedComm=%s, speakerOn=%s, platformPrev=%d)",
                    previousAppliedMode,
                    targetMode,
                    enableCommunication,
                    audioManager.isSpeakerphoneOn(),
                    platformPrev);
            audioManager.setMode(targetMode);
            lastAppliedAudioMode = targetMode;
        } else {
            Timber.tag(TAG).d("[AudioMode] setCommunicationMode noop: mode=%d"
                            + " (requestedComm=%s, platformPrev=%d)",
                    targetMode,
                    enableCommunication,
                    platformPrev);
        }

        // The re-read is only logged; a mismatch does not change lastAppliedAudioMode.
        int platformAfter = getPlatformAudioMode();
        // NOTE: 某些厂商可能延迟反映 mode，因此不用它阻塞流程，仅记录以便排查。
        if (platformAfter != targetMode) {
            Timber.tag(TAG).w("[AudioMode] setCommunicationMode platform mismatch: expected=%d, platform=%d"
                            + " (vendor may report stale mode)",
                    targetMode,
                    platformAfter);
        }

        // Only communication mode restores the speaker here; media mode leaves speaker routing
        // unchanged.
        restoreSpeakerphoneRouteForCommunicationMode(enableCommunication);

    }

    private void clearCommunicationDeviceSafely(String reason) {
        // Below API 31 there is no communication device to clear.
        if (audioManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        try {
            // Clearing is skipped when no device is set, so an unneeded platform call is avoided.
            if (audioManager.getCommunicationDevice() != null) {
                audioManager.clearCommunicationDevice();
            } else {
                Timber.tag(TAG).d("Communication device unchanged: none, reason=%s", reason);
            }
        } catch (Exception e) {
            Timber.tag(TAG).i(e, "Failed to clear communication device: %s", reason);
        }
    }

    private void clearHeadsetCommunicationDeviceSafely(String reason) {
        AudioDeviceInfo communicationDevice = getCommunicationDeviceSafely();
        // Only headset-class devices are cleared, so a speaker communication device stays set.
        // isMediaAudioRouteStateApplied accepts that device as restored.
        if (!isHeadsetCommunicationDevice(communicationDevice)) return;
        clearCommunicationDeviceSafely(reason);
    }

    private boolean isHeadsetCommunicationDevice(AudioDeviceInfo device) {
        if (device == null) return false;
        int type = device.getType();
        // Wired, USB, BLE headset and SCO count as headset devices; A2DP and the speaker do not.
        return type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || type == AudioDeviceInfo.TYPE_USB_HEADSET
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
    }

    private boolean isSpeakerCommunicationDevice(AudioDeviceInfo device) {
        return device != null && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
    }

    private String routeControllerName(AudioRouteController routeController) {
        return routeController == null ? "none" : routeController.getClass().getSimpleName();
    }

    /**
     * setMode() 可能重置扬声器与听筒路由，因此在进入通信模式后立即按 speakerphone 偏好恢复一次外放。
     */
    private void restoreSpeakerphoneRouteForCommunicationMode(boolean enableCommunication) {
        if (!enableCommunication) return;
        restoreSpeakerphoneRouteForCommunicationModeNow("immediate");
    }

    private void restoreSpeakerphoneRouteForCommunicationModeNow(String reason) {
        // The speaker is restored only with the microphone on, a manager present, and no headset
        // route active, pending or waiting.
        if (microphoneEnabled && audioManager != null && !isHeadsetAudioRouteActiveOrExpected()) {
            // With a Bluetooth media output present, leave routing to the headset route.
            if (hasBluetoothMediaOutputDevice()) {
                Timber.tag(TAG)
                        .i("[AudioMode] skip restoreSpeakerphoneRoute(%s): BT media output present,"
                                + " defer to headset route", reason);
                return;
            }
            try {
                // This calls the platform directly, without the unchanged check that
                // setPlatformSpeakerphoneOn makes.
                audioManager.setSpeakerphoneOn(speakerphoneOn);
                Timber.tag(TAG).d("[AudioMode] restoreSpeakerphoneRoute(%s): speakerOn=%s, mode=%d",
                        reason,
                        speakerphoneOn,
                        audioManager.getMode());
            } catch (RuntimeException e) {
                Timber.tag(TAG).i(e, "Failed to restore speakerphone route for communication mode");
            }
        }
    }

    private AudioRouteController getCurrentRouteController() {
        // A single read of the volatile field, so the check and the return use the same
        // controller.
        AudioRouteController routeController = currentRouteController;
        if (routeController == null) return null;
        if (isRouteControllerStillCurrent(routeController)) return routeController;

        // Drop a controller that is neither active nor pending.
        currentRouteController = null;
        return null;
    }

    /**
     * A controller stays current while its route is active or pending, or while it is still
     * waiting for its device.
     */
    private boolean isRouteControllerStillCurrent(AudioRouteController routeController) {
        return routeController.isRouteActiveOrPending() || routeController.shouldWaitBeforeUsingSpeaker();
    }

    private boolean shouldIgnoreRouteController(AudioRouteController routeController) {
        // This can clear a stale current controller. When none is current, no controller is
        // ignored.
        AudioRouteController selectedRouteController = getCurrentRouteController();
        return selectedRouteController != null && selectedRouteController != routeController;
    }

    private int resolveTargetMode(boolean microphoneEnabled) {
        // The parameter shadows the field, so the mode follows the argument. Microphone on gives
        // MODE_IN_COMMUNICATION, off gives MODE_NORMAL.
        return microphoneEnabled
                ? android.media.AudioManager.MODE_IN_COMMUNICATION
                : android.media.AudioManager.MODE_NORMAL;
    }
}
