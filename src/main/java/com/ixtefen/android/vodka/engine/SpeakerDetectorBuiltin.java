/*
 * Drives the audio device module's native voice detection through two detector configs: one whose
 * speaking changes go straight to the listener, and one for signaling whose changes pass through a
 * SpeakingStatusOptimizer that holds back stops by a hangover delay. The constructor validates
 * sample rate and frame sizes once; when they are unsupported the native detector is never
 * touched. applyConfig stores the mode, scaled thresholds and hangover, then enables the native
 * detector with them; dispose disables it and makes later native callbacks no-ops. The volatile
 * thresholds are read each time the native config is built.
 */
package com.ixtefen.android.vodka.engine;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.utils.ThreadUtil;

import org.webrtc.audio.JavaAudioDeviceModule;

import timber.log.Timber;

/**
 * Built-in speaker detector backed by the native voice activity detection of the audio device module.
 */
public class SpeakerDetectorBuiltin {
    private static final String TAG = "SpeakerDetectorBuiltin";

    public interface Listener {
        void onSpeakingStart();

        void onSpeakingStop();

        void onSignalingSpeakingStart();

        void onSignalingSpeakingStop();
    }

    private final Listener listener;
    private final JavaAudioDeviceModule audioDeviceModule;
    private final int sampleRate;
    private final int vadFrameMs;
    private final int inputFrameMs;
    private final boolean supported;

    /**
     * Defaults used until applyConfig supplies values; unlike configured thresholds, these are
     * passed to the native side unscaled.
     */
    private volatile int vadMode = VodkaNetConfigs.AudioVadMode.AGGRESSIVE.getValue();
    private volatile int speechThreshold = 30;
    private volatile int silenceThreshold = 60;
    private volatile int signalingSpeechThreshold = 30;
    private volatile int signalingSilenceThreshold = 60;

    private final SpeakingStatusOptimizer signalingSpeakingStatusOptimizer;

    private volatile boolean disposed = false;
    private volatile boolean nativeEnabled = false;

    public SpeakerDetectorBuiltin(
            JavaAudioDeviceModule audioDeviceModule,
            int sampleRate,
            int vadFrameMs,
            int inputFrameMs,
            Listener listener) {
        this.audioDeviceModule = audioDeviceModule;
        this.sampleRate = sampleRate;
        this.vadFrameMs = vadFrameMs;
        this.inputFrameMs = inputFrameMs;
        this.listener = listener;
        // ThreadUtil::scheduleOnce serves as the optimizer's Scheduler for the delayed stop.
        this.signalingSpeakingStatusOptimizer = new SpeakingStatusOptimizer(
                this::notifySignalingSpeakingStatus,
                ThreadUtil::scheduleOnce);
        // Computed once; when false, no native enable or disable call is ever made.
        this.supported = validateConfig(audioDeviceModule, sampleRate, vadFrameMs, inputFrameMs);
    }

    public void applyConfig(VodkaNetConfigs configs) {
        VodkaNetConfigs.AudioVadMode mode = configs == null
                ? null
                : configs.getAudioVadMode();
        // A null configs or a null mode both fall back to AGGRESSIVE.
        vadMode = (mode == null ? VodkaNetConfigs.AudioVadMode.AGGRESSIVE : mode).getValue();
        // Only a config's own thresholds are scaled; a null configs keeps the ones in force.
        speechThreshold = configs == null
                ? speechThreshold
                : scaleVadThreshold(configs.getAudioVadSpeechThreshold());
        silenceThreshold = configs == null
                ? silenceThreshold
                : scaleVadThreshold(configs.getAudioVadSilenceThreshold());
        signalingSpeechThreshold = configs == null
                ? signalingSpeechThreshold : scaleVadThreshold(configs.getAudioSignalingVadSpeechThreshold());
        signalingSilenceThreshold = configs == null
                ? signalingSilenceThreshold : scaleVadThreshold(configs.getAudioSignalingVadSilenceThreshold());

        // A null configs gives a 500 ms hangover before a signaling stop is sent.
        int hangoverDelayMs = configs == null ? 500 : configs.getAudioSignalingSpeakingStatusHangoverMs();
        signalingSpeakingStatusOptimizer.setHangoverDelayMs(hangoverDelayMs);
        // After dispose the new values are still stored, but the native detector is not
        // re-enabled.
        if (disposed) {
            return;
        }
        applyNativeConfig();
    }

