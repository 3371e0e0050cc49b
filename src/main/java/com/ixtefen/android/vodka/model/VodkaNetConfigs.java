/*
 * Holds the SDK's remotely delivered runtime settings as annotated fields with built-in defaults.
 * The settings cover logging, reporting, TCP timing and a large set of audio processing, transport
 * and watchdog parameters. updateData resets every @ConfigKey field to its default, fills the
 * fields whose key appears in the login response by reflection, and stores prefixed
 * complex-channel overrides that applyChannelEnvType(COMPLEX) later writes over the matching
 * fields. updateData, applyChannelEnvType and copy each end with sanitizeRuntimeOverrides, which
 * range-checks the values and rewrites every '#'-separated parameter string into canonical form,
 * followed by normalizeAudioConfigDependencies. Getters then read a field directly or parse one
 * position of a parameter string, falling back to a per-getter default.
 */
package com.ixtefen.android.vodka.model;

import android.media.MediaRecorder;
import android.text.TextUtils;

import com.ixtefen.android.vodka.model.unity.ChannelEnvType;
import com.ixtefen.android.vodka.utils.LogSanitizer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import protocommon.Common;

import protohttp.Http;

import timber.log.Timber;

/**
 * Remote configuration container populated from majorLogin.
 * <p>
 * 遠端下發配置容器（透過 majorLogin 拉取並套用）。
 */
public class VodkaNetConfigs {

    /**
     * Prefix that marks complex-channel override keys in the login response, built from
     * ChannelEnvType.COMPLEX's value followed by "_AUDIO_". toBaseComplexConfigKey strips it and
     * puts "AUDIO_" back, so an override key names the same setting as a plain AUDIO_ key.
     */
    private static final String COMPLEX_AUDIO_CONFIG_PREFIX = ChannelEnvType.COMPLEX.getValue() + "_AUDIO_";

    private final Map<String, String> complexConfigOverrides = new HashMap<>();

    // ==================== 通用配置（Generic config）====================
    @ConfigKey("EVENT_REPORT_ENABLE")
    private boolean eventReportEnable = true;
    /**
     * Read from the key EVENT_REPORT_INTERNAL; sanitizing keeps it only within 1..300000 ms and
     * otherwise puts back 8000.
     */
    @ConfigKey("EVENT_REPORT_INTERNAL")
    private int eventReportInterval = 8000;
    /**
     * Raw comma-separated address text; getEventReportAddresses splits it, trims each entry and
     * drops blanks, so null or empty yields an empty list.
     */
    @ConfigKey("EVENT_REPORT_ADDRESS")
    private String eventReportAddress;

    @ConfigKey("REPORT_ENABLE")
    private boolean reportEnable = false;
    @ConfigKey("REPORT_ADDRESS")
    private String reportAddress;

    /**
     * getLogName returns "vodka_sdk" whenever this is null or empty, and equals and hashCode
     * compare through that getter, so an empty name and the default name count as the same.
     */
    @ConfigKey("LOG_NAME")
    private String logName = "vodka_sdk";
    /**
     * Stored as an integer level; both sanitizing and getLogLevel pass it through
     * VodkaLogLevel.Companion.normalize.
     */
    @ConfigKey("LOG_LEVEL")
    private int logLevel = VodkaLogLevel.Info.getValue();
    /**
     * Accepted from 1 to 200 MB; any other value, including 0, is replaced with 20 during
     * sanitizing.
     */
    @ConfigKey("LOG_MAX_FILE_MB")
    private int logMaxFileMb = 20;

    /**
     * Accepted from 2000 to 300000 ms, otherwise 5000. It is sanitized before the heartbeat
     * interval because sanitizeTcpHeartbeatInterval compares the heartbeat against it.
     */
    @ConfigKey("TCP_TIMEOUT")
    private int tcpTimeout = 5000;
    /**
     * Negative counts become 0 during sanitizing; there is no upper bound.
     */
    @ConfigKey("TCP_RETRIES")
    private int tcpRetries = 8;
    /**
     * Base retry delay; sanitizing keeps 1..300000 ms, otherwise 1000, and then raises
     * tcpMaxRetryDelayMs to at least this value.
     */
    @ConfigKey("TCP_RETRY_DELAY_MS")
    private int tcpRetryDelayMs = 1000;
    /**
     * Upper retry delay; after sanitizing it is never below tcpRetryDelayMs. For example a base of
     * 15000 with a maximum of 10000 leaves the maximum at 15000.
     */
    @ConfigKey("TCP_MAX_RETRY_DELAY_MS")
    private int tcpMaxRetryDelayMs = 10000;
    /**
     * Read from TCP_HEARTBEAT_INTERNAL; sanitizing forces it strictly below tcpTimeout, as traced
     * in sanitizeTcpHeartbeatInterval.
     */
    @ConfigKey("TCP_HEARTBEAT_INTERNAL")
    private int tcpHeartbeatInterval = 3000;

    /**
     * Eight '#'-separated ICE fields, indexed as in the inline notes. sanitizeAudioIceParams
     * range-checks each field, lets -1 through for the first six to mark them unset, and turns the
     * check interval into -1 when it exceeds a positive receiving timeout; the getters below each
     * parse a single position.
     */
    @ConfigKey("AUDIO_ICE_PARAM")
    private String audioIceParams = String.join("#",
            "2500",     // [0] ICE_CONNECTION_RECEIVING_TIMEOUT
            "5000",     // [1] ICE_UNWRITABLE_TIMEOUT
            "5",        // [2] ICE_UNWRITABLE_MIN_CHECKS
            "50",       // [3] ICE_CHECK_MIN_INTERVAL
            "10000",    // [4] STUN_CANDIDATE_KEEPALIVE_INTERVAL
            "2500",     // [5] STABLE_WRITABLE_CONNECTION_PING_INTERVAL
            "0",        // [6] CANDIDATE_NETWORK_POLICY: 0=All, 1=Low cost only
            "1");       // [7] CONTINUAL_GATHERING_POLICY: 0=Gather once, 1=Gather continually
    /**
     * Four '#'-separated recovery fields read by getAudioIceDisconnectedGracePeriodMs through
     * getAudioIceMaxRestartAttempts. Sanitizing replaces any out-of-range field with its default,
     * so a restart count of 15 becomes 2.
     */
    @ConfigKey("AUDIO_ICE_RECOVERY_PARAM")
    private String audioIceRecoveryParams = String.join("#",
            "5000",     // [0] DISCONNECTED_GRACE_PERIOD_MS
            "5000",     // [1] RESTART_RECOVERY_TIMEOUT_MS
            "1000",     // [2] RESTART_FAILURE_RETRY_DELAY_MS
            "2");       // [3] MAX_RESTART_ATTEMPTS

    /**
     * Enum fields arrive as integer ids and are resolved through resolveEnum; an unknown id falls
     * back to AudioAecAlg.fromId's default, AEC3. Choosing AEC3_NEW makes
     * normalizeAudioConfigDependencies overwrite audioGoogAEC3Param.
     */
    @ConfigKey("AUDIO_AEC_ALG")
    private AudioAecAlg audioAecAlg = AudioAecAlg.AEC3;
    /**
     * Unknown ids resolve to AGC2 through AudioAgcAlg.fromId.
     */
    @ConfigKey("AUDIO_AGC_ALG")
    private AudioAgcAlg audioAgcAlg = AudioAgcAlg.AGC2;
    /**
     * Unknown ids resolve to WEBRTC through AudioNsAlg.fromId.
     */
    @ConfigKey("AUDIO_NS_ALG")
    private AudioNsAlg audioNsAlg = AudioNsAlg.WEBRTC;
    /**
     * '#'-separated key=value pairs, exposed as a map by getAudioGoogAEC3Params. Sanitizing drops
     * malformed pairs and leaves the string empty if none survive; when audioAecAlg is AEC3_NEW
     * the whole string is replaced by the sanitized audioGoogAEC3NewParam.
     */
    @ConfigKey("AUDIO_GOOG_AEC3_PARAM")
    private String audioGoogAEC3Param = "";
    /**
     * Same key=value format; if sanitizing finds no valid pair it reverts to
     * VodkaAEC3Config.AUDIO_GOOG_AEC3_NEW_PARAM rather than to an empty string.
     */
    @ConfigKey("AUDIO_GOOG_AEC3_NEW_PARAM")
    private String audioGoogAEC3NewParam = VodkaAEC3Config.AUDIO_GOOG_AEC3_NEW_PARAM;
    /**
     * Kept only within 0..500 ms; anything else, negative values included, becomes 0.
     */
    @ConfigKey("AUDIO_AEC3_APPEND_DELAY_MS")
    private int audioAec3AppendDelayMs = 0;

    /**
     * Negative gains become 100 through sanitizeAudioFixedGain; 0 and any positive value are kept
     * without an upper limit.
     */
    @ConfigKey("AUDIO_FIXED_GAIN")
    private int audioFixedGain = 200;
    /**
     * Zero or negative is stored as 0; positive values are clamped into 50..100, so 30 becomes 50
     * and 150 becomes 100.
     */
    @ConfigKey("AUDIO_FIXED_GAIN_CEILING")
    private int audioFixedGainCeiling = 100;
    /**
     * 入会後初始静音時長(ms)，範圍 0~500。
     */
    @ConfigKey("AUDIO_INITIAL_CAPTURE_MUTE_MS")
    private int audioInitialCaptureMuteMs = 0;
    @ConfigKey("AUDIO_GOOG_NOISE_SUPPRESSION")
    private boolean audioGoogNoiseSuppression = false;
    /**
     * Delivered as an integer; AudioNoiseSuppressionLevel.fromValue maps unknown numbers to
     * VERY_HIGH, not to this field's MODERATE default.
     */
    @ConfigKey("AUDIO_GOOG_NOISE_SUPPRESSION_LEVEL")
    private AudioNoiseSuppressionLevel audioGoogNoiseSuppressionLevel = AudioNoiseSuppressionLevel.MODERATE;
    @ConfigKey("AUDIO_GOOG_RNN_NOISE_SUPPRESSION")
    private boolean audioGoogRnnNoiseSuppression = false;
    /**
     * Four fields: a 0/1 gate, a threshold and a gain within 0..1, and a hold time within 0..10000
     * ms. Sanitizing writes the floats back with Float.toString, so "0.85" stays "0.85" while a
     * delivered "1" for the threshold becomes "1.0".
     */
    @ConfigKey("AUDIO_GOOG_RNN_NOISE_SUPPRESSION_PARAMS")
    private String audioGoogRnnNoiseSuppressionParams = String.join("#",
            "0",    // [0] USE_RNN_VAD_GATE: 0 或 1
            "0.85",  // [1] RNN_VAD_THRESHOLD
            "0.05",  // [2] RNN_NOISE_ATTENUATION_GAIN
            "200");  // [3] RNN_NOISE_SAFE_HOLD_MS
    @ConfigKey("AUDIO_GOOG_HOWLING_SUPPRESSION")
    private boolean audioGoogHowlingSuppression = false;
    /**
     * Seven fields that sanitizeHowlingSuppressionParams range-checks and re-serializes, so this
     * default becomes "8.0#0.2#0.25#30#60#1.0#1500.0" after the first sanitizing. An out-of-range
     * entry reverts to its own default; a makeup gain of 4 becomes 1.0 because the allowed span is
     * 0.5..3.0.
     */
    @ConfigKey("AUDIO_GOOG_HOWLING_SUPPRESSION_PARAMS")
    private String audioGoogHowlingSuppressionParams = String.join("#",
            "8",      // [0] HOWLING_SHIFT_HZ
            "0.20",   // [1] HOWLING_THRESHOLD
            "0.25",   // [2] HOWLING_DAMPING_GAIN
            "30",     // [3] HOWLING_FRAMES_TRIGGER
            "60",     // [4] HOWLING_DAMPING_FRAMES
            "1.0",    // [5] HOWLING_MAKEUP_GAIN
            "1500");  // [6] HOWLING_CUTOFF_HZ
    @ConfigKey("AUDIO_GOOG_TRANSIENT_SUPPRESSION")
    private boolean audioGoogTransientSuppression = true;
    /**
     * Three fields. Sanitizing and the getters fall back to 0.08, 2.0 and 5, not to this string's
     * 0.03, 5 and 3, so a delivered out-of-range entry takes the former while an untouched default
     * keeps the latter.
     */
    @ConfigKey("AUDIO_GOOG_TRANSIENT_SUPPRESSION_PARAMS")
    private String audioGoogTransientSuppressionParams = String.join("#",
            "0.03",  // [0] TRANSIENT_ATTENUATION_GAIN
            "5",     // [1] TRANSIENT_SPIKE_RATIO
            "3");    // [2] TRANSIENT_HOLD_FRAMES
    @ConfigKey("AUDIO_GOOG_MIC_TOUCH_DETECTOR")
    private boolean audioGoogMicTouchDetector = false;
    /**
     * Nine fields; sanitizing keeps the gain and the three ratio thresholds within 0..1, the three
     * times within 1..10000 ms and the cutoff within 0..8000 Hz, replacing any misfit with its
     * per-field default.
     */
    @ConfigKey("AUDIO_GOOG_MIC_TOUCH_DETECTOR_PARAMS")
    private String audioGoogMicTouchDetectorParams = String.join("#",
            "0.1",    // [0] TOUCH_DUCK_GAIN
            "80",     // [1] TOUCH_HOLD_MS
            "200",    // [2] TOUCH_RELEASE_MS
            "0.15",   // [3] TOUCH_RMS_THRESHOLD
            "0.25",   // [4] TOUCH_ZCR_THRESHOLD
            "0.45",   // [5] TOUCH_HF_RATIO_THRESHOLD
            "2000",   // [6] TOUCH_DUCK_CUTOFF_HZ
            "80",     // [7] TOUCH_SUSTAIN_MS
            "0.6");   // [8] TOUCH_PERIODICITY_THRESHOLD
    @ConfigKey("AUDIO_GOOG_HIGHPASS_FILTER")
    private boolean audioGoogHighpassFilter = true;
    @ConfigKey("AUDIO_GOOG_CAPTURE_LOW_PASS_FILTER")
    private boolean audioGoogCaptureLowPassFilter = false;
    /**
     * Accepted from 500 to 20000 Hz, otherwise 6000.
     */
    @ConfigKey("AUDIO_GOOG_CAPTURE_LOW_PASS_FILTER_HZ")
    private int audioGoogCaptureLowPassFilterHz = 6000;
    @ConfigKey("AUDIO_GOOG_AUTO_GAIN_CONTROL")
    private boolean audioGoogAutoGainControl = false;
    @ConfigKey("AUDIO_GOOG_AUTO_GAIN_CONTROL2")
    private boolean audioGoogAutoGainControl2 = true;
    /**
     * Seven fields: two 0/1 flags, then decibel values. Headroom, maximum and initial gain must
     * lie in 0..80, the change rate in 0.5..40 dB per second and the noise level in -90..0 dBFS; a
     * delivered "-95" in the last slot becomes -60.0.
     */
    @ConfigKey("AUDIO_GOOG_AUTO_GAIN_CONTROL2_PARAMS")
    private String audioGoogAutoGainControl2Params = String.join("#",
            "1",   // [0] ADAPTIVE_DIGITAL_ENABLED: 0 或 1
            "0",   // [1] INPUT_VOLUME_CONTROLLER_ENABLED: 0 或 1
            "5",   // [2] HEADROOM_DB
            "15",  // [3] MAX_GAIN_DB
            "8",  // [4] INITIAL_GAIN_DB
            "20",  // [5] MAX_GAIN_CHANGE_DB_PER_SECOND
            "-60"); // [6] MAX_OUTPUT_NOISE_LEVEL_DBFS
    @ConfigKey("AUDIO_GOOG_CAPTURE_LEVEL_ADJUSTMENT")
    private boolean audioGoogCaptureLevelAdjustment = false;
    /**
     * Four fields: pre and post gain factors within 0..10, a 0/1 flag and an initial level within
     * 0..255. The factors are written back as floats, so "1.0" stays and "2" becomes "2.0".
     */
    @ConfigKey("AUDIO_GOOG_CAPTURE_LEVEL_ADJUSTMENT_PARAMS")
    private String audioGoogCaptureLevelAdjustmentParams = String.join("#",
            "1.4",  // [0] PRE_GAIN_FACTOR
            "1.0",  // [1] POST_GAIN_FACTOR
            "0",    // [2] ANALOG_MIC_GAIN_EMULATION_ENABLED: 0 或 1
            "255"); // [3] ANALOG_MIC_GAIN_EMULATION_INITIAL_LEVEL
    /**
     * Seven fields with the ranges noted inline, all enforced by sanitizeSpeexDspParams. The AGC
     * level is parsed as a float, so it is stored as "24000.0", and the three enable flags are
     * kept only as 0 or 1.
     */
    @ConfigKey("AUDIO_GOOG_SPEEX_DSP_PARAMS")
    private String audioGoogSpeexDspParams = String.join("#",
            "0",      // [0] SPEEXDSP_AEC_ENABLED: 0 或 1
            "0",      // [1] SPEEXDSP_NS_ENABLED: 0 或 1
            "0",      // [2] SPEEXDSP_AGC_ENABLED: 0 或 1
            "-25",    // [3] SPEEXDSP_NS_SUPPRESS_DB: -100~0
            "24000",  // [4] SPEEXDSP_AGC_LEVEL: 0~32768
            "30",     // [5] SPEEXDSP_AGC_MAX_GAIN_DB: 0~80
            "200");   // [6] SPEEXDSP_AEC_FILTER_LENGTH_MS: 20~1000

