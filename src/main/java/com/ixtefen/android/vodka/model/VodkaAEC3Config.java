/*
 * Holds two fixed AEC3 parameter strings, each built by joining key=value pairs with "#", for the
 * audio engine to take as a whole. The first gives the engine's own values for the delay and
 * filter keys the SDK tunes. The second is the low-end device set, which also sets echo path
 * strength and suppressor values.
 */
package com.ixtefen.android.vodka.model;

/**
 * AEC3 parameter sets in the "key=value#key=value" form the AEC3 config strings use.
 */
public final class VodkaAEC3Config {

    /** The audio engine's own AEC3 defaults for the keys the SDK tunes. */
    public static final String WEBRTC_DEFAULT_AUDIO_AEC3_PARAM = String.join("#",
            "delay.use_external_delay_estimator=false",
            "delay.default_delay=5",
            "delay.down_sampling_factor=4",
            "delay.num_filters=5",
            "delay.fixed_capture_delay_samples=0",
            "delay.delay_estimate_smoothing=0.7",
            "delay.delay_candidate_detection_threshold=0.2",
            "delay.delay_headroom_samples=32",
            "delay.detect_pre_echo=true",
            "filter.refined.length_blocks=13",
            "filter.coarse.length_blocks=13",
            "filter.coarse.rate=0.7");

    /** Parameters for AEC3_NEW, the low-end device set: external delay estimate, shorter filters. */
    public static final String AUDIO_GOOG_AEC3_NEW_PARAM = String.join("#",
            "delay.use_external_delay_estimator=true",
            "delay.default_delay=5",
            "delay.num_filters=4",
            "delay.detect_pre_echo=false",
            "filter.refined.length_blocks=10",
            "filter.coarse.length_blocks=10",
            "ep_strength.default_gain=0.8",
            "suppressor.normal_tuning.mask_lf.enr_suppress=0.3",
            "suppressor.normal_tuning.mask_hf.enr_suppress=0.07");

    /**
     * Private constructor: the class only holds constants and is never instantiated.
     */
    private VodkaAEC3Config() {
    }
}