    public void reset() {
        signalingSpeakingStatusOptimizer.reset();
    }

    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        // The pending signaling stop is dropped without being sent, so a listener that got a
        // signaling start gets no matching stop.
        signalingSpeakingStatusOptimizer.reset();
        // A native disable is only attempted if an earlier enable succeeded.
        if (nativeEnabled && supported) {
            setNativeSpeakerDetector(false);
        }
        nativeEnabled = false;
    }

    public boolean isDisposed() {
        return disposed;
    }

    private void applyNativeConfig() {
        if (disposed) {
            return;
        }
        if (supported) {
            setNativeSpeakerDetector(true);
        }
    }

    /**
     * Events from the first detector config reach the listener directly, with no hangover.
     */
    private void onRawCallbackSpeakingStateChanged(boolean speaking) {
        if (disposed) {
            return;
        }
        notifySpeakingStatus(speaking);
    }

    private void onRawSignalingSpeakingStateChanged(boolean speaking) {
        if (disposed) {
            return;
        }
        // Events from the second detector config are debounced by the optimizer before reaching
        // the listener.
        signalingSpeakingStatusOptimizer.updateStatus(speaking);
    }

    private void notifySpeakingStatus(boolean speaking) {
        if (listener == null) {
            return;
        }
        if (speaking) {
            listener.onSpeakingStart();
        } else {
            listener.onSpeakingStop();
        }
    }

    private void notifySignalingSpeakingStatus(boolean speaking) {
        if (listener == null) {
            return;
        }
        if (speaking) {
            listener.onSignalingSpeakingStart();
        } else {
            listener.onSignalingSpeakingStop();
        }
    }

    /**
     * Result is thresholdMs * inputFrameMs / vadFrameMs rounded, at least 1: 300 with input 10 and
     * vad 30 gives 100, and 1 gives 0.33, raised to 1. Non-positive values are returned unchanged.
     */
    private int scaleVadThreshold(int thresholdMs) {
        if (thresholdMs <= 0 || inputFrameMs <= 0 || vadFrameMs <= 0) {
            return thresholdMs;
        }
        return Math.max(1, (int) Math.round((double) thresholdMs * inputFrameMs / vadFrameMs));
    }

    private void setNativeSpeakerDetector(boolean enabled) {
        if (audioDeviceModule == null) {
            Timber.tag(TAG).w("setSpeakerDetector ignored: audioDeviceModule is null");
            return;
        }

        try {
            // Enabling passes two configs in a fixed order, direct first and signaling second,
            // each bound to its own callback; disabling passes null.
            final JavaAudioDeviceModule.SpeakerDetectorConfig[] detectorConfigs = enabled
                    ? new JavaAudioDeviceModule.SpeakerDetectorConfig[] {
                    new JavaAudioDeviceModule.SpeakerDetectorConfig(
                            speechThreshold,
                            silenceThreshold,
                            this::onRawCallbackSpeakingStateChanged),
                    new JavaAudioDeviceModule.SpeakerDetectorConfig(
                            signalingSpeechThreshold,
                            signalingSilenceThreshold,
                            this::onRawSignalingSpeakingStateChanged)
            }
                    : null;
            audioDeviceModule.setSpeakerDetector(
                    enabled,
                    sampleRate,
                    vadFrameMs,
                    inputFrameMs,
                    vadMode,
                    detectorConfigs);
            // Set only after the native call returns, so it reflects the detector's actual state.
            nativeEnabled = enabled;
        } catch (RuntimeException | LinkageError e) {
            // LinkageError is caught too, so a missing native method leaves nativeEnabled false
            // instead of crashing; dispose then skips the disable call.
            nativeEnabled = false;
            Timber.tag(TAG).w(e, "Failed to %s native speaker detector", enabled ? "configure" : "disable");
        }
    }

    private boolean validateConfig(
            JavaAudioDeviceModule audioDeviceModule,
            int sampleRate,
            int vadFrameMs,
            int inputFrameMs) {
        if (audioDeviceModule == null) {
            Timber.tag(TAG).w("Speaker detector disabled: audioDeviceModule is null");
            return false;
        }
        if (!isSupportedSampleRate(sampleRate)) {
            Timber.tag(TAG).w("Speaker detector disabled: unsupported sampleRate=%d, supported=8000/16000/32000", sampleRate);
            return false;
        }
        if (!isSupportedFrameMs(vadFrameMs) || !isSupportedFrameMs(inputFrameMs)) {
            Timber.tag(TAG).w(
                    "Speaker detector disabled: unsupported frameMs vad=%d input=%d, supported=10/20/30",
                    vadFrameMs,
                    inputFrameMs);
            return false;
        }
        // The VAD frame must be a whole number of input frames: 30 with 10 passes, 30 with 20
        // fails because 30 % 20 = 10.
        if (vadFrameMs % inputFrameMs != 0) {
            Timber.tag(TAG).w(
                    "Speaker detector disabled: vadFrameMs(%d) must be a multiple of inputFrameMs(%d)",
                    vadFrameMs,
                    inputFrameMs);
            return false;
        }
        return true;
    }

    private static boolean isSupportedSampleRate(int sampleRate) {
        return sampleRate == 8000 || sampleRate == 16000 || sampleRate == 32000;
    }

    private static boolean isSupportedFrameMs(int frameMs) {
        return frameMs == 10 || frameMs == 20 || frameMs == 30;
    }
}