    /**
     * Only 8000, 16000, 32000 and 48000 survive sanitizing; any other rate logs a warning and
     * becomes 16000.
     */
    @ConfigKey("AUDIO_OPUS_SAMPLE_RATE")
    private int audioOpusSampleRate = 16000;
    /**
     * Clamped into 0..10 rather than reset, so 12 becomes 10 and -3 becomes 0.
     */
    @ConfigKey("AUDIO_OPUS_COMPLEXITY")
    private int audioOpusComplexity = 5;
    /**
     * Read from AUDIO_RECORDING_DURATION; kept within 1..300000, otherwise 60000.
     */
    @ConfigKey("AUDIO_RECORDING_DURATION")
    private int audioBufferDuration = 60000;

    private final int audioChannelCount = 1;
    private final int audioFrameSizeMs = 10;
    private final int audioBitRate = 16000;
    private final int audioPayloadType = 111;
    /**
     * Three 0/1 flags; any other number in a position becomes 1 during sanitizing.
     */
    @ConfigKey("AUDIO_RTP_HEADER_EXTENSIONS")
    private String audioRtpHeaderExtensions = String.join("#",
            "1",    // [0] AUDIO_LEVEL_ENABLED: 0 或 1
            "1",    // [1] ABS_SEND_TIME_ENABLED: 0 或 1
            "1");   // [2] TRANSPORT_CC_ENABLED: 0 或 1

    /**
     * Seven fields in this default, but sanitizeOpusSdpParams always writes eight, appending a
     * signal type of -1, 0 or 1 (default -1) that getAudioOpusSignalType reads. The -1 in the DTX
     * slot is neither 0 nor 1, so sanitizing turns it into 1; an out-of-range playback rate
     * becomes 16000.
     */
    @ConfigKey("AUDIO_OPUS_SDP_PARAMS")
    private String audioOpusSdpParams = String.join("#",
            "20",    // [0] OPUS_PTIME
            "48000", // [1] OPUS_MAX_PLAYBACK_RATE
            "24000", // [2] OPUS_MAX_AVERAGE_BIT_RATE
            "0",     // [3] OPUS_USE_INBAND_FEC: 0 或 1
            "0",     // [4] OPUS_SPROP_STEREO: 0 或 1
            "1",     // [5] OPUS_STEREO: 0 或 1
            "-1");   // [6] OPUS_USE_DTX: 0 或 1

    /**
     * Four fields: mode, frame length, speech and silence thresholds. Sanitizing maps the mode
     * through AudioVadMode.fromValue, allows only 10, 20 or 30 ms frames, and requires positive
     * thresholds, falling back to 60 for each.
     */
    @ConfigKey("AUDIO_BUILTIN_VAD_PARAMS")
    private String audioBuiltinVadParams = String.join("#",
            "3",  // [0] VAD_MODE: 0=normal, 1=low bitrate, 2=aggressive, 3=very aggressive
            "10", // [1] VAD_FRAME_MS: 10, 20, or 30
            "6",  // [2] VAD_SPEECH_THRESHOLD
            "35"); // [3] VAD_SILENCE_THRESHOLD

    /**
     * Three signaling fields; the two thresholds must be positive (fallback 60) and the hangover
     * must lie within 300..800 ms (fallback 500), so a delivered 1000 becomes 500.
     */
    @ConfigKey("AUDIO_SPEAKING_VAD_PARAMS")
    private String audioSpeakingVadParams = String.join("#",
            "10", // [0] SIGNALING_SPEECH_THRESHOLD
            "45", // [1] SIGNALING_SILENCE_THRESHOLD
            "500"); // [2] SPEAKING_STATUS_HANGOVER_MS

    /**
     * Also writable at runtime through setAudioPcmDumpEnable, which stores the flag as given.
     */
    @ConfigKey("AUDIO_PCM_DUMP_ENABLE")
    private boolean audioPcmDumpEnable = false;
    /**
     * Five fields; sanitizing keeps the decode level within 0..100, the flag as 0 or 1, the packet
     * count within 1..10000 and both delays within 0..10000 ms. Its fallbacks 40, 0, 100, 80 and
     * 600 differ from this default string and apply only to bad entries.
     */
    @ConfigKey("AUDIO_JITTER_BUFFER_PARAMS")
    private String audioJitterBufferParams = String.join("#",
            "25",    // [0] JITTER_POSTPONE_DECODE_LEVEL
            "0",     // [1] JITTER_FAST_ACCELERATE: 0 或 1
            "600",   // [2] JITTER_MAX_PACKETS
            "0",     // [3] JITTER_MIN_DELAY_MS
            "10000"  // [4] JITTER_MAX_DELAY_MS
    );

    /**
     * Two fields: an echo mode within 0..4 (fallback 2) and a non-negative delay block count
     * (fallback 0).
     */
    @ConfigKey("AUDIO_AECM_PARAM")
    private String audioAecmParam = String.join("#",
            "2",  // [0] AECM_ECHO_MODE: 0~4
            "0"   // [1] AECM_DELAY_BLOCKS: 0 或以上
    );

    /**
     * Kept only when finite and within 1.0..3.0; NaN, infinity or 0.5 become 1.5.
     */
    @ConfigKey("AUDIO_PLAYOUT_BUFFER_SIZE_FACTOR")
    private float audioPlayoutBufferSizeFactor = 1.5f;
    @ConfigKey("AUDIO_DEVICE_PERIODIC_STATS_ENABLE")
    private boolean audioDevicePeriodicStatsEnable = false;
    @ConfigKey("AUDIO_TRACK_ATTRIBUTE_CACHE_ENABLE")
    private boolean audioTrackAttributeCacheEnable = true;

    /**
     * Accepted from 0 to 2, otherwise 0 with a warning.
     */
    @ConfigKey("AUDIO_OPENSLES_MODE")
    private int audioOpenSLESMode = 0;
    /**
     * Accepted from 0 to 3, the values audioOpenSLESPerformanceModeName names; others become 1
     * with a warning.
     */
    @ConfigKey("AUDIO_OPENSLES_PERFORMANCE_MODE")
    private int audioOpenSLESPerformanceMode = 1;
    /**
     * Accepted from MediaRecorder.AudioSource.DEFAULT through VOICE_PERFORMANCE; an invalid source
     * falls back to UNPROCESSED, not to this VOICE_COMMUNICATION default.
     */
    @ConfigKey("AUDIO_RECORD_SOURCE")
    private int audioRecordSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    /**
     * Negative values become 0; there is no upper bound.
     */
    @ConfigKey("STATS_SKIP_MEMBER_THRESHOLD")
    private int statsSkipMemberThreshold = 0;

    @ConfigKey("THREAD_WATCHDOG_ENABLE")
    private boolean threadWatchdogEnable = false;
    /**
     * Three fields in ms: heartbeat within 200..10000, stall threshold within 500..60000 and
     * re-dump interval within 1000..600000. Sanitizing also keeps the stall threshold above the
     * heartbeat.
     */
    @ConfigKey("THREAD_WATCHDOG_PARAMS")
    private String threadWatchdogParams = String.join("#",
            "1000",  // [0] HEARTBEAT_MS
            "3000",  // [1] STALL_THRESHOLD_MS
            "5000"); // [2] REDUMP_INTERVAL_MS

    public int getLogMaxFileMb() {
        return logMaxFileMb;
    }

    public String getLogName() {
        // An empty or null name falls back to the same "vodka_sdk" used as the field default, so
        // callers never receive an empty log name.
        return TextUtils.isEmpty(logName) ? "vodka_sdk" : logName;
    }

    public int getLogLevel() {
        // Passes the stored level through VodkaLogLevel.Companion.normalize on every read, not
        // only during sanitizing.
        return VodkaLogLevel.Companion.normalize(logLevel);
    }

    public AudioVadMode getAudioVadMode() {
        // Parses position 0 of the built-in VAD string; a missing or unparseable entry yields
        // AGGRESSIVE's value, and fromValue maps unknown numbers to AGGRESSIVE as well.
        return AudioVadMode.fromValue(intAt(splitBuiltinVadParams(), 0, AudioVadMode.AGGRESSIVE.getValue()));
    }

    public int getAudioVadSpeechThreshold() {
        // Position 2; the fallback 60 applies only when the entry is missing or not an integer,
        // since this getter does no range check.
        return intAt(splitBuiltinVadParams(), 2, 60);
    }

    public int getAudioVadSilenceThreshold() {
        // Position 3, with the same missing-or-unparseable fallback of 60.
        return intAt(splitBuiltinVadParams(), 3, 60);
    }

    public int getAudioSignalingVadSpeechThreshold() {
        // Signaling threshold from position 0 of the speaking string; if it is missing,
        // unparseable or below 1, the built-in VAD speech threshold is used. A string that went
        // through sanitizeSpeakingVadParams always holds a valid entry here, so the fallback shows
        // only for unsanitized strings.
        return intInRangeAt(splitSpeakingVadParams(), 0, getAudioVadSpeechThreshold(), 1, Integer.MAX_VALUE);
    }

    public int getAudioSignalingVadSilenceThreshold() {
        // Same scheme for the silence threshold at position 1, falling back to
        // getAudioVadSilenceThreshold.
        return intInRangeAt(splitSpeakingVadParams(), 1, getAudioVadSilenceThreshold(), 1, Integer.MAX_VALUE);
    }

    public int getAudioVadFrameMs() {
        // Runs the parsed frame length through sanitizeVadFrameMs, so a stored 25 returns 10.
        return sanitizeVadFrameMs(intAt(splitBuiltinVadParams(), 1, 10));
    }

    public int getAudioSignalingSpeakingStatusHangoverMs() {
        // Out-of-range hangovers return 500 rather than the nearest bound: 250 and 900 both give
        // 500.
        return intInRangeAt(splitSpeakingVadParams(), 2, 500, 300, 800);
    }

    public List<String> getEventReportAddresses() {
        // Parsed afresh on each call into an unmodifiable list; see parseAddressList.
        return parseAddressList(eventReportAddress);
    }

    public boolean isEventReportEnable() {
        return eventReportEnable;
    }

    public int getEventReportInterval() {
        return eventReportInterval;
    }

    public boolean isReportEnable() {
        return reportEnable;
    }

    public List<String> getReportAddresses() {
        return parseAddressList(reportAddress);
    }

    public int getTcpHeartbeatInterval() {
        return tcpHeartbeatInterval;
    }

    public int getTcpTimeout() {
        return tcpTimeout;
    }

    public int getTcpRetries() {
        return tcpRetries;
    }

    public int getTcpRetryDelayMs() {
        return tcpRetryDelayMs;
    }

    public int getTcpMaxRetryDelayMs() {
        return tcpMaxRetryDelayMs;
    }

    public String getAudioIceParams() {
        return audioIceParams;
    }

    public String getAudioIceRecoveryParams() {
        return audioIceRecoveryParams;
    }

    public int getAudioIceConnectionReceivingTimeoutMs() {
        // Unlike the neighbouring ICE getters this reads position 0 with no range check and -1 as
        // fallback, so the -1 sentinel is returned as an int.
        return intAt(splitParams(audioIceParams), 0, -1);
    }

    public Integer getAudioIceUnwritableTimeoutMs() {
        // Returns null when the entry is missing, unparseable, -1 or outside 1000..300000, letting
        // callers tell an unset value from a number. For example "2500#-1#..." gives null here.
        return optionalPositiveIntAt(splitParams(audioIceParams), 1, 1000, 300000);
    }

    public Integer getAudioIceUnwritableMinChecks() {
        // Null unless position 2 lies in 1..100.
        return optionalPositiveIntAt(splitParams(audioIceParams), 2, 1, 100);
    }

    public Integer getAudioIceCheckMinIntervalMs() {
        // Null unless position 3 lies in 20..60000; sanitizing writes -1 here, hence null, when
        // the interval exceeds a positive receiving timeout.
        return optionalPositiveIntAt(splitParams(audioIceParams), 3, 20, 60000);
    }

    public Integer getAudioIceStunCandidateKeepaliveIntervalMs() {
        // Null unless position 4 lies in 1000..300000.
        return optionalPositiveIntAt(splitParams(audioIceParams), 4, 1000, 300000);
    }

    public Integer getAudioIceStableWritableConnectionPingIntervalMs() {
        // Null unless position 5 lies in 1000..300000.
        return optionalPositiveIntAt(splitParams(audioIceParams), 5, 1000, 300000);
    }

    public int getAudioIceCandidateNetworkPolicy() {
        // Raw policy number; formatAudioIceCandidateNetworkPolicy treats only 1 as low cost.
        return intAt(splitParams(audioIceParams), 6, 0);
    }

    public String getAudioIceCandidateNetworkPolicyName() {
        return formatAudioIceCandidateNetworkPolicy(getAudioIceCandidateNetworkPolicy());
    }

    public static String formatAudioIceCandidateNetworkPolicy(int value) {
        // Any value other than 1, such as 0, -1 or 5, is reported as "ALL".
        return value == 1 ? "LOW_COST" : "ALL";
    }

    public int getAudioIceContinualGatheringPolicy() {
        // Falls back to 1 when the eighth position is missing or unparseable.
        return intAt(splitParams(audioIceParams), 7, 1);
    }

    public String getAudioIceContinualGatheringPolicyName() {
        return formatAudioIceContinualGatheringPolicy(getAudioIceContinualGatheringPolicy());
    }

    public static String formatAudioIceContinualGatheringPolicy(int value) {
        // Only 0 prints as "GATHER_ONCE"; every other value prints as "GATHER_CONTINUALLY".
        return value == 0 ? "GATHER_ONCE" : "GATHER_CONTINUALLY";
    }

    public long getAudioIceDisconnectedGracePeriodMs() {
        // The parsed int is widened to long; a missing or unparseable entry gives 5000.
        return intAt(splitParams(audioIceRecoveryParams), 0, 5000);
    }

    public long getAudioIceRestartRecoveryTimeoutMs() {
        return intAt(splitParams(audioIceRecoveryParams), 1, 5000);
    }

    public long getAudioIceRestartFailureRetryDelayMs() {
        return intAt(splitParams(audioIceRecoveryParams), 2, 1000);
    }

    public int getAudioIceMaxRestartAttempts() {
        // Restart attempt count; sanitizing keeps it within 0..10, so a sanitized string never
        // returns more than 10.
        return intAt(splitParams(audioIceRecoveryParams), 3, 2);
    }

    public AudioAecAlg getAudioAecAlg() {
        return audioAecAlg;
    }

    public AudioAgcAlg getAudioAgcAlg() {
        return audioAgcAlg;
    }

    public AudioNsAlg getAudioNsAlg() {
        return audioNsAlg;
    }

    public Map<String, String> getAudioGoogAEC3Params() {
        // Parses the key=value string afresh on each call into a new insertion-ordered map; an
        // empty string yields an empty map.
        return parseKeyValueParams(audioGoogAEC3Param);
    }

    public Map<String, String> getAudioGoogAEC3NewParams() {
        // Same parsing for the new parameter set; changes to the returned map do not touch the
        // stored string.
        return parseKeyValueParams(audioGoogAEC3NewParam);
    }

    public int getAudioAec3AppendDelayMs() {
        return audioAec3AppendDelayMs;
    }

    public int getAudioFixedGain() {
        return audioFixedGain;
    }

    public void setAudioFixedGain(int audioFixedGain) {
        // Applies the same rule as sanitizing, so a value of -1 is stored as 100.
        this.audioFixedGain = sanitizeAudioFixedGain(audioFixedGain);
    }

    public int getAudioFixedGainCeiling() {
        return audioFixedGainCeiling;
    }

    public void setAudioFixedGainCeiling(int audioFixedGainCeiling) {
        // Clamps like sanitizing: 0 stays 0, 70 stays 70 and 120 becomes 100.
        this.audioFixedGainCeiling = sanitizeAudioFixedGainCeiling(audioFixedGainCeiling);
    }

    public int getAudioInitialCaptureMuteMs() {
        return audioInitialCaptureMuteMs;
    }

    public void setAudioInitialCaptureMuteMs(int audioInitialCaptureMuteMs) {
        // Clamps into 0..500 ms on set, so -20 is stored as 0 and 800 as 500.
        this.audioInitialCaptureMuteMs = sanitizeAudioInitialCaptureMuteMs(audioInitialCaptureMuteMs);
    }

    public boolean isAudioGoogNoiseSuppression() {
        return audioGoogNoiseSuppression;
    }

    public AudioNoiseSuppressionLevel getAudioGoogNoiseSuppressionLevel() {
        return audioGoogNoiseSuppressionLevel;
    }

    public boolean isAudioGoogRnnNoiseSuppression() {
        return audioGoogRnnNoiseSuppression;
    }

    public boolean isAudioGoogRnnNoiseSuppressionVadGateEnabled() {
        // Enabled only when position 0 parses exactly to 1; a missing entry reads as off.
        return intAt(splitParams(audioGoogRnnNoiseSuppressionParams), 0, 0) == 1;
    }

    public float getAudioGoogRnnNoiseSuppressionVadThreshold() {
        // Position 1 as a float; falls back to 0.85 when missing or unparseable.
        return floatAt(splitParams(audioGoogRnnNoiseSuppressionParams), 1, 0.85f);
    }

    public float getAudioGoogRnnNoiseSuppressionAttenuationGain() {
        return floatAt(splitParams(audioGoogRnnNoiseSuppressionParams), 2, 0.05f);
    }

    public int getAudioGoogRnnNoiseSuppressionGraceMs() {
        return intAt(splitParams(audioGoogRnnNoiseSuppressionParams), 3, 200);
    }

    public boolean isAudioGoogHowlingSuppression() {
        return audioGoogHowlingSuppression;
    }

    public float getAudioGoogHowlingShiftHz() {
        return floatAt(splitParams(audioGoogHowlingSuppressionParams), 0, 8f);
    }

    public float getAudioGoogHowlingThreshold() {
        return floatAt(splitParams(audioGoogHowlingSuppressionParams), 1, 0.20f);
    }

    public float getAudioGoogHowlingDampingGain() {
        return floatAt(splitParams(audioGoogHowlingSuppressionParams), 2, 0.25f);
    }

    public int getAudioGoogHowlingFramesTrigger() {
        return intAt(splitParams(audioGoogHowlingSuppressionParams), 3, 30);
    }

    public int getAudioGoogHowlingDampingFrames() {
        return intAt(splitParams(audioGoogHowlingSuppressionParams), 4, 60);
    }

    public float getAudioGoogHowlingMakeupGain() {
        return floatAt(splitParams(audioGoogHowlingSuppressionParams), 5, 1.0f);
    }

    public float getAudioGoogHowlingCutoffHz() {
        return floatAt(splitParams(audioGoogHowlingSuppressionParams), 6, 1500f);
    }

    public boolean isAudioGoogTransientSuppression() {
        return audioGoogTransientSuppression;
    }

    public float getAudioGoogTransientSuppressionAttenuationGain() {
        // Fallback 0.08 covers only a missing or unparseable entry; a sanitized default string
        // still carries 0.03, which is what normally comes back.
        return floatAt(splitParams(audioGoogTransientSuppressionParams), 0, 0.08f);
    }

    public float getAudioGoogTransientSuppressionSpikeRatio() {
        return floatAt(splitParams(audioGoogTransientSuppressionParams), 1, 2.0f);
    }

    public int getAudioGoogTransientSuppressionHoldFrames() {
        return intAt(splitParams(audioGoogTransientSuppressionParams), 2, 5);
    }

    public boolean isAudioGoogMicTouchDetector() {
        return audioGoogMicTouchDetector;
    }

    public float getAudioGoogMicTouchDetectorDuckGain() {
        return floatAt(splitParams(audioGoogMicTouchDetectorParams), 0, 0.10f);
    }

    public int getAudioGoogMicTouchDetectorHoldMs() {
        return intAt(splitParams(audioGoogMicTouchDetectorParams), 1, 80);
    }

    public int getAudioGoogMicTouchDetectorReleaseMs() {
        return intAt(splitParams(audioGoogMicTouchDetectorParams), 2, 200);
    }

    public float getAudioGoogMicTouchDetectorRmsThreshold() {
        return floatAt(splitParams(audioGoogMicTouchDetectorParams), 3, 0.15f);
    }

    public float getAudioGoogMicTouchDetectorZcrThreshold() {
        return floatAt(splitParams(audioGoogMicTouchDetectorParams), 4, 0.25f);
    }

    public float getAudioGoogMicTouchDetectorHfRatioThreshold() {
        return floatAt(splitParams(audioGoogMicTouchDetectorParams), 5, 0.45f);
    }

    public float getAudioGoogMicTouchDetectorDuckCutoffHz() {
        return floatAt(splitParams(audioGoogMicTouchDetectorParams), 6, 2000f);
    }

    public int getAudioGoogMicTouchDetectorSustainMs() {
        return intAt(splitParams(audioGoogMicTouchDetectorParams), 7, 80);
    }

    public float getAudioGoogMicTouchDetectorPeriodicityThreshold() {
        return floatAt(splitParams(audioGoogMicTouchDetectorParams), 8, 0.60f);
    }

    public boolean isAudioGoogHighpassFilter() {
        return audioGoogHighpassFilter;
    }

    public boolean isAudioGoogCaptureLowPassFilter() {
        return audioGoogCaptureLowPassFilter;
    }

    public int getAudioGoogCaptureLowPassFilterHz() {
        return audioGoogCaptureLowPassFilterHz;
    }

    public boolean isAudioGoogAutoGainControl() {
        return audioGoogAutoGainControl;
    }

    public boolean isAudioGoogAutoGainControl2() {
        return audioGoogAutoGainControl2;
    }

    public boolean isAudioGoogAutoGainControl2AdaptiveDigitalEnabled() {
        // True only when position 0 equals 1; the fallback is also 1, so an empty string reads as
        // enabled.
        return intAt(splitParams(audioGoogAutoGainControl2Params), 0, 1) == 1;
    }

    public boolean isAudioGoogAutoGainControl2InputVolumeControllerEnabled() {
        return intAt(splitParams(audioGoogAutoGainControl2Params), 1, 0) == 1;
    }

    public float getAudioGoogAutoGainControl2HeadroomDb() {
        return floatAt(splitParams(audioGoogAutoGainControl2Params), 2, 5f);
    }

    public float getAudioGoogAutoGainControl2MaxGainDb() {
        return floatAt(splitParams(audioGoogAutoGainControl2Params), 3, 15f);
    }

    public float getAudioGoogAutoGainControl2InitialGainDb() {
        return floatAt(splitParams(audioGoogAutoGainControl2Params), 4, 8f);
    }

    public float getAudioGoogAutoGainControl2MaxGainChangeDbPerSec() {
        return floatAt(splitParams(audioGoogAutoGainControl2Params), 5, 20f);
    }

    public float getAudioGoogAutoGainControl2MaxOutputNoiseLevelDbfs() {
        return floatAt(splitParams(audioGoogAutoGainControl2Params), 6, -60f);
    }

    public boolean isAudioGoogCaptureLevelAdjustment() {
        return audioGoogCaptureLevelAdjustment;
    }

    public float getAudioGoogCaptureLevelAdjustmentPreGainFactor() {
        return floatAt(splitParams(audioGoogCaptureLevelAdjustmentParams), 0, 1.4f);
    }

    public float getAudioGoogCaptureLevelAdjustmentPostGainFactor() {
        return floatAt(splitParams(audioGoogCaptureLevelAdjustmentParams), 1, 1.0f);
    }

    public boolean isAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationEnabled() {
        return intAt(splitParams(audioGoogCaptureLevelAdjustmentParams), 2, 0) == 1;
    }

    public int getAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationInitialLevel() {
        return intAt(splitParams(audioGoogCaptureLevelAdjustmentParams), 3, 255);
    }

    public boolean isAudioGoogSpeexDspAecEnabled() {
        return intAt(splitParams(audioGoogSpeexDspParams), 0, 0) == 1;
    }

    public boolean isAudioGoogSpeexDspNsEnabled() {
        return intAt(splitParams(audioGoogSpeexDspParams), 1, 0) == 1;
    }

    public boolean isAudioGoogSpeexDspAgcEnabled() {
        return intAt(splitParams(audioGoogSpeexDspParams), 2, 0) == 1;
    }

    public int getAudioGoogSpeexDspNsSuppressDb() {
        return intAt(splitParams(audioGoogSpeexDspParams), 3, -25);
    }

    public float getAudioGoogSpeexDspAgcLevel() {
        // Returned as a float, matching how sanitizeSpeexDspParams stores it within 0..32768.
        return floatAt(splitParams(audioGoogSpeexDspParams), 4, 24000f);
    }

    public int getAudioGoogSpeexDspAgcMaxGainDb() {
        return intAt(splitParams(audioGoogSpeexDspParams), 5, 30);
    }

    public int getAudioGoogSpeexDspEchoFilterMs() {
        return intAt(splitParams(audioGoogSpeexDspParams), 6, 200);
    }

    public int getAudioOpusSampleRate() {
        return audioOpusSampleRate;
    }

    public int getAudioOpusComplexity() {
        return audioOpusComplexity;
    }

    public static String formatAudioOpusSignalType(int value) {
        // Names the signal type held at position 7 of the SDP string: -1 is AUTO, 0 VOICE, 1
        // MUSIC, and anything else UNKNOWN with the number, e.g. 2 prints "UNKNOWN(2)".
        switch (value) {
            case -1:
                return "AUTO";
            case 0:
                return "VOICE";
            case 1:
                return "MUSIC";
            default:
                return "UNKNOWN(" + value + ")";
        }
    }

    public int getAudioBufferDuration() {
        return audioBufferDuration;
    }

    public void setAudioPcmDumpEnable(boolean enable) {
        this.audioPcmDumpEnable = enable;
    }

    public boolean isAudioPcmDumpEnable() {
        return audioPcmDumpEnable;
    }

    public int getAudioJitterBufferPostponeDecodeLevel() {
        // Fallback 40 differs from the default string's 25 and applies only when the entry is
        // missing or unparseable.
        return intAt(splitParams(audioJitterBufferParams), 0, 40);
    }

    public boolean isAudioJitterBufferFastAccelerate() {
        return intAt(splitParams(audioJitterBufferParams), 1, 0) == 1;
    }

    public int getAudioJitterBufferMaxPackets() {
        return intAt(splitParams(audioJitterBufferParams), 2, 100);
    }

    public int getAudioJitterBufferMinDelayMs() {
        return intAt(splitParams(audioJitterBufferParams), 3, 80);
    }

    public int getAudioJitterBufferMaxDelayMs() {
        return intAt(splitParams(audioJitterBufferParams), 4, 600);
    }

    public int getAudioAecmEchoMode() {
        return intAt(splitParams(audioAecmParam), 0, 2);
    }

    public int getAudioAecmDelayBlocks() {
        return intAt(splitParams(audioAecmParam), 1, 0);
    }

    public float getAudioPlayoutBufferSizeFactor() {
        return audioPlayoutBufferSizeFactor;
    }

    public boolean isAudioDevicePeriodicStatsEnable() {
        return audioDevicePeriodicStatsEnable;
    }

    public boolean isAudioTrackAttributeCacheEnable() {
        return audioTrackAttributeCacheEnable;
    }

    public int getAudioPtime() {
        return intAt(splitParams(audioOpusSdpParams), 0, 20);
    }

    public int getAudioOpusMaxPlaybackRate() {
        // Fallback 16000, not the 48000 in the default string; sanitizing keeps a delivered rate
        // only within 8000..48000.
        return intAt(splitParams(audioOpusSdpParams), 1, 16000);
    }

    public int getAudioOpusMaxAverageBitRate() {
        return intAt(splitParams(audioOpusSdpParams), 2, 18000);
    }

    public int getAudioOpusUseInbandFec() {
        // Returns 0 or 1 for a sanitized string; the fallback 1 applies only to a missing or
        // unparseable entry.
        return intAt(splitParams(audioOpusSdpParams), 3, 1);
    }

    public int getAudioOpusSpropStereo() {
        return intAt(splitParams(audioOpusSdpParams), 4, 0);
    }

    public int getAudioOpusStereo() {
        return intAt(splitParams(audioOpusSdpParams), 5, 0);
    }

    public int getAudioOpusUseDtx() {
        // Returns 1 for the sanitized default because the -1 in the DTX slot is replaced during
        // sanitizing; on the unsanitized field initializer it returns -1 as parsed.
        return intAt(splitParams(audioOpusSdpParams), 6, 1);
    }

    public int getAudioOpusSignalType() {
        // Reads the eighth position, which sanitizeOpusSdpParams appends; when it is absent the
        // result is -1, printed as "AUTO" by formatAudioOpusSignalType.
        return intAt(splitParams(audioOpusSdpParams), 7, -1);
    }

    public String getAudioRtpHeaderExtensions() {
        return audioRtpHeaderExtensions;
    }

    public boolean isAudioRtpExtensionAudioLevelEnabled() {
        // A flag counts as on only when its position is exactly 1; the same rule holds for the
        // next two getters.
        return intAt(splitParams(audioRtpHeaderExtensions), 0, 1) == 1;
    }

    public boolean isAudioRtpExtensionAbsSendTimeEnabled() {
        return intAt(splitParams(audioRtpHeaderExtensions), 1, 1) == 1;
    }

    public boolean isAudioRtpExtensionTransportCcEnabled() {
        return intAt(splitParams(audioRtpHeaderExtensions), 2, 1) == 1;
    }

    public int getAudioBitRate() {
        return audioBitRate;
    }

    public int getAudioChannelCount() {
        return audioChannelCount;
    }

    public int getAudioFrameSizeMs() {
        return audioFrameSizeMs;
    }

    public int getAudioOpenSLESMode() {
        return audioOpenSLESMode;
    }

    public int getAudioOpenSLESPerformanceMode() {
        return audioOpenSLESPerformanceMode;
    }

    public int getAudioPayloadType() {
        return audioPayloadType;
    }

    public int getAudioRecordSource() {
        return audioRecordSource;
    }

    public int getStatsSkipMemberThreshold() {
        return statsSkipMemberThreshold;
    }

    public boolean isThreadWatchdogEnable() {
        return threadWatchdogEnable;
    }

    /** Returns sub-heartbeat interval in ms (default 1000, min 200, max 10000). */
    public int getThreadWatchdogHeartbeatMs() {
        return intInRangeAt(splitParams(threadWatchdogParams), 0, 1000, 200, 10000);
    }

    /** Returns stall threshold in ms. */
    public int getThreadWatchdogStallThresholdMs() {
        // Parsed within 500..60000 ms, and after sanitizing always above the heartbeat interval.
        return intInRangeAt(splitParams(threadWatchdogParams), 1, 3000, 500, 60000);
    }

    /** Returns re-dump interval in ms. */
    public int getThreadWatchdogReDumpIntervalMs() {
        // Parsed within 1000..600000 ms with a fallback of 5000.
        return intInRangeAt(splitParams(threadWatchdogParams), 2, 5000, 1000, 600000);
    }

    public VodkaNetConfigs copy() {
        // A fresh instance supplies field-initializer defaults for any field the loop below fails
        // to copy.
        VodkaNetConfigs copy = new VodkaNetConfigs();
        // Only @ConfigKey fields are copied here; the static prefix, the four final audio
        // constants and the override map are skipped.
        for (Field field : VodkaNetConfigs.class.getDeclaredFields()) {
            if (field.getAnnotation(ConfigKey.class) == null) {
                continue;
            }
            // The fields are private, so reflective access has to be enabled before reading and
            // writing them.
            field.setAccessible(true);
            try {
                // Copies values and references; strings and enum constants are immutable, so later
                // assignments on one instance do not show in the other.
                field.set(copy, field.get(this));
            } catch (IllegalAccessException e) {
                // A field that cannot be copied keeps the fresh instance's default and the loop
                // carries on.
                Timber.w(e, "Failed to copy field '%s'", field.getName());
            }
        }
        // The override map belongs to each instance, so its entries go into the copy's own map
        // instead of sharing the reference.
        copy.complexConfigOverrides.clear();
        copy.complexConfigOverrides.putAll(complexConfigOverrides);
        // Re-applies sanitizing and the AEC3 dependency so the copy meets the same rules as an
        // instance fresh from updateData, even if setters changed the source.
        copy.sanitizeRuntimeOverrides();
        copy.normalizeAudioConfigDependencies();
        return copy;
    }

    /**
     * Applies channel-specific overrides on top of remote configs.
     */
    public void applyChannelEnvType(ChannelEnvType channelEnvType) {
        // A null env type is handled as SIMPLE.
        if (channelEnvType == null) {
            channelEnvType = ChannelEnvType.SIMPLE;
        }
        // Only COMPLEX changes fields; SIMPLE leaves current values untouched, so overrides
        // written by an earlier COMPLEX call stay until updateData resets the fields.
        switch (channelEnvType) {
            case COMPLEX:
                // Writes the stored raw override strings over the matching fields; they are not
                // range-checked until the sanitizing call below.
                applyComplexConfigOverrides();
                break;
            case SIMPLE:
            default:
                break;
        }
        // Must follow the overrides so that override values pass the same range checks and the
        // AEC3_NEW dependency as response values.
        sanitizeRuntimeOverrides();
        normalizeAudioConfigDependencies();
        Timber.d("Applied channel env params: %s", channelEnvType);
    }

    /**
     * Updates configs from majorLogin response.
     */
    public void updateData(Http.CSMajorLoginResp resp) {
        // A null response or one with no values does not keep the previous configuration: every
        // field and the override map go back to defaults and are then sanitized.
        if (resp == null || resp.getValuesCount() == 0) {
            Timber.w("MajorLoginResp is null or has no config values, reset to default net configs");
            resetToDefaults();
            sanitizeRuntimeOverrides();
            normalizeAudioConfigDependencies();
            return;
        }

        // Resetting first makes any key absent from this response revert to its default instead of
        // keeping a value from an earlier response.
        resetToDefaults();
        // Indexes values by name; if the response repeats a name, the later value replaces the
        // earlier one.
        Map<String, Common.SDK.Value> configMap = new HashMap<>();
        for (Common.SDK.Value value : resp.getValuesList()) {
            configMap.put(value.getName(), value);
        }

        // Override keys are only stored here; they reach fields later through applyChannelEnvType
        // with COMPLEX.
        collectComplexConfigOverrides(configMap);
        applyConfigMap(configMap);
        // applyConfigValue stores parsed values with no range check, so sanitizing has to run
        // after applying.
        sanitizeRuntimeOverrides();
        // Runs after sanitizing, so when AEC3_NEW is chosen audioGoogAEC3Param receives the
        // already sanitized new parameters.
        normalizeAudioConfigDependencies();
        // The dump goes through LogSanitizer.redactSensitiveLog before it is logged, since
        // toString includes report addresses.
        Timber.d("Net configs refreshed: %s", LogSanitizer.redactSensitiveLog(toString()));
    }

    /**
     * Clamps all config values into safe runtime ranges.
     */
    private void sanitizeRuntimeOverrides() {
        // Each step replaces a field with its checked version; most helpers put back a default for
        // out-of-range input, and only a few, such as the Opus complexity and gain ceiling, clamp
        // to the nearest bound.
        logLevel = VodkaLogLevel.Companion.normalize(logLevel);
        logMaxFileMb = sanitizeLogMaxFileMb(logMaxFileMb);
        eventReportInterval = sanitizePositiveMs(eventReportInterval, 8000);
        // The timeout has to be settled before the heartbeat check further down, which reads it.
        tcpTimeout = sanitizeTcpTimeout(tcpTimeout);
        tcpRetryDelayMs = sanitizePositiveMs(tcpRetryDelayMs, 1000);
        tcpMaxRetryDelayMs = sanitizePositiveMs(tcpMaxRetryDelayMs, 10000);
        // Raises the maximum retry delay to the base delay when it would fall below it.
        tcpMaxRetryDelayMs = Math.max(tcpRetryDelayMs, tcpMaxRetryDelayMs);
        // Receives the already sanitized timeout, so the heartbeat always ends up strictly below
        // it.
        tcpHeartbeatInterval = sanitizeTcpHeartbeatInterval(tcpHeartbeatInterval, tcpTimeout);
        tcpRetries = Math.max(0, tcpRetries);
        audioIceParams = sanitizeAudioIceParams(audioIceParams);
        audioIceRecoveryParams = sanitizeAudioIceRecoveryParams(audioIceRecoveryParams);
        // The legacy AEC3 string falls back to empty when no valid pair remains, while the new one
        // falls back to its constant on the next line.
        audioGoogAEC3Param = sanitizeKeyValueParams(audioGoogAEC3Param, "");
        audioGoogAEC3NewParam = sanitizeKeyValueParams(audioGoogAEC3NewParam, VodkaAEC3Config.AUDIO_GOOG_AEC3_NEW_PARAM);
        audioGoogRnnNoiseSuppressionParams = sanitizeRnnNoiseSuppressionParams(audioGoogRnnNoiseSuppressionParams);
        audioGoogHowlingSuppressionParams = sanitizeHowlingSuppressionParams(audioGoogHowlingSuppressionParams);
        audioGoogTransientSuppressionParams = sanitizeTransientSuppressionParams(audioGoogTransientSuppressionParams);
        audioGoogMicTouchDetectorParams = sanitizeMicTouchDetectorParams(audioGoogMicTouchDetectorParams);
        audioGoogAutoGainControl2Params = sanitizeAutoGainControl2Params(audioGoogAutoGainControl2Params);
        audioGoogSpeexDspParams = sanitizeSpeexDspParams(audioGoogSpeexDspParams);
        // Several of these helpers log a warning when they replace a value, so an invalid response
        // shows up in the log on every sanitizing pass.
        audioOpusSampleRate = sanitizeOpusSampleRate(audioOpusSampleRate);
        audioOpusComplexity = sanitizeOpusComplexity(audioOpusComplexity);
        audioBufferDuration = sanitizeAudioBufferDuration(audioBufferDuration);
        audioOpusSdpParams = sanitizeOpusSdpParams(audioOpusSdpParams);
        audioRtpHeaderExtensions = sanitizeRtpHeaderExtensions(audioRtpHeaderExtensions);
        audioBuiltinVadParams = sanitizeBuiltinVadParams(audioBuiltinVadParams);
        audioSpeakingVadParams = sanitizeSpeakingVadParams(audioSpeakingVadParams);
        audioJitterBufferParams = sanitizeJitterBufferParams(audioJitterBufferParams);
        audioAecmParam = sanitizeAecmParam(audioAecmParam);
        audioAec3AppendDelayMs = sanitizeAec3AppendDelayMs(audioAec3AppendDelayMs);
        audioGoogCaptureLowPassFilterHz = sanitizeCaptureLowPassFilterHz(audioGoogCaptureLowPassFilterHz);
        audioFixedGain = sanitizeAudioFixedGain(audioFixedGain);
        audioFixedGainCeiling = sanitizeAudioFixedGainCeiling(audioFixedGainCeiling);
        audioInitialCaptureMuteMs = sanitizeAudioInitialCaptureMuteMs(audioInitialCaptureMuteMs);
        audioRecordSource = sanitizeAudioRecordSource(audioRecordSource);
        audioOpenSLESMode = sanitizeAudioOpenSLESMode(audioOpenSLESMode);
        audioOpenSLESPerformanceMode = sanitizeAudioOpenSLESPerformanceMode(audioOpenSLESPerformanceMode);
        audioPlayoutBufferSizeFactor = sanitizePlayoutBufferSizeFactor(audioPlayoutBufferSizeFactor);
        audioGoogCaptureLevelAdjustmentParams = sanitizeCaptureLevelAdjustmentParams(audioGoogCaptureLevelAdjustmentParams);
        threadWatchdogParams = sanitizeThreadWatchdogParams(threadWatchdogParams);
        statsSkipMemberThreshold = sanitizeStatsSkipMemberThreshold(statsSkipMemberThreshold);
    }

    private String sanitizeThreadWatchdogParams(String params) {
        String[] values = splitParams(params);
        // Parses the three watchdog fields with their own ranges before cross-checking them.
        int heartbeat = intInRangeAt(values, 0, 1000, 200, 10000);
        int stall = intInRangeAt(values, 1, 3000, 500, 60000);
        // Keeps the stall threshold above the heartbeat; a heartbeat of 5000 with a stall of 4000
        // gives 15000, and since the heartbeat is at most 10000 the product never exceeds 30000.
        if (stall <= heartbeat) {
            stall = Math.min(60000, heartbeat * 3);
        }
        int reDump = intInRangeAt(values, 2, 5000, 1000, 600000);
        // Always writes three fields, so a short or empty string comes out complete.
        return heartbeat + "#" + stall + "#" + reDump;
    }

    private void normalizeAudioConfigDependencies() {
        // With the new AEC3 variant chosen, the legacy parameter string is replaced by the new one
        // so readers of getAudioGoogAEC3Params see the new set; for any other algorithm both
        // strings stay as they are.
        if (audioAecAlg == AudioAecAlg.AEC3_NEW) {
            audioGoogAEC3Param = audioGoogAEC3NewParam;
        }
    }

    /**
     * Resets all @ConfigKey fields to their default values via reflection.
     */
    private void resetToDefaults() {
        // Clearing first ensures a reset never carries overrides over from a previous response.
        complexConfigOverrides.clear();
        // Re-create a default instance and copy values from it
        VodkaNetConfigs defaults = new VodkaNetConfigs();
        // Same reflective loop as copy, reading from a fresh instance; those defaults are raw
        // field initializers, not sanitized, so callers sanitize afterwards.
        for (Field field : VodkaNetConfigs.class.getDeclaredFields()) {
            if (field.getAnnotation(ConfigKey.class) == null) {
                continue;
            }
            field.setAccessible(true);
            try {
                field.set(this, field.get(defaults));
            } catch (IllegalAccessException e) {
                // A field that cannot be reset keeps its current value and the loop continues.
                Timber.w(e, "Failed to reset field '%s' to default", field.getName());
            }
        }
    }

    /**
     * Populates all @ConfigKey-annotated fields from the protobuf config map.
     */
    private void applyConfigMap(Map<String, Common.SDK.Value> configMap) {
        // Iterates fields rather than response entries, so response keys that match no field are
        // ignored without error.
        for (Field field : VodkaNetConfigs.class.getDeclaredFields()) {
            ConfigKey configKey = field.getAnnotation(ConfigKey.class);
            if (configKey == null) {
                continue;
            }

            String keyName = configKey.value();
            // Keys absent from the response keep the value set by resetToDefaults.
            if (!configMap.containsKey(keyName)) {
                continue;
            }

            Common.SDK.Value value = configMap.get(keyName);
            if (value == null) {
                continue;
            }
            // Hands over the raw string; a parse failure is logged and leaves the field at its
            // reset default.
            applyConfigValue(field, keyName, value.getValue());
        }
    }

    private void collectComplexConfigOverrides(Map<String, Common.SDK.Value> configMap) {
        // Rebuilt from scratch on each call so overrides from an earlier response do not linger.
        complexConfigOverrides.clear();
        for (Map.Entry<String, Common.SDK.Value> entry : configMap.entrySet()) {
            // Non-null only for keys that carry the complex prefix and name a known AUDIO_
            // setting.
            String baseKey = toBaseComplexConfigKey(entry.getKey());
            if (baseKey == null || entry.getValue() == null) {
                continue;
            }
            // Stores the raw string; parsing and range checks happen when
            // applyComplexConfigOverrides writes it to a field.
            complexConfigOverrides.put(baseKey, entry.getValue().getValue());
        }
        if (!complexConfigOverrides.isEmpty()) {
            Timber.d("Collected %d %s complex config overrides: %s",
                    complexConfigOverrides.size(),
                    COMPLEX_AUDIO_CONFIG_PREFIX,
                    complexConfigOverrides.keySet());
        }
    }

    private String toBaseComplexConfigKey(String keyName) {
        // A null or empty name, or one without the prefix, is not an override.
        if (TextUtils.isEmpty(keyName) || !keyName.startsWith(COMPLEX_AUDIO_CONFIG_PREFIX)) {
            return null;
        }

        // With a channel value P the prefix is "P_AUDIO_", so "P_AUDIO_OPUS_COMPLEXITY" leaves
        // "OPUS_COMPLEXITY" here and becomes "AUDIO_OPUS_COMPLEXITY" below.
        String baseKey = keyName.substring(COMPLEX_AUDIO_CONFIG_PREFIX.length());
        // A key that is exactly the prefix leaves nothing to map.
        if (TextUtils.isEmpty(baseKey)) {
            return null;
        }

        baseKey = "AUDIO_" + baseKey;
        // A base key naming no @ConfigKey field, e.g. "AUDIO_FOO", is dropped here rather than
        // stored.
        return hasConfigKey(baseKey) ? baseKey : null;
    }

    private boolean hasConfigKey(String keyName) {
        // Linear scan over the declared fields for each key; only an exact, case-sensitive match
        // counts.
        for (Field field : VodkaNetConfigs.class.getDeclaredFields()) {
            ConfigKey configKey = field.getAnnotation(ConfigKey.class);
            if (configKey != null && configKey.value().equals(keyName)) {
                return true;
            }
        }
        return false;
    }

    private void applyComplexConfigOverrides() {
        // Nothing was collected, so fields keep their response values and no log line is written.
        if (complexConfigOverrides.isEmpty()) {
            return;
        }

        int appliedCount = 0;
        // Walks the fields and looks each key up, so every stored override reaches the one field
        // carrying that key.
        for (Field field : VodkaNetConfigs.class.getDeclaredFields()) {
            ConfigKey configKey = field.getAnnotation(ConfigKey.class);
            if (configKey == null) {
                continue;
            }

            String keyName = configKey.value();
            if (!complexConfigOverrides.containsKey(keyName)) {
                continue;
            }

            // Counts only values that parsed and were stored; empty strings, unparseable numbers
            // and unresolvable enums are skipped.
            if (applyConfigValue(field, keyName, complexConfigOverrides.get(keyName))) {
                appliedCount++;
            }
        }

        Timber.d("Applied %d %s complex config overrides", appliedCount, COMPLEX_AUDIO_CONFIG_PREFIX);
    }

    private boolean applyConfigValue(Field field, String keyName, String rawValue) {
        field.setAccessible(true);
        try {
            Class<?> type = field.getType();
            if (type == boolean.class) {
                // Booleans accept 1/0 or true/false, with anything else reading as false; see
                // parseBooleanConfigValue.
                field.setBoolean(this, parseBooleanConfigValue(rawValue));
            } else if (type == int.class) {
                // Integer.parseInt does not trim, so " 5" or "5.0" throws and is caught below,
                // leaving the field unchanged.
                field.setInt(this, Integer.parseInt(rawValue));
            } else if (type == float.class) {
                // Float.parseFloat accepts forms such as "NaN" and "Infinity"; sanitizing of the
                // float field rejects them afterwards.
                field.setFloat(this, Float.parseFloat(rawValue));
            } else if (type == String.class) {
                // An empty string counts as absent: the field keeps its current value and false is
                // returned.
                if (TextUtils.isEmpty(rawValue)) {
                    return false;
                }
                field.set(this, rawValue);
            } else if (type.isEnum()) {
                // Enum values arrive as integer ids, mapped back through each enum's own lookup in
                // resolveEnum.
                Object enumValue = resolveEnum(type, Integer.parseInt(rawValue));
                if (enumValue == null) {
                    return false;
                }
                field.set(this, enumValue);
            }
            return true;
        } catch (Exception e) {
            Timber.w(e, "Failed to parse config key '%s' for field '%s'", keyName, field.getName());
            return false;
        }
    }

    private static boolean parseBooleanConfigValue(String rawValue) {
        // Null or empty reads as false.
        if (TextUtils.isEmpty(rawValue)) {
            return false;
        }
        // Trimmed first, so " 1 " counts as true.
        String trimmed = rawValue.trim();
        if ("1".equals(trimmed)) {
            return true;
        }
        if ("0".equals(trimmed)) {
            return false;
        }
        // Boolean.parseBoolean is true only for "true" in any letter case; "yes" or "2" give
        // false.
        return Boolean.parseBoolean(trimmed);
    }

    private static List<String> parseAddressList(String rawAddresses) {
        if (TextUtils.isEmpty(rawAddresses)) {
            return Collections.emptyList();
        }
        // Splits on commas; " a, ,b," gives ["a", "b"] because empty and blank pieces are skipped
        // after trimming.
        String[] parts = rawAddresses.split(",");
        List<String> addresses = new ArrayList<>(parts.length);
        for (String address : parts) {
            if (TextUtils.isEmpty(address)) {
                continue;
            }
            String trimmed = address.trim();
            if (!TextUtils.isEmpty(trimmed)) {
                addresses.add(trimmed);
            }
        }
        // A fresh read-only list per call, so callers cannot change the stored addresses through
        // it.
        return Collections.unmodifiableList(addresses);
    }

    private static Object resolveEnum(Class<?> enumType, int id) {
        // Each lookup falls back to its enum's own default for an unknown id, so null comes back
        // only for enum types not listed here.
        if (enumType == AudioAecAlg.class) {
            return AudioAecAlg.fromId(id);
        }
        if (enumType == AudioAgcAlg.class) {
            return AudioAgcAlg.fromId(id);
        }
        if (enumType == AudioNsAlg.class) {
            return AudioNsAlg.fromId(id);
        }
        if (enumType == AudioVadMode.class) {
            return AudioVadMode.fromValue(id);
        }
        if (enumType == AudioNoiseSuppressionLevel.class) {
            return AudioNoiseSuppressionLevel.fromValue(id);
        }
        return null;
    }

    @Override
    public String toString() {
        // Multi-line dump of most settings, including report addresses and the override map;
        // logName and logLevel print through their getters, and the ICE policies print as a name
        // followed by the number.
        return "VodkaNetConfigs{\n" +
                "  eventReportAddress='" + eventReportAddress + "',\n" +
                "  eventReportEnable=" + eventReportEnable + ",\n" +
                "  eventReportInterval=" + eventReportInterval + ",\n" +
                "  reportEnable=" + reportEnable + ",\n" +
                "  reportAddress='" + reportAddress + "',\n" +
                "  logName='" + getLogName() + "',\n" +
                "  logLevel=" + getLogLevel() + ",\n" +
                "  logMaxFileMb=" + logMaxFileMb + ",\n" +
                "  tcpTimeout=" + tcpTimeout + ",\n" +
                "  tcpRetries=" + tcpRetries + ",\n" +
                "  tcpRetryDelayMs=" + tcpRetryDelayMs + ",\n" +
                "  tcpMaxRetryDelayMs=" + tcpMaxRetryDelayMs + ",\n" +
                "  audioIceParams='" + audioIceParams + "',\n" +
                "  audioIceRecoveryParams='" + audioIceRecoveryParams + "',\n" +
                "  audioIceCandidateNetworkPolicy=" + getAudioIceCandidateNetworkPolicyName() + "(" + getAudioIceCandidateNetworkPolicy() + "),\n" +
                "  audioIceContinualGatheringPolicy=" + getAudioIceContinualGatheringPolicyName() + "(" + getAudioIceContinualGatheringPolicy() + "),\n" +
                "  audioAecAlg=" + audioAecAlg + ",\n" +
                "  audioAgcAlg=" + audioAgcAlg + ",\n" +
                "  audioNsAlg=" + audioNsAlg + ",\n" +
                "  audioGoogAEC3Param='" + audioGoogAEC3Param + "',\n" +
                "  audioGoogAEC3NewParam='" + audioGoogAEC3NewParam + "',\n" +
                "  audioAec3AppendDelayMs=" + audioAec3AppendDelayMs + ",\n" +
                "  audioFixedGain=" + audioFixedGain + ",\n" +
                "  audioFixedGainCeiling=" + audioFixedGainCeiling + ",\n" +
                "  audioInitialCaptureMuteMs=" + audioInitialCaptureMuteMs + ",\n" +
                "  audioAecmParam='" + audioAecmParam + "',\n" +
                "  audioGoogNoiseSuppression=" + audioGoogNoiseSuppression + ",\n" +
                "  audioGoogNoiseSuppressionLevel=" + audioGoogNoiseSuppressionLevel + ",\n" +
                "  audioGoogRnnNoiseSuppression=" + audioGoogRnnNoiseSuppression + ",\n" +
                "  audioGoogRnnNoiseSuppressionParams='" + audioGoogRnnNoiseSuppressionParams + "',\n" +
                "  audioGoogHowlingSuppression=" + audioGoogHowlingSuppression + ",\n" +
                "  audioGoogHowlingSuppressionParams='" + audioGoogHowlingSuppressionParams + "',\n" +
                "  audioGoogTransientSuppression=" + audioGoogTransientSuppression + ",\n" +
                "  audioGoogTransientSuppressionParams='" + audioGoogTransientSuppressionParams + "',\n" +
                "  audioGoogMicTouchDetector=" + audioGoogMicTouchDetector + ",\n" +
                "  audioGoogMicTouchDetectorParams='" + audioGoogMicTouchDetectorParams + "',\n" +
                "  audioGoogHighpassFilter=" + audioGoogHighpassFilter + ",\n" +
                "  audioGoogCaptureLowPassFilter=" + audioGoogCaptureLowPassFilter + ",\n" +
                "  audioGoogCaptureLowPassFilterHz=" + audioGoogCaptureLowPassFilterHz + ",\n" +
                "  audioGoogAutoGainControl=" + audioGoogAutoGainControl + ",\n" +
                "  audioGoogAutoGainControl2=" + audioGoogAutoGainControl2 + ",\n" +
                "  audioGoogAutoGainControl2Params='" + audioGoogAutoGainControl2Params + "',\n" +
                "  audioGoogSpeexDspParams='" + audioGoogSpeexDspParams + "',\n" +
                "  audioGoogCaptureLevelAdjustment=" + audioGoogCaptureLevelAdjustment + ",\n" +
                "  audioGoogCaptureLevelAdjustmentParams='" + audioGoogCaptureLevelAdjustmentParams + "',\n" +
                "  audioPtime=" + getAudioPtime() + ",\n" +
                "  audioPlayloadType=" + audioPayloadType + ",\n" +
                "  audioOpusSampleRate=" + audioOpusSampleRate + ",\n" +
                "  audioOpusComplexity=" + audioOpusComplexity + ",\n" +
                "  audioOpusSdpParams='" + audioOpusSdpParams + "',\n" +
                "  audioRtpHeaderExtensions='" + audioRtpHeaderExtensions + "',\n" +
                "  audioChannelCount=" + audioChannelCount + ",\n" +
                "  audioFrameSizeMS=" + audioFrameSizeMs + ",\n" +
                "  audioBitRate=" + audioBitRate + ",\n" +
                "  audioBufferDurationSeconds=" + audioBufferDuration + ",\n" +
                "  audioBuiltinVadParams='" + audioBuiltinVadParams + "',\n" +
                "  audioSpeakingVadParams='" + audioSpeakingVadParams + "',\n" +
                "  audioPcmDumpEnable=" + audioPcmDumpEnable + ",\n" +
                "  audioJitterBufferParams='" + audioJitterBufferParams + "',\n" +
                "  audioPlayoutBufferSizeFactor=" + audioPlayoutBufferSizeFactor + ",\n" +
                "  audioDevicePeriodicStatsEnable=" + audioDevicePeriodicStatsEnable + ",\n" +
                "  audioTrackAttributeCacheEnable=" + audioTrackAttributeCacheEnable + ",\n" +
                "  audioOpenSLESMode=" + audioOpenSLESMode + ",\n" +
                "  audioOpenSLESPerformanceMode=" + formatAudioOpenSLESPerformanceMode(audioOpenSLESPerformanceMode) + ",\n" +
                "  audioRecordSource=" + formatAudioRecordSource(audioRecordSource) + ",\n" +
                "  statsSkipMemberThreshold=" + statsSkipMemberThreshold + ",\n" +
                "  threadWatchdogEnable=" + threadWatchdogEnable + ",\n" +
                "  threadWatchdogParams='" + threadWatchdogParams + "',\n" +
                "  complexConfigOverrides=" + complexConfigOverrides + "\n" +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // There is no identity shortcut; instances compare field by field.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        VodkaNetConfigs that = (VodkaNetConfigs) o;
        // The log name is compared through getLogName, so null, empty and "vodka_sdk" match; the
        // float factor uses Float.compare, so two NaN values count as equal.
        return eventReportEnable == that.eventReportEnable
                && eventReportInterval == that.eventReportInterval
                && reportEnable == that.reportEnable
                && Objects.equals(getLogName(), that.getLogName())
                && logLevel == that.logLevel
                && logMaxFileMb == that.logMaxFileMb
                && tcpTimeout == that.tcpTimeout
                && tcpRetries == that.tcpRetries
                && tcpRetryDelayMs == that.tcpRetryDelayMs
                && tcpMaxRetryDelayMs == that.tcpMaxRetryDelayMs
                && tcpHeartbeatInterval == that.tcpHeartbeatInterval
                && Objects.equals(audioIceParams, that.audioIceParams)
                && Objects.equals(audioIceRecoveryParams, that.audioIceRecoveryParams)
                && audioAecAlg == that.audioAecAlg
                && audioAgcAlg == that.audioAgcAlg
                && audioNsAlg == that.audioNsAlg
                && Objects.equals(audioGoogAEC3Param, that.audioGoogAEC3Param)
                && Objects.equals(audioGoogAEC3NewParam, that.audioGoogAEC3NewParam)
                && audioAec3AppendDelayMs == that.audioAec3AppendDelayMs
                && audioFixedGain == that.audioFixedGain
                && audioFixedGainCeiling == that.audioFixedGainCeiling
                && audioInitialCaptureMuteMs == that.audioInitialCaptureMuteMs
                && audioGoogNoiseSuppression == that.audioGoogNoiseSuppression
                && audioGoogNoiseSuppressionLevel == that.audioGoogNoiseSuppressionLevel
                && audioGoogRnnNoiseSuppression == that.audioGoogRnnNoiseSuppression
                && Objects.equals(audioGoogRnnNoiseSuppressionParams, that.audioGoogRnnNoiseSuppressionParams)
                && audioGoogHowlingSuppression == that.audioGoogHowlingSuppression
                && Objects.equals(audioGoogHowlingSuppressionParams, that.audioGoogHowlingSuppressionParams)
                && audioGoogTransientSuppression == that.audioGoogTransientSuppression
                && Objects.equals(audioGoogTransientSuppressionParams, that.audioGoogTransientSuppressionParams)
                && audioGoogMicTouchDetector == that.audioGoogMicTouchDetector
                && Objects.equals(audioGoogMicTouchDetectorParams, that.audioGoogMicTouchDetectorParams)
                && audioGoogHighpassFilter == that.audioGoogHighpassFilter
                && audioGoogCaptureLowPassFilter == that.audioGoogCaptureLowPassFilter
                && audioGoogCaptureLowPassFilterHz == that.audioGoogCaptureLowPassFilterHz
                && audioGoogAutoGainControl == that.audioGoogAutoGainControl
                && audioGoogAutoGainControl2 == that.audioGoogAutoGainControl2
                && Objects.equals(audioGoogAutoGainControl2Params, that.audioGoogAutoGainControl2Params)
                && Objects.equals(audioGoogSpeexDspParams, that.audioGoogSpeexDspParams)
                && audioGoogCaptureLevelAdjustment == that.audioGoogCaptureLevelAdjustment
                && Objects.equals(audioGoogCaptureLevelAdjustmentParams, that.audioGoogCaptureLevelAdjustmentParams)
                && audioOpusSampleRate == that.audioOpusSampleRate
                && audioOpusComplexity == that.audioOpusComplexity
                && audioBufferDuration == that.audioBufferDuration
                && Objects.equals(audioOpusSdpParams, that.audioOpusSdpParams)
                && Objects.equals(audioRtpHeaderExtensions, that.audioRtpHeaderExtensions)
                && audioPcmDumpEnable == that.audioPcmDumpEnable
                && Objects.equals(audioBuiltinVadParams, that.audioBuiltinVadParams)
                && Objects.equals(audioSpeakingVadParams, that.audioSpeakingVadParams)
                && Objects.equals(audioJitterBufferParams, that.audioJitterBufferParams)
                && Objects.equals(audioAecmParam, that.audioAecmParam)
                && Float.compare(audioPlayoutBufferSizeFactor, that.audioPlayoutBufferSizeFactor) == 0
                && audioDevicePeriodicStatsEnable == that.audioDevicePeriodicStatsEnable
                && audioTrackAttributeCacheEnable == that.audioTrackAttributeCacheEnable
                && audioOpenSLESMode == that.audioOpenSLESMode
                && audioOpenSLESPerformanceMode == that.audioOpenSLESPerformanceMode
                && audioRecordSource == that.audioRecordSource
                && statsSkipMemberThreshold == that.statsSkipMemberThreshold
                && threadWatchdogEnable == that.threadWatchdogEnable
                && Objects.equals(threadWatchdogParams, that.threadWatchdogParams)
                && Objects.equals(eventReportAddress, that.eventReportAddress)
                && Objects.equals(reportAddress, that.reportAddress)
                && Objects.equals(complexConfigOverrides, that.complexConfigOverrides);
    }

    @Override
    public int hashCode() {
        // Hashes the fields equals compares plus the four final audio constants, which are the
        // same in every instance and so keep hashCode consistent with equals; getLogName is used
        // for the same reason as in equals.
        return Objects.hash(
                eventReportAddress,
                eventReportEnable,
                eventReportInterval,
                reportEnable,
                reportAddress,
                getLogName(),
                logLevel,
                logMaxFileMb,
                tcpTimeout,
                tcpRetries,
                tcpRetryDelayMs,
                tcpMaxRetryDelayMs,
                tcpHeartbeatInterval,
                audioIceParams,
                audioIceRecoveryParams,
                audioAecAlg,
                audioAgcAlg,
                audioNsAlg,
                audioGoogAEC3Param,
                audioGoogAEC3NewParam,
                audioAec3AppendDelayMs,
                audioFixedGain,
                audioFixedGainCeiling,
                audioInitialCaptureMuteMs,
                audioGoogNoiseSuppression,
                audioGoogNoiseSuppressionLevel,
                audioGoogRnnNoiseSuppression,
                audioGoogRnnNoiseSuppressionParams,
                audioGoogHowlingSuppression,
                audioGoogHowlingSuppressionParams,
                audioGoogTransientSuppression,
                audioGoogTransientSuppressionParams,
                audioGoogMicTouchDetector,
                audioGoogMicTouchDetectorParams,
                audioGoogHighpassFilter,
                audioGoogCaptureLowPassFilter,
                audioGoogCaptureLowPassFilterHz,
                audioGoogAutoGainControl,
                audioGoogAutoGainControl2,
                audioGoogAutoGainControl2Params,
                audioGoogSpeexDspParams,
                audioGoogCaptureLevelAdjustment,
                audioGoogCaptureLevelAdjustmentParams,
                audioOpusSampleRate,
                audioOpusComplexity,
                audioBufferDuration,
                audioChannelCount,
                audioFrameSizeMs,
                audioBitRate,
                audioPayloadType,
                audioOpusSdpParams,
                audioRtpHeaderExtensions,
                audioPcmDumpEnable,
                audioBuiltinVadParams,
                audioSpeakingVadParams,
                audioJitterBufferParams,
                audioAecmParam,
                audioPlayoutBufferSizeFactor,
                audioDevicePeriodicStatsEnable,
                audioTrackAttributeCacheEnable,
                audioOpenSLESMode,
                audioOpenSLESPerformanceMode,
                audioRecordSource,
                statsSkipMemberThreshold,
                threadWatchdogEnable,
                threadWatchdogParams,
                complexConfigOverrides
        );
    }

    // ==================== Internal helpers ====================

    private String sanitizeBuiltinVadParams(String rawValue) {
        // Rewrites the built-in VAD string as exactly four valid fields.
        String[] values = splitParams(rawValue);
        // Unknown mode numbers become AGGRESSIVE through fromValue, so the written mode is always
        // one of the enum's four values.
        AudioVadMode mode = AudioVadMode.fromValue(intAt(values, 0, AudioVadMode.AGGRESSIVE.getValue()));
        int frameMs = sanitizeVadFrameMs(intAt(values, 1, 10));
        // Non-positive or unparseable thresholds revert to 60; there is no upper bound.
        int speechThreshold = intInRangeAt(values, 2, 60, 1, Integer.MAX_VALUE);
        int silenceThreshold = intInRangeAt(values, 3, 60, 1, Integer.MAX_VALUE);
        return mode.getValue() + "#"
                + frameMs + "#"
                + speechThreshold + "#"
                + silenceThreshold;
    }

    private String sanitizeSpeakingVadParams(String rawValue) {
        String[] values = splitParams(rawValue);
        int speechThreshold = intInRangeAt(values, 0, 60, 1, Integer.MAX_VALUE);
        int silenceThreshold = intInRangeAt(values, 1, 60, 1, Integer.MAX_VALUE);
        // For example "10#45#1000" becomes "10#45#500" because 1000 lies outside 300..800.
        int hangoverMs = intInRangeAt(values, 2, 500, 300, 800);
        return speechThreshold + "#" + silenceThreshold + "#" + hangoverMs;
    }

    /**
     * Shared by the VAD getters, so each call re-splits the current string.
     */
    private String[] splitBuiltinVadParams() {
        return splitParams(audioBuiltinVadParams);
    }

    private String[] splitSpeakingVadParams() {
        return splitParams(audioSpeakingVadParams);
    }

    private static String[] splitParams(String rawValue) {
        // Null or empty yields a zero-length array, which every position helper answers with its
        // default.
        if (rawValue == null || rawValue.isEmpty()) {
            return new String[0];
        }
        // The -1 limit keeps trailing empty fields, so "10##" gives three entries; the empty ones
        // then fail to parse and take defaults.
        return rawValue.split("#", -1);
    }

    private static Map<String, String> parseKeyValueParams(String rawValue) {
        Map<String, String> params = new LinkedHashMap<>();
        String[] entries = splitParams(rawValue);
        for (String entry : entries) {
            // Only the first '=' separates, so "a=b=c" yields key "a" with value "b=c".
            int separator = entry.indexOf('=');
            // Skips entries with no '=' (index -1), a leading '=' or a trailing '='; keys or
            // values that are blank after trimming are dropped below.
            if (separator <= 0 || separator == entry.length() - 1) {
                continue;
            }
            String key = entry.substring(0, separator).trim();
            String value = entry.substring(separator + 1).trim();
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                // A repeated key keeps its first position in the LinkedHashMap but takes the later
                // value.
                params.put(key, value);
            }
        }
        return params;
    }

    private static String formatKeyValueParams(Map<String, String> params) {
        // Inverse of parseKeyValueParams: joins entries as key=value with '#' in map order, with
        // no leading or trailing separator.
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('#');
            }
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return builder.toString();
    }

    private static String sanitizeKeyValueParams(String rawValue, String defaultValue) {
        // Round-trips through the map to drop malformed entries and surrounding spaces; when
        // nothing valid remains the given default is returned instead.
        Map<String, String> params = parseKeyValueParams(rawValue);
        if (params.isEmpty()) {
            return defaultValue;
        }
        return formatKeyValueParams(params);
    }

    private int sanitizeTcpHeartbeatInterval(int heartbeatIntervalMs, int tcpTimeoutMs) {
        // With a 5000 ms timeout, a heartbeat of 3000 stays 3000 and 8000 becomes min(3000,
        // max(1000, 4000)) = 3000; with the minimum timeout 2000 and a heartbeat of 3000 the
        // result is 1000. Since the timeout is at least 2000, the result is always below it.
        int heartbeatMs = sanitizePositiveMs(heartbeatIntervalMs, 3000);
        if (heartbeatMs < tcpTimeoutMs) {
            return heartbeatMs;
        }
        return Math.min(3000, Math.max(1000, tcpTimeoutMs - 1000));
    }

    private String sanitizeJitterBufferParams(String rawValue) {
        // Rewrites the jitter string as five fields; every out-of-range entry takes its default
        // rather than the nearest bound.
        String[] values = splitParams(rawValue);
        int postponeDecodeLevel = intInRangeAt(values, 0, 40, 0, 100);
        int fastAccelerate = boolIntAt(values, 1, 0);
        int maxPackets = intInRangeAt(values, 2, 100, 1, 10000);
        int minDelayMs = intInRangeAt(values, 3, 80, 0, 10000);
        int maxDelayMs = intInRangeAt(values, 4, 600, 0, 10000);
        return postponeDecodeLevel + "#"
                + fastAccelerate + "#"
                + maxPackets + "#"
                + minDelayMs + "#"
                + maxDelayMs;
    }

    private String sanitizeRnnNoiseSuppressionParams(String rawValue) {
        // Rebuilds the RNN string as four fields, each replaced by its default when missing,
        // unparseable or out of range.
        String[] values = splitParams(rawValue);
        int vadGate = boolIntAt(values, 0, 0);
        float vadThreshold = floatInRangeAt(values, 1, 0.85f, 0f, 1f);
        float attenuationGain = floatInRangeAt(values, 2, 0.05f, 0f, 1f);
        int safeHoldMs = intInRangeAt(values, 3, 200, 0, 10000);
        // Floats are written with Float.toString, so a threshold delivered as "1" comes back as
        // "1.0".
        return vadGate + "#"
                + vadThreshold + "#"
                + attenuationGain + "#"
                + safeHoldMs;
    }

    private String sanitizeHowlingSuppressionParams(String rawValue) {
        // Rebuilds seven fields; frame counts must be 1..1000 and the cutoff 500..8000 Hz.
        String[] values = splitParams(rawValue);
        float shiftHz = floatInRangeAt(values, 0, 8f, 1f, 20f);
        float threshold = floatInRangeAt(values, 1, 0.20f, 0f, 1f);
        float dampingGain = floatInRangeAt(values, 2, 0.25f, 0f, 1f);
        int framesTrigger = intInRangeAt(values, 3, 30, 1, 1000);
        int dampingFrames = intInRangeAt(values, 4, 60, 1, 1000);
        float makeupGain = floatInRangeAt(values, 5, 1.0f, 0.5f, 3.0f);
        float cutoffHz = floatInRangeAt(values, 6, 1500f, 500f, 8000f);
        return shiftHz + "#"
                + threshold + "#"
                + dampingGain + "#"
                + framesTrigger + "#"
                + dampingFrames + "#"
                + makeupGain + "#"
                + cutoffHz;
    }

    private String sanitizeTransientSuppressionParams(String rawValue) {
        // The spike ratio must lie in 0.1..100 and the hold within 0..1000 frames; failures revert
        // to 2.0 and 5.
        String[] values = splitParams(rawValue);
        float attenuationGain = floatInRangeAt(values, 0, 0.08f, 0f, 1f);
        float spikeRatio = floatInRangeAt(values, 1, 2.0f, 0.1f, 100f);
        int holdFrames = intInRangeAt(values, 2, 5, 0, 1000);
        return attenuationGain + "#"
                + spikeRatio + "#"
                + holdFrames;
    }

    private String sanitizeMicTouchDetectorParams(String rawValue) {
        // Rebuilds nine fields in the order the getters read them; a missing trailing field takes
        // its default instead of shifting the others.
        String[] values = splitParams(rawValue);
        float duckGain = floatInRangeAt(values, 0, 0.10f, 0f, 1f);
        int holdMs = intInRangeAt(values, 1, 80, 1, 10000);
        int releaseMs = intInRangeAt(values, 2, 200, 1, 10000);
        float rmsThreshold = floatInRangeAt(values, 3, 0.15f, 0f, 1f);
        float zcrThreshold = floatInRangeAt(values, 4, 0.25f, 0f, 1f);
        float hfRatioThreshold = floatInRangeAt(values, 5, 0.45f, 0f, 1f);
        float duckCutoffHz = floatInRangeAt(values, 6, 2000f, 0f, 8000f);
        int sustainMs = intInRangeAt(values, 7, 80, 1, 10000);
        float periodicityThreshold = floatInRangeAt(values, 8, 0.60f, 0f, 1f);
        return duckGain + "#"
                + holdMs + "#"
                + releaseMs + "#"
                + rmsThreshold + "#"
                + zcrThreshold + "#"
                + hfRatioThreshold + "#"
                + duckCutoffHz + "#"
                + sustainMs + "#"
                + periodicityThreshold;
    }

    private String sanitizeAutoGainControl2Params(String rawValue) {
        // Rebuilds seven fields; both flags accept only 0 or 1.
        String[] values = splitParams(rawValue);
        int adaptiveDigitalEnabled = boolIntAt(values, 0, 1);
        int inputVolumeControllerEnabled = boolIntAt(values, 1, 0);
        float headroomDb = floatInRangeAt(values, 2, 5f, 0f, 80f);
        float maxGainDb = floatInRangeAt(values, 3, 15f, 0f, 80f);
        float initialGainDb = floatInRangeAt(values, 4, 8f, 0f, 80f);
        float maxGainChangeDbPerSecond = floatInRangeAt(values, 5, 20f, 0.5f, 40f);
        float maxOutputNoiseLevelDbfs = floatInRangeAt(values, 6, -60f, -90f, 0f);
        return adaptiveDigitalEnabled + "#"
                + inputVolumeControllerEnabled + "#"
                + headroomDb + "#"
                + maxGainDb + "#"
                + initialGainDb + "#"
                + maxGainChangeDbPerSecond + "#"
                + maxOutputNoiseLevelDbfs;
    }

    private String sanitizeSpeexDspParams(String rawValue) {
        // Rebuilds seven fields; the AGC level is handled as a float within 0..32768 while the
        // other numbers stay integers.
        String[] values = splitParams(rawValue);
        int aecEnabled = boolIntAt(values, 0, 0);
        int nsEnabled = boolIntAt(values, 1, 0);
        int agcEnabled = boolIntAt(values, 2, 0);
        int nsSuppressDb = intInRangeAt(values, 3, -25, -100, 0);
        float agcLevel = floatInRangeAt(values, 4, 24000f, 0f, 32768f);
        int agcMaxGainDb = intInRangeAt(values, 5, 30, 0, 80);
        int aecFilterLengthMs = intInRangeAt(values, 6, 200, 20, 1000);
        return aecEnabled + "#"
                + nsEnabled + "#"
                + agcEnabled + "#"
                + nsSuppressDb + "#"
                + agcLevel + "#"
                + agcMaxGainDb + "#"
                + aecFilterLengthMs;
    }

    private static int intAt(String[] values, int index, int defaultValue) {
        // Returns the default for a null array, an index past the end, or text that is not an
        // integer after trimming; no range check happens here.
        if (values == null || index >= values.length) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(values[index].trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static int intInRangeAt(String[] values, int index, int defaultValue, int minInclusive, int maxInclusive) {
        // Out-of-range values are replaced, not clamped: with range 300..800 and default 500, both
        // 200 and 900 give 500.
        int value = intAt(values, index, defaultValue);
        return value >= minInclusive && value <= maxInclusive ? value : defaultValue;
    }

    private static int intInRangeAt(String[] values, int index, int defaultValue, int minInclusive, int maxInclusive,
                                    boolean allowDisabledSentinel) {
        // Same as the five-argument form except that, with the flag set, -1 passes through
        // regardless of range so it can mark a setting as unset.
        int value = intAt(values, index, defaultValue);
        if (allowDisabledSentinel && value == -1) {
            return value;
        }
        return value >= minInclusive && value <= maxInclusive ? value : defaultValue;
    }

    private static Integer optionalPositiveIntAt(String[] values, int index, int minInclusive, int maxInclusive) {
        // Uses -1 as the internal fallback, so a missing entry, a -1 or any out-of-range number
        // returns null.
        int value = intAt(values, index, -1);
        return value >= minInclusive && value <= maxInclusive ? value : null;
    }

    private static int boolIntAt(String[] values, int index, int defaultValue) {
        // Accepts only 0 or 1; 2 or -1 returns the default.
        int value = intAt(values, index, defaultValue);
        return value == 0 || value == 1 ? value : defaultValue;
    }

    private String sanitizeAudioIceParams(String rawValue) {
        String[] values = splitParams(rawValue);
        // The first six fields accept -1 as unset; the two policies at the end must be 0 or 1.
        int connectionReceivingTimeoutMs = intInRangeAt(values, 0, 2500, 1000, 300000, true);
        int unwritableTimeoutMs = intInRangeAt(values, 1, 5000, 1000, 15000, true);
        int unwritableMinChecks = intInRangeAt(values, 2, 5, 1, 100, true);
        int checkMinIntervalMs = intInRangeAt(values, 3, 50, 20, 60000, true);
        // Receiving timeout 1000 with a check interval of 2000 writes -1 for the interval, so
        // getAudioIceCheckMinIntervalMs returns null; a receiving timeout of -1 skips this check.
        if (connectionReceivingTimeoutMs > 0 && checkMinIntervalMs > connectionReceivingTimeoutMs) {
            // Check min-interval must not exceed the receiving timeout.
            checkMinIntervalMs = -1;
        }
        return connectionReceivingTimeoutMs + "#"
                + unwritableTimeoutMs + "#"
                + unwritableMinChecks + "#"
                + checkMinIntervalMs + "#"
                // stun_candidate_keepalive_interval
                + intInRangeAt(values, 4, 10000, 1000, 300000, true) + "#"
                // stable_writable_connection_ping_interval
                + intInRangeAt(values, 5, 2500, 1000, 300000, true) + "#"
                // candidate_network_policy
                + intInRangeAt(values, 6, 0, 0, 1, false) + "#"
                // continual_gathering_policy
                + intInRangeAt(values, 7, 1, 0, 1, false);
    }

    private String sanitizeAudioIceRecoveryParams(String rawValue) {
        String[] values = splitParams(rawValue);
        // Rewrites four fields; none accepts -1, so the getters always find usable numbers.
        int graceMs = intInRangeAt(values, 0, 5000, 1000, 60000, false);
        int recoveryTimeoutMs = intInRangeAt(values, 1, 5000, 1000, 60000, false);
        int retryDelayMs = intInRangeAt(values, 2, 1000, 0, 60000, false);
        int maxAttempts = intInRangeAt(values, 3, 2, 0, 10, false);
        return graceMs + "#"
                + recoveryTimeoutMs + "#"
                + retryDelayMs + "#"
                + maxAttempts;
    }

    private String sanitizeRtpHeaderExtensions(String rawValue) {
        // Rebuilds three flags, each defaulting to 1.
        String[] values = splitParams(rawValue);
        int audioLevel = boolIntAt(values, 0, 1);
        int absSendTime = boolIntAt(values, 1, 1);
        int transportCc = boolIntAt(values, 2, 1);
        return audioLevel + "#"
                + absSendTime + "#"
                + transportCc;
    }

    private String sanitizeOpusSdpParams(String rawValue) {
        // Always emits eight fields, appending the signal type at position 7 even when the input
        // had only seven.
        String[] values = splitParams(rawValue);
        // Ptime must be 10, 20, 40, 60 or 120 ms; 30 becomes 20.
        int ptimeMs = sanitizePtime(intAt(values, 0, 20));
        int playbackRate = intInRangeAt(values, 1, 16000, 8000, 48000);
        // The average bit rate is kept within 6000..510000, otherwise 18000.
        int averageBitRate = intInRangeAt(values, 2, 18000, 6000, 510000);
        int inbandFec = boolIntAt(values, 3, 1);
        int spropStereo = boolIntAt(values, 4, 0);
        int stereo = boolIntAt(values, 5, 0);
        int useDtx = boolIntAt(values, 6, 1);
        int signalType = sanitizeOpusSignalType(intAt(values, 7, -1));
        return ptimeMs + "#"
                + playbackRate + "#"
                + averageBitRate + "#"
                + inbandFec + "#"
                + spropStereo + "#"
                + stereo + "#"
                + useDtx + "#"
                + signalType;
    }

    private int sanitizeOpusSampleRate(int value) {
        // Only the four listed rates pass; 44100, for example, becomes 16000 with a warning.
        switch (value) {
            case 8000:
            case 16000:
            case 32000:
            case 48000:
                return value;
            default:
                Timber.w("Invalid AUDIO_OPUS_SAMPLE_RATE=%d, fallback to 16000", value);
                return 16000;
        }
    }

    private static float floatAt(String[] values, int index, float defaultValue) {
        // Float counterpart of intAt with the same fallbacks; Float.parseFloat accepts forms such
        // as "1e3", "NaN" and "Infinity", which floatInRangeAt rejects where needed.
        if (values == null || index >= values.length) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(values[index].trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static float floatInRangeAt(String[] values, int index, float defaultValue, float minInclusive,
                                        float maxInclusive) {
        float value = floatAt(values, index, defaultValue);
        // The explicit NaN test is needed because every comparison with NaN is false, so NaN would
        // otherwise pass both bound checks.
        if (Float.isNaN(value) || Float.isInfinite(value) || value < minInclusive || value > maxInclusive) {
            return defaultValue;
        }
        return value;
    }

    private String sanitizeAecmParam(String rawValue) {
        String[] values = splitParams(rawValue);
        // The echo mode must be 0..4 and the delay block count non-negative.
        int echoMode = intInRangeAt(values, 0, 2, 0, 4);
        int delayBlocks = intInRangeAt(values, 1, 0, 0, Integer.MAX_VALUE);
        return echoMode + "#" + delayBlocks;
    }

    public static int sanitizeAudioFixedGainCeiling(int value) {
        // Public so setAudioFixedGainCeiling and sanitizing share one rule.
        if (value <= 0) {
            return 0;
        }
        return Math.max(50, Math.min(value, 100));
    }

    public static int sanitizeAudioInitialCaptureMuteMs(int value) {
        // Negative durations become 0 and anything above 500 ms becomes 500.
        if (value < 0) {
            return 0;
        }
        return Math.min(value, 500);
    }

    private int sanitizeAudioRecordSource(int value) {
        // Validity is the inclusive span tested by isValidAudioRecordSource.
        if (isValidAudioRecordSource(value)) {
            return value;
        }
        Timber.w("Invalid AUDIO_RECORD_SOURCE=%d, fallback to UNPROCESSED(%d)", value, MediaRecorder.AudioSource.UNPROCESSED);
        return MediaRecorder.AudioSource.UNPROCESSED;
    }

    private int sanitizeAudioOpenSLESPerformanceMode(int value) {
        // Validity is the 0..3 span of isValidAudioOpenSLESPerformanceMode.
        if (isValidAudioOpenSLESPerformanceMode(value)) {
            return value;
        }
        Timber.w("Invalid AUDIO_OPENSLES_PERFORMANCE_MODE=%d, fallback to LATENCY(1)", value);
        return 1;
    }

    private int sanitizeAudioOpenSLESMode(int value) {
        // Mode must be 0, 1 or 2.
        if (value < 0 || value > 2) {
            Timber.w("Invalid AUDIO_OPENSL_ES_MODE=%d, fallback to 0", value);
            return 0;
        }
        return value;
    }

    /**
     * Human-readable name for OpenSL ES performance mode values.
     */
    public static String formatAudioOpenSLESPerformanceMode(int value) {
        // 2 prints "LATENCY_EFFECTS(2)" and 7 prints "UNKNOWN(7)".
        return audioOpenSLESPerformanceModeName(value) + "(" + value + ")";
    }

    public static String audioOpenSLESPerformanceModeName(int value) {
        switch (value) {
            case 0:
                return "NONE";
            case 1:
                return "LATENCY";
            case 2:
                return "LATENCY_EFFECTS";
            case 3:
                return "POWER_SAVING";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Human-readable name for MediaRecorder.AudioSource constants.
     */
    public static String formatAudioRecordSource(int value) {
        // Prints the source name followed by its numeric constant in parentheses, or "UNKNOWN"
        // with the number.
        return audioRecordSourceName(value) + "(" + value + ")";
    }

    public static String audioRecordSourceName(int value) {
        // Every value accepted by isValidAudioRecordSource has a name here; anything else prints
        // "UNKNOWN".
        switch (value) {
            case MediaRecorder.AudioSource.DEFAULT:
                return "DEFAULT";
            case MediaRecorder.AudioSource.MIC:
                return "MIC";
            case MediaRecorder.AudioSource.VOICE_UPLINK:
                return "VOICE_UPLINK";
            case MediaRecorder.AudioSource.VOICE_DOWNLINK:
                return "VOICE_DOWNLINK";
            case MediaRecorder.AudioSource.VOICE_CALL:
                return "VOICE_CALL";
            case MediaRecorder.AudioSource.CAMCORDER:
                return "CAMCORDER";
            case MediaRecorder.AudioSource.VOICE_RECOGNITION:
                return "VOICE_RECOGNITION";
            case MediaRecorder.AudioSource.VOICE_COMMUNICATION:
                return "VOICE_COMMUNICATION";
            case MediaRecorder.AudioSource.REMOTE_SUBMIX:
                return "REMOTE_SUBMIX";
            case MediaRecorder.AudioSource.UNPROCESSED:
                return "UNPROCESSED";
            case MediaRecorder.AudioSource.VOICE_PERFORMANCE:
                return "VOICE_PERFORMANCE";
            default:
                return "UNKNOWN";
        }
    }

    private String sanitizeCaptureLevelAdjustmentParams(String rawValue) {
        // Rebuilds four fields; the gain factors are written back as floats.
        String[] values = splitParams(rawValue);
        float preGainFactor = floatInRangeAt(values, 0, 1.4f, 0f, 10f);
        float postGainFactor = floatInRangeAt(values, 1, 1.0f, 0f, 10f);
        int analogMicGainEmulationEnabled = boolIntAt(values, 2, 0);
        int analogMicGainEmulationInitialLevel = intInRangeAt(values, 3, 255, 0, 255);
        return preGainFactor + "#"
                + postGainFactor + "#"
                + analogMicGainEmulationEnabled + "#"
                + analogMicGainEmulationInitialLevel;
    }

    private float sanitizePlayoutBufferSizeFactor(float value) {
        // Both bounds are inclusive, so exactly 1.0 and 3.0 are kept.
        if (Float.isNaN(value) || Float.isInfinite(value) || value < 1.0f || value > 3.0f) {
            return 1.5f;
        }
        return value;
    }

    public static boolean isValidAudioOpenSLESPerformanceMode(int value) {
        return value >= 0 && value <= 3;
    }

    public static boolean isValidAudioRecordSource(int value) {
        // Inclusive range between the two MediaRecorder.AudioSource constants;
        // sanitizeAudioRecordSource relies on it.
        return value >= MediaRecorder.AudioSource.DEFAULT
                && value <= MediaRecorder.AudioSource.VOICE_PERFORMANCE;
    }

    private int sanitizeAec3AppendDelayMs(int value) {
        // Out-of-range delays reset to 0 rather than to the nearest bound, so 600 becomes 0.
        if (value < 0 || value > 500) {
            return 0;
        }
        return value;
    }

    private int sanitizeAudioBufferDuration(int value) {
        // Zero, negative or above 300000 gives 60000.
        if (value <= 0 || value > 300000) {
            return 60000;
        }
        return value;
    }

    public static int sanitizeAudioFixedGain(int value) {
        // Public so setAudioFixedGain and sanitizing share one rule.
        return value < 0 ? 100 : value;
    }

    private int sanitizeCaptureLowPassFilterHz(int value) {
        // 400 or 25000 both become 6000.
        if (value < 500 || value > 20000) {
            return 6000;
        }
        return value;
    }

    private int sanitizeLogMaxFileMb(int value) {
        // 0 or 500 both become 20.
        if (value < 1 || value > 200) {
            return 20;
        }
        return value;
    }

    private int sanitizeOpusComplexity(int value) {
        // Clamps to the bounds instead of resetting.
        if (value < 0) {
            return 0;
        }
        if (value > 10) {
            return 10;
        }
        return value;
    }

    private int sanitizeOpusSignalType(int value) {
        // Only -1, 0 and 1 are kept; anything else becomes -1.
        if (value < -1 || value > 1) {
            return -1;
        }
        return value;
    }

    private int sanitizePositiveMs(int value, int defaultValue) {
        // Shared by the event-report interval, the retry delays and the heartbeat: zero, negative
        // or above 300000 ms gives the caller's default.
        if (value <= 0 || value > 300000) {
            return defaultValue;
        }
        return value;
    }

    private int sanitizePtime(int value) {
        // Values outside the listed frame durations fall back to 20.
        switch (value) {
            case 10:
            case 20:
            case 40:
            case 60:
            case 120:
                return value;
            default:
                return 20;
        }
    }

    private int sanitizeStatsSkipMemberThreshold(int value) {
        // Negative counts become 0; no upper limit is applied.
        return value < 0 ? 0 : value;
    }

    private int sanitizeTcpTimeout(int value) {
        // 1500 or 400000 both become 5000.
        if (value < 2000 || value > 300000) {
            return 5000;
        }
        return value;
    }

    private int sanitizeVadFrameMs(int value) {
        // Anything other than 10, 20 or 30 becomes 10.
        switch (value) {
            case 10:
            case 20:
            case 30:
                return value;
            default:
                return 10;
        }
    }

    // ==================== Enum value objects ====================

    public enum AudioVadMode {
        /**
         * Numeric values written into position 0 of the built-in VAD string.
         */
        NORMAL(0),
        LOW_BITRATE(1),
        AGGRESSIVE(2),
        VERY_AGGRESSIVE(3);

        private final int value;

        AudioVadMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AudioVadMode fromValue(int value) {
            // Linear lookup; an unknown number such as 9 gives AGGRESSIVE, the same as the
            // fallback for a missing entry.
            for (AudioVadMode mode : values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            return AGGRESSIVE;
        }
    }

    public enum AudioNoiseSuppressionLevel {
        /**
         * Levels delivered as integers for AUDIO_GOOG_NOISE_SUPPRESSION_LEVEL.
         */
        LOW(0),
        MODERATE(1),
        HIGH(2),
        VERY_HIGH(3);

        private final int value;

        AudioNoiseSuppressionLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AudioNoiseSuppressionLevel fromValue(int value) {
            // Linear lookup; an unknown number such as 7 gives VERY_HIGH.
            for (AudioNoiseSuppressionLevel level : values()) {
                if (level.value == value) {
                    return level;
                }
            }
            return VERY_HIGH;
        }
    }

    public enum AudioAecAlg {
        /**
         * The ids are the numbers the response sends for AUDIO_AEC_ALG; resolveEnum maps them back
         * with fromId.
         */
        AEC3(0),
        HARDWARE(1),
        AECM(2),
        SPEEXDSP(3),
        AEC3_NEW(4),
        NONE(5);

        private final int id;

        AudioAecAlg(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static AudioAecAlg fromId(int id) {
            // Linear lookup; an unknown id such as 9 gives AEC3.
            for (AudioAecAlg alg : values()) {
                if (alg.id == id) {
                    return alg;
                }
            }
            return AEC3;
        }
    }

    public enum AudioAgcAlg {
        /**
         * The ids are the numbers the response sends for AUDIO_AGC_ALG.
         */
        AGC2(0),
        AGC1(1),
        SPEEXDSP(2),
        NONE(3);

        private final int id;

        AudioAgcAlg(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static AudioAgcAlg fromId(int id) {
            // Linear lookup; an unknown id gives AGC2.
            for (AudioAgcAlg alg : values()) {
                if (alg.id == id) {
                    return alg;
                }
            }
            return AGC2;
        }
    }

    public enum AudioNsAlg {
        /**
         * The ids are the numbers the response sends for AUDIO_NS_ALG.
         */
        WEBRTC(0),
        HARDWARE(1),
        RNNOISE(2),
        SPEEXDSP(3),
        NONE(4),
        WEBRTC_RNNOISE(5);

        private final int id;

        AudioNsAlg(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static AudioNsAlg fromId(int id) {
            // Linear lookup; an unknown id gives WEBRTC.
            for (AudioNsAlg alg : values()) {
                if (alg.id == id) {
                    return alg;
                }
            }
            return WEBRTC;
        }
    }

}
