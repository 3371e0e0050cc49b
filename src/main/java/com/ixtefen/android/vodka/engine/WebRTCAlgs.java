/*
 * Turns a requested echo-cancellation mode and the config's noise-suppression and gain-control
 * choices into resolved modes, falling back to WebRTC AEC3, WebRTC NS or AGC2 when the platform
 * effect or the native library lacks the requested algorithm. configureAudioDevice must run first:
 * it sets the JavaAudioDeviceModule builder's hardware switches and fills the mutable fields that
 * buildAudioConstraints and getAlgorithmInfo later read. buildAudioConstraints emits mandatory
 * goog* key/value pairs, packing multi-field settings into '#'-separated strings. getAlgorithmInfo
 * renders a numbered multi-line report of the resolved capture chain plus codec, network, device
 * and watchdog settings. setAudioRecordSourceInfo only supplies text for that report.
 */
package com.ixtefen.android.vodka.engine;

import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

import com.ixtefen.android.vodka.model.VodkaAEC3Config;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.util.LinkedHashMap;
import java.util.Map;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.audio.JavaAudioDeviceModule;

import timber.log.Timber;

/**
 * WebRTC 三种算法（AEC/NS/AGC）的完整生命周期管理。
 *
 * 在一个类内管理：
 * - 配置解析与模式互斥
 * - JavaAudioDeviceModule 硬件/软件处理器开关
 * - WebRTC 音频约束字典生成
 * - 算法信息日志输出
 */
public class WebRTCAlgs {
    private static final String TAG = "WebRTCAlgs";
    /**
     * Source of every requested setting; this class reads it but never changes it.
     */
    private final VodkaNetConfigs netConfigs;
    /**
     * The AEC mode asked for at construction, kept apart from aecAlg because resolution may
     * replace it, for example AECM becomes AEC3 when the native library lacks AECM.
     */
    private final VodkaNetConfigs.AudioAecAlg configuredAecAlg;
    /**
     * Recomputed by each configureAudioDevice call; true only on the AEC3/AEC3_NEW path when the
     * parsed AEC3 params set delay.use_external_delay_estimator to exactly "true".
     */
    private boolean delayEstimationEnabled;
    
    // 本次 apply 后最终生效的算法模式
    private VodkaNetConfigs.AudioAecAlg aecAlg = VodkaNetConfigs.AudioAecAlg.AEC3;
    /**
     * Until configureAudioDevice runs, these starting values are what buildAudioConstraints and
     * getAlgorithmInfo use and report.
     */
    private VodkaNetConfigs.AudioNsAlg  nsAlg  = VodkaNetConfigs.AudioNsAlg.WEBRTC;
    private VodkaNetConfigs.AudioAgcAlg agcAlg = VodkaNetConfigs.AudioAgcAlg.AGC2;
    // 当前生效的 AEC3 参数字符串（来自 getAudioGoogAEC3Params 或 getAudioGoogAEC3NewParams）
    private String effectiveEchoCancellationParam = "";

    // 硬件处理器是否实际开启
    private boolean audioDeviceAECOpen = false;
    /**
     * Becomes true only in resolveNs's HARDWARE case when NoiseSuppressor.isAvailable() is true;
     * the AEC flag above works the same way in resolveAec.
     */
    private boolean audioDeviceNSOpen  = false;

    // 以下判断均基于 native 真实能力汇报。
    private boolean aecmSupportedByNative = true;
    /**
     * Each *RequestedButUnavailable flag is set only when its algorithm was requested and the
     * native query returned false, so a fallback was used; getAlgorithmInfo turns these flags into
     * status lines and notes.
     */
    private boolean aecmRequestedButUnavailable = false;
    private boolean rnnoiseSupportedByNative = true;
    private boolean rnnoiseRequestedButUnavailable = false;
    /**
     * Both resolveAec and resolveNs overwrite this with a fresh query; resolveAgc only reads it,
     * so it must run after them.
     */
    private boolean speexDspSupportedByNative = true;
    /**
     * Shared by AEC, NS and AGC: any one of the three SpeexDSP fallbacks sets it, and only
     * resolveAec clears it.
     */
    private boolean speexDspRequestedButUnavailable = false;
    /**
     * Starts true, so isMicTouchDetectorEffective follows the config alone until
     * resolveMicTouchDetectorSupport has queried native support.
     */
    private boolean micTouchDetectorSupportedByNative = true;
    private boolean micTouchDetectorRequestedButUnavailable = false;

    // 调试信息：本次生效的 AudioRecord.audioSource。configured=协商下来的 AUDIO_RECORD_SOURCE；
    // resolved=实际送给 AudioRecord 的 native 常量；reason=降级说明。
    private int configuredAudioRecordSource = MediaRecorder.AudioSource.UNPROCESSED;
    /**
     * Stays 0 until setAudioRecordSourceInfo is called; the report formats whatever value is
     * stored.
     */
    private int resolvedAudioRecordSource = 0;
    /**
     * Printed verbatim in the Audio Device section of the report.
     */
    private String audioRecordSourceReason = "not configured";

    /**
     * Only stores the two references; no query or resolution happens until configureAudioDevice.
     */
    public WebRTCAlgs(VodkaNetConfigs netConfigs, VodkaNetConfigs.AudioAecAlg configuredAecAlg) {
        this.netConfigs = netConfigs;
        this.configuredAecAlg = configuredAecAlg;
    }

    // ==================== 配置解析 ====================

    /**
     * 解析算法互斥优先级，配置 AudioDeviceModule，并锁存 AEC3 参数。
     */
    public void configureAudioDevice(JavaAudioDeviceModule.Builder builder) {
        // Order matters: resolveAec clears the shared SpeexDSP fallback flag, so it must run
        // before resolveNs and resolveAgc, which may set it again, and resolveAgc reads the
        // SpeexDSP capability that the first two query.
        resolveAec(builder);
        resolveNs(builder);
        resolveAgc();
        resolveMicTouchDetectorSupport();
        // Cleared first so a repeat call that resolves to hardware, AECM, SpeexDSP or NONE does
        // not keep an earlier true value.
        delayEstimationEnabled = false;
        if (isSoftwareAecEnabled()) {
            // An empty effective string falls back to the default AEC3 param string, so the
            // external-estimator flag is then read from the defaults.
            Map<String, String> aec3Params = parseAec3Params(
                    effectiveEchoCancellationParam != null && !effectiveEchoCancellationParam.isEmpty()
                            ? effectiveEchoCancellationParam
                            : VodkaAEC3Config.WEBRTC_DEFAULT_AUDIO_AEC3_PARAM);
            // Exact, case-sensitive match after trimming: "true" enables delay estimation, while
            // "True", "1" or a missing key leave it off.
            delayEstimationEnabled = "true".equals(aec3Params.get("delay.use_external_delay_estimator"));
        }
        // The builder always gets the flag computed above, including false on every non-AEC3 path.
        builder.setDelayEstimationEnabled(delayEstimationEnabled);
        // Logged at warn level, like all resolution logs here, with the final mode rather than the
        // requested one.
        Timber.tag(TAG).w("Java delay estimation %s (aec=%s)", delayEstimationEnabled ? "ENABLED" : "DISABLED", aecAlg);
        Timber.tag(TAG).w("Resolved: configuredAEC=%s, effectiveAEC=%s, NS=%s, AGC=%s, micTouch=%s",
                configuredAecAlg, aecAlg, nsAlg, agcAlg, isMicTouchDetectorEffective());
    }

    /**
     * Only records state; the detector reaches native code through the googMicTouchDetector
     * constraint, which isMicTouchDetectorEffective gates.
     */
    private void resolveMicTouchDetectorSupport() {
        micTouchDetectorRequestedButUnavailable = false;
        micTouchDetectorSupportedByNative = queryMicTouchDetectorSupport();
        // The unavailable flag needs both a config request and a false native answer; when not
        // requested it stays false even if native support is missing.
        if (netConfigs.isAudioGoogMicTouchDetector() && !micTouchDetectorSupportedByNative) {
            micTouchDetectorRequestedButUnavailable = true;
            Timber.tag(TAG).w("Mic Touch Detector requested but not supported by current native build; disabled");
        }
    }

    /**
     * UnsatisfiedLinkError is caught alongside RuntimeException, so a native library without this
     * entry point reads as unsupported instead of crashing configuration.
     */
    private boolean queryMicTouchDetectorSupport() {
        try {
            return PeerConnectionFactory.isMicTouchDetectorSupported();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Timber.tag(TAG).w(e, "Failed to query Mic Touch Detector native support");
            return false;
        }
    }

    /**
     * The per-call outputs are reset first, so calling configureAudioDevice again does not keep a
     * hardware flag, AEC3 string, AECM or SpeexDSP fallback flag from an earlier resolution.
     */
    private void resolveAec(JavaAudioDeviceModule.Builder builder) {
        audioDeviceAECOpen = false;
        effectiveEchoCancellationParam = "";
        aecmRequestedButUnavailable = false;
        speexDspRequestedButUnavailable = false;
        // 记录 native 实际能力，后续 constraints 与配置日志都依赖这份结果。
        aecmSupportedByNative = queryAecmSupport();
        // Query SpeexDSP support so getAlgorithmInfo() can display the correct requested/native status.
        speexDspSupportedByNative = querySpeexDspSupport();
        // Queried on every call even when HARDWARE was not requested; outside that branch the
        // result only goes to the log.
        boolean hwAvailable = AcousticEchoCanceler.isAvailable();
        Timber.tag(TAG).w("Platform AcousticEchoCanceler available=%s, requestedAEC=%s", hwAvailable, configuredAecAlg);

        // Starts from the request; each branch below either keeps it (NONE, available HARDWARE or
        // SpeexDSP) or replaces it through applySoftwareAec.
        aecAlg = configuredAecAlg;

        // none
        if (configuredAecAlg == VodkaNetConfigs.AudioAecAlg.NONE) {
            // NONE leaves effectiveEchoCancellationParam empty and isSoftwareAecEnabled false, so
            // delay estimation stays off and no AEC3 params are sent.
            builder.setUseHardwareAcousticEchoCanceler(false);
            Timber.tag(TAG).w("AEC mode: NONE (all hardware/software AEC disabled)");
            return;
        }
        // hardware
        if (configuredAecAlg == VodkaNetConfigs.AudioAecAlg.HARDWARE) {
            // When hardware AEC is unavailable, the fallback goes to software AEC3 and
            // audioDeviceAECOpen stays false.
            if (hwAvailable) {
                aecAlg = VodkaNetConfigs.AudioAecAlg.HARDWARE;
                builder.setUseHardwareAcousticEchoCanceler(true);
                audioDeviceAECOpen = true;
                Timber.tag(TAG).w("AEC mode: Hardware AEC (forced)");
            } else {
                applySoftwareAec(builder,
                        VodkaNetConfigs.AudioAecAlg.AEC3,
                        "AEC mode: Hardware forced but unavailable, fallback to WebRTC AEC3");
            }
            // Every matched mode returns early; only a value none of these checks match reaches
            // the AEC3 fallback at the end.
            return;
        }
        // software aec3
        if (configuredAecAlg == VodkaNetConfigs.AudioAecAlg.AEC3) {
            // Uses the regular AEC3 parameter map from the config.
            applySoftwareAec(builder,
                    VodkaNetConfigs.AudioAecAlg.AEC3,
                    "AEC mode: WebRTC AEC3 (forced)");
            return;
        }
        // software aec3_new (low-end optimized params)
        if (configuredAecAlg == VodkaNetConfigs.AudioAecAlg.AEC3_NEW) {
            // Same native AEC3 path as AEC3; only applySoftwareAec's choice of parameter map
            // differs.
            applySoftwareAec(builder,
                    VodkaNetConfigs.AudioAecAlg.AEC3_NEW,
                    "AEC mode: WebRTC AEC3_NEW (forced, low-end recommended params)");
            return;

        }
        // software aecm
        if (configuredAecAlg == VodkaNetConfigs.AudioAecAlg.AECM) {
            // Request AECM only if native library actually supports it.
            if (aecmSupportedByNative) {
                // Runs only when the native query above reported AECM support; otherwise the mode
                // degrades to AEC3.
                applySoftwareAec(builder,
                        VodkaNetConfigs.AudioAecAlg.AECM,
                        "AEC mode: AECM (forced)");
            } else {
                // Set before the fallback so the report can say AECM was requested but AEC3 took
                // over.
                aecmRequestedButUnavailable = true;
                applySoftwareAec(builder,
                        VodkaNetConfigs.AudioAecAlg.AEC3,
                        "AEC mode: AECM requested but not supported by current native build; fallback to WebRTC AEC3");
            }
            return;
        }
        // speexdsp
        if (configuredAecAlg == VodkaNetConfigs.AudioAecAlg.SPEEXDSP) {
            // The SpeexDSP branch bypasses applySoftwareAec, so the AEC3 param string stays empty
            // and googEchoCancellation is false; the SpeexDSP AEC bit reaches native code through
            // buildEffectiveSpeexDspParams.
            if (speexDspSupportedByNative) {
                aecAlg = VodkaNetConfigs.AudioAecAlg.SPEEXDSP;
                builder.setUseHardwareAcousticEchoCanceler(false);
                Timber.tag(TAG).w("AEC mode: SpeexDSP AEC (forced)");
            } else {
                // Sets the flag shared with the NS and AGC SpeexDSP fallbacks, then falls back to
                // AEC3.
                speexDspRequestedButUnavailable = true;
                applySoftwareAec(builder,
                        VodkaNetConfigs.AudioAecAlg.AEC3,
                        "AEC mode: SpeexDSP requested but not supported by current native build; fallback to WebRTC AEC3");
            }
            return;
        }
        // fallback
        applySoftwareAec(builder,
                VodkaNetConfigs.AudioAecAlg.AEC3,
                "AEC mode: invalid config, fallback to WebRTC AEC3");
    }

    /**
     * Sets the resolved mode, stores the config map flattened to "k=v#k=v" (for example {a=1, b=2}
     * gives "a=1#b=2") and turns hardware AEC off.
     */
    private void applySoftwareAec(JavaAudioDeviceModule.Builder builder,
                                  VodkaNetConfigs.AudioAecAlg algorithm,
                                  String reason) {
        aecAlg = algorithm;
        // AEC3_NEW reads the alternate map; every other algorithm passed here, AECM included, gets
        // the regular AEC3 map.
        effectiveEchoCancellationParam = formatKeyValueParams(
                algorithm == VodkaNetConfigs.AudioAecAlg.AEC3_NEW
                        ? netConfigs.getAudioGoogAEC3NewParams()
                        : netConfigs.getAudioGoogAEC3Params());
        builder.setUseHardwareAcousticEchoCanceler(false);
        Timber.tag(TAG).w("%s", reason);
    }

    /**
     * Same pattern as the other capability queries: any runtime or link failure counts as no AECM
     * support.
     */
    private boolean queryAecmSupport() {
        try {
            return PeerConnectionFactory.isAecmSupported();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Timber.tag(TAG).w(e, "Failed to query AECM native support");
            return false;
        }
    }

    /**
     * Every switch case sets nsAlg and the builder's hardware NS switch, so a repeat call fully
     * replaces the earlier NS result; the reset below covers the flags the cases only set
     * conditionally.
     */
    private void resolveNs(JavaAudioDeviceModule.Builder builder) {
        audioDeviceNSOpen = false;
        rnnoiseRequestedButUnavailable = false;
        // 查询 native 是否实际编译了 RNNoise。
        rnnoiseSupportedByNative = queryRnnNoiseSupport();
        // Query SpeexDSP support so getAlgorithmInfo() can display the correct requested/native status.
        speexDspSupportedByNative = querySpeexDspSupport();
        // Must not be null, because switching on a null enum throws NullPointerException.
        VodkaNetConfigs.AudioNsAlg requestedNsAlg = netConfigs.getAudioNsAlg();
        switch (requestedNsAlg) {
            case HARDWARE:
                // Hardware NS is used only if the platform reports the effect; otherwise the
                // WebRTC Wiener NS is used.
                if (NoiseSuppressor.isAvailable()) {
                    nsAlg = VodkaNetConfigs.AudioNsAlg.HARDWARE;
                    builder.setUseHardwareNoiseSuppressor(true);
                    audioDeviceNSOpen = true;
                    Timber.tag(TAG).w("NS mode: Hardware NS (forced)");
                } else {
                    nsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC;
                    builder.setUseHardwareNoiseSuppressor(false);
                    Timber.tag(TAG).w("NS mode: Hardware forced but unavailable, fallback to WebRTC NS");
                }
                break;
            case WEBRTC:
                nsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC;
                builder.setUseHardwareNoiseSuppressor(false);
                Timber.tag(TAG).w("NS mode: WebRTC Wiener NS");
                break;
            case RNNOISE:
                // Hardware NS is switched off before the support check, so both outcomes of the
                // RNNoise request leave it off.
                builder.setUseHardwareNoiseSuppressor(false);
                // 单开 RNNoise：以 NS 位置启用 RNNoise。
                if (rnnoiseSupportedByNative) {
                    nsAlg = VodkaNetConfigs.AudioNsAlg.RNNOISE;
                    Timber.tag(TAG).w("NS mode: RNNoise");
                } else {
                    nsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC;
                    rnnoiseRequestedButUnavailable = true;
                    Timber.tag(TAG).w("NS mode: RNNoise requested but not supported by current native build; fallback to WebRTC NS");
                }
                break;
            case WEBRTC_RNNOISE:
                // The chained mode needs RNNoise too; without it the whole request degrades to
                // plain WebRTC NS, not to RNNoise alone.
                builder.setUseHardwareNoiseSuppressor(false);
                // WebRTC NS + RNNoise：链式串联，RNNoise 紧跟在 NS 之后。
                if (rnnoiseSupportedByNative) {
                    nsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC_RNNOISE;
                    Timber.tag(TAG).w("NS mode: WebRTC Wiener NS + RNNoise");
                } else {
                    nsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC;
                    rnnoiseRequestedButUnavailable = true;
                    Timber.tag(TAG).w("NS mode: WebRTC NS + RNNoise requested but RNNoise is not supported by current native build; fallback to WebRTC NS");
                }
                break;
            case SPEEXDSP:
                builder.setUseHardwareNoiseSuppressor(false);
                // Uses the SpeexDSP capability queried a few lines earlier; the fallback sets the
                // SpeexDSP flag shared with AEC and AGC.
                if (speexDspSupportedByNative) {
                    nsAlg = VodkaNetConfigs.AudioNsAlg.SPEEXDSP;
                    Timber.tag(TAG).w("NS mode: SpeexDSP NS");
                } else {
                    nsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC;
                    speexDspRequestedButUnavailable = true;
                    Timber.tag(TAG).w("NS mode: SpeexDSP requested but not supported by current native build; fallback to WebRTC NS");
                }
                break;
            case NONE:
                nsAlg = VodkaNetConfigs.AudioNsAlg.NONE;
                builder.setUseHardwareNoiseSuppressor(false);
                Timber.tag(TAG).w("NS mode: NONE (disabled)");
                break;
            // Reached only by enum constants not listed above.
            default:
                nsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC;
                builder.setUseHardwareNoiseSuppressor(false);
                Timber.tag(TAG).w("NS mode: invalid config, fallback to WebRTC NS");
                break;
        }
    }

    /**
     * 查询 WebRTC native 是否编译了 RNNoise；查询失败时视为不支持。
     */
    private boolean queryRnnNoiseSupport() {
        try {
            return PeerConnectionFactory.isRnnNoiseSuppressionSupported();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Timber.tag(TAG).w(e, "Failed to query RNNoise native support");
            return false;
        }
    }

    /**
     * Check if native library includes SpeexDSP AEC/NS/AGC modules; a failed query counts as unsupported.
     */
    private boolean querySpeexDspSupport() {
        try {
            return PeerConnectionFactory.isSpeexDspSupported();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Timber.tag(TAG).w(e, "Failed to query SpeexDSP native support");
            return false;
        }
    }

    /**
     * Touches no builder setting: AGC is applied only through the constraints built later, and
     * this method relies on speexDspSupportedByNative already being queried.
     */
    private void resolveAgc() {
        // Must not be null, for the same switch reason as in resolveNs.
        VodkaNetConfigs.AudioAgcAlg requestedAgcAlg = netConfigs.getAudioAgcAlg();
        switch (requestedAgcAlg) {
            case AGC1:
                agcAlg = VodkaNetConfigs.AudioAgcAlg.AGC1;
                Timber.tag(TAG).w("AGC mode: AGC v1");
                break;
            case AGC2:
                agcAlg = VodkaNetConfigs.AudioAgcAlg.AGC2;
                Timber.tag(TAG).w("AGC mode: AGC2");
                break;
            case SPEEXDSP:
                // Falling back here also sets the shared SpeexDSP flag, so the report notes it
                // even when AEC and NS did not ask for SpeexDSP.
                if (speexDspSupportedByNative) {
                    agcAlg = VodkaNetConfigs.AudioAgcAlg.SPEEXDSP;
                    Timber.tag(TAG).w("AGC mode: SpeexDSP AGC");
                } else {
                    agcAlg = VodkaNetConfigs.AudioAgcAlg.AGC2;
                    speexDspRequestedButUnavailable = true;
                    Timber.tag(TAG).w("AGC mode: SpeexDSP requested but not supported by current native build; fallback to AGC2");
                }
                break;
            case NONE:
                agcAlg = VodkaNetConfigs.AudioAgcAlg.NONE;
                Timber.tag(TAG).w("AGC mode: NONE (disabled)");
                break;
            // Only constants not listed above reach this default, which picks AGC2.
            default:
                agcAlg = VodkaNetConfigs.AudioAgcAlg.AGC2;
                Timber.tag(TAG).w("AGC mode: invalid config, fallback to AGC2");
                break;
        }
    }

    // ==================== WebRTC 音频约束构建 ====================

    public MediaConstraints buildAudioConstraints(PcmDumpWrapper pcmDumpWrapper) {
        // Every key is added as mandatory whatever its value, so native code always sees the full
        // set; booleans become "true"/"false" and ints their decimal text. Call after
        // configureAudioDevice, since the keys follow the resolved modes.
        MediaConstraints audioConstraints = new MediaConstraints();

        // === AEC ===
        audioConstraints.mandatory.add(kv("googEchoCancellation",           isSoftwareAecEnabled()));
        // The AECM switch follows the resolved mode only; its parameter string below is sent in
        // every mode.
        audioConstraints.mandatory.add(kv("googEchoCancellationMobile",     isAecmEnabled()));
        // Two fields, echo mode then delay blocks; for example 3 and 0 give "3#0".
        audioConstraints.mandatory.add(kv("googEchoCancellationMobileParam", aecmParams()));
        // AEC3 路径下透传给 native 的参数（AEC3 / AEC3_NEW 共用此 key）；非软件 AEC3 路径（软件 AECM / 硬件 / 关闭）写""。
        audioConstraints.mandatory.add(kv("googEchoCancellationParam",
                isSoftwareAecEnabled() ? effectiveEchoCancellationParam : ""));
        // 软件 AEC3 路径下附加的固定延迟（ms），其余路径为 0。
        audioConstraints.mandatory.add(kv("googAec3AppendDelayMs", isSoftwareAecEnabled() ? netConfigs.getAudioAec3AppendDelayMs() : 0));
        // 近端调试事件，固定关闭
        audioConstraints.mandatory.add(kv("googEchoCancellationNearendDebugEvent", false));

        // === Howling Suppression ===
        audioConstraints.mandatory.add(kv("googHowlingSuppression", netConfigs.isAudioGoogHowlingSuppression()));
        // Seven howling fields in a fixed order that the receiving side must parse identically:
        // shift Hz, threshold, damping gain, frames trigger, damping frames, makeup gain, cutoff
        // Hz.
        audioConstraints.mandatory.add(kv("googHowlingSuppressionParams", howlingSuppressionParams()));

        // === NS ===
        // googNoiseSuppressionLevel 取自配置
        // （0=Low 6dB / 1=Moderate 12dB / 2=High 18dB / 3=VeryHigh 21dB）。
        audioConstraints.mandatory.add(kv("googNoiseSuppression",
                nsAlg == VodkaNetConfigs.AudioNsAlg.WEBRTC ||
                nsAlg == VodkaNetConfigs.AudioNsAlg.WEBRTC_RNNOISE));
        // Sends the enum's integer value, not its name, and is sent even when NS is off.
        audioConstraints.mandatory.add(kv("googNoiseSuppressionLevel",
                netConfigs.getAudioGoogNoiseSuppressionLevel().getValue()));
        // RNNOISE  → 仅 RNNoise
        // WEBRTC_RNNOISE → WebRTC NS(googNoiseSuppression) 串联后再跑 RNNoise
        audioConstraints.mandatory.add(kv("googRnnNoiseSuppression",
                nsAlg == VodkaNetConfigs.AudioNsAlg.RNNOISE ||
                nsAlg == VodkaNetConfigs.AudioNsAlg.WEBRTC_RNNOISE));
        // Four fields: VAD gate as 1/0, VAD threshold, attenuation gain, grace ms; for example
        // gate on, 0.6, 0.1, 200 gives "1#0.6#0.1#200".
        audioConstraints.mandatory.add(kv("googRnnNoiseSuppressionParams", rnnNoiseSuppressionParams()));
        // Transient suppression follows the config flag alone, independent of the resolved nsAlg.
        audioConstraints.mandatory.add(kv("googTransientSuppression", netConfigs.isAudioGoogTransientSuppression()));
        // Three fields, attenuation gain, spike ratio, hold frames, sent whether or not the switch
        // is on.
        audioConstraints.mandatory.add(kv("googTransientSuppressionParams", transientSuppressionParams()));

        // === Mic Touch Detector ===
        // 只有 requested=true 且 native_supported=true 时才下发 googMicTouchDetector=true。
        audioConstraints.mandatory.add(kv("googMicTouchDetector", isMicTouchDetectorEffective()));
        // Nine detector fields are sent even when the effective switch is false.
        audioConstraints.mandatory.add(kv("googMicTouchDetectorParams", micTouchDetectorParams()));

        // === HPF ===
        audioConstraints.mandatory.add(kv("googHighpassFilter", netConfigs.isAudioGoogHighpassFilter()));

        // === Capture LPF ===
        // AGC1 之后、Howling/AGC2 之前的低通滤波器，用于削弱高频噪声（如嘶嘶声）。
        audioConstraints.mandatory.add(kv("googCaptureLowPassFilter", netConfigs.isAudioGoogCaptureLowPassFilter()));
        // Cutoff in Hz, sent even when the low-pass switch is off.
        audioConstraints.mandatory.add(kv("googCaptureLowPassFilterHz", netConfigs.getAudioGoogCaptureLowPassFilterHz()));

        // === AGC ===
        // AGC1 / AGC2 互斥：以解析后的 agcAlg 为准，只开启对应的 native key。
        audioConstraints.mandatory.add(kv("googAutoGainControl", agcAlg == VodkaNetConfigs.AudioAgcAlg.AGC1));
        // Both VAD debug events are fixed off, like the near-end AEC debug event.
        audioConstraints.mandatory.add(kv("googAutoGainControlVadDebugEvent", false));
        // At most one of the two AGC keys is true; SpeexDSP or NONE leaves both false.
        audioConstraints.mandatory.add(kv("googAutoGainControl2", agcAlg == VodkaNetConfigs.AudioAgcAlg.AGC2));
        audioConstraints.mandatory.add(kv("googAutoGainControl2VadDebugEvent", false));
        // Seven AGC2 fields, the two booleans first as 1/0, sent in every AGC mode.
        audioConstraints.mandatory.add(kv("googAutoGainControl2Params", autoGainControl2Params()));
        // CLA 开关与参数独立下发。
        audioConstraints.mandatory.add(kv("googCaptureLevelAdjustment", netConfigs.isAudioGoogCaptureLevelAdjustment()));
        // Four fields: pre gain, post gain, analog mic gain emulation as 1/0, its initial level.
        audioConstraints.mandatory.add(kv("googCaptureLevelAdjustmentParams", captureLevelAdjustmentParams()));

        // === SpeexDSP 透传 ===
        audioConstraints.mandatory.add(kv("googSpeexDspParams", buildEffectiveSpeexDspParams()));

        // === Fixed Gain（APM 后固定增益）===
        audioConstraints.mandatory.add(kv("googFixedGain", netConfigs.getAudioFixedGain()));
        // === Fixed Gain Ceiling（软削波天花板，0=禁用）===
        audioConstraints.mandatory.add(kv("googFixedGainCeiling", netConfigs.getAudioFixedGainCeiling()));

        // 交给 PCM dump 记录本次约束
        if (pcmDumpWrapper != null) {
            // The wrapper gets the same object that is returned, so any later change to it shows
            // up in both places.
            pcmDumpWrapper.addMediaConstraints(audioConstraints);
        }

        // The caller owns the returned constraints; nothing here keeps a reference.
        return audioConstraints;
    }

    /**
     * Builds the seven-field SpeexDSP string from the resolved modes and the config's per-module
     * flags.
     */
    private String buildEffectiveSpeexDspParams() {
        // 格式：aec#ns#agc#ns_suppress_db#agc_level#agc_max_gain_db#echo_filter_ms
        boolean speexAecEnabled = isSpeexDspAecEnabled()
                || (aecAlg != VodkaNetConfigs.AudioAecAlg.NONE && netConfigs.isAudioGoogSpeexDspAecEnabled());
        // Each SpeexDSP bit is on if that module resolved to SpeexDSP or the config flag asks for
        // SpeexDSP alongside it; only the AEC bit also needs a non-NONE AEC mode. For example AEC3
        // with the SpeexDSP AEC flag set, WEBRTC NS and AGC2 without flags give "1#0#0#…".
        boolean speexNsEnabled = nsAlg == VodkaNetConfigs.AudioNsAlg.SPEEXDSP
                || netConfigs.isAudioGoogSpeexDspNsEnabled();
        boolean speexAgcEnabled = agcAlg == VodkaNetConfigs.AudioAgcAlg.SPEEXDSP
                || netConfigs.isAudioGoogSpeexDspAgcEnabled();
        // The four numeric fields follow the bits unchanged and are sent even when all three bits
        // are 0.
        return joinParams(
                boolInt(speexAecEnabled),
                boolInt(speexNsEnabled),
                boolInt(speexAgcEnabled),
                netConfigs.getAudioGoogSpeexDspNsSuppressDb(),
                netConfigs.getAudioGoogSpeexDspAgcLevel(),
                netConfigs.getAudioGoogSpeexDspAgcMaxGainDb(),
                netConfigs.getAudioGoogSpeexDspEchoFilterMs()
        );
    }

    /**
     * Requires both the config request and the last native answer; before any query the native
     * side defaults to true.
     */
    private boolean isMicTouchDetectorEffective() {
        return netConfigs.isAudioGoogMicTouchDetector() && micTouchDetectorSupportedByNative;
    }

    // ==================== 算法信息描述 ====================

    public String getAlgorithmInfo() {
        // Reads only resolved fields and config getters; it changes no state, so it can be called
        // repeatedly, though the results are only meaningful after configureAudioDevice.
        StringBuilder sb = new StringBuilder();
        sb.append("========== Audio Processing Pipeline ==========\n");
        sb.append("  Enabled modules (capture path order):\n\n");

        // Counts only the entries actually printed, so numbers stay consecutive when a module is
        // skipped.
        int idx = 0;

        // 0. Initial Capture Mute — 通话开始瞬间 HAL 处理链未收敛前的静音窗
        int initialMuteMs = netConfigs.getAudioInitialCaptureMuteMs();
        // Zero or negative values skip the entry entirely.
        if (initialMuteMs > 0) {
            idx++;
            // Integer division, so 25 ms shows as about 2 frames.
            int frames10ms = initialMuteMs / 10;
            sb.append("  [").append(idx).append("] Initial Capture Mute\n")
                    .append("      Position: at WebRtcAudioRecord capture loop, before APM / native pipeline\n")
                    .append("      Purpose: mask VOICE_COMMUNICATION mic-on pop (HAL AGC/AEC/NS not yet converged)\n")
                    .append("      AUDIO_INITIAL_CAPTURE_MUTE_MS=").append(initialMuteMs).append("ms")
                    .append("  (~").append(frames10ms).append(" frames @ 10ms/frame)\n\n");
        }

        // 1. HPF
        if (netConfigs.isAudioGoogHighpassFilter()) {
            idx++;
            sb.append("  [").append(idx).append("] HPF (High-Pass Filter)\n\n");
        }

        // 2. Mic Touch Detector
        if (netConfigs.isAudioGoogMicTouchDetector()) {
            // Printed whenever the config requests the detector, even if native support is
            // missing; the status line shows the effective state.
            idx++;
            sb.append("  [").append(idx).append("] Mic Touch Detector\n");
            // This flag implies the native answer was false; the else branch computes both values
            // live.
            if (micTouchDetectorRequestedButUnavailable) {
                sb.append("      Status: requested=ON, native_supported=OFF, effective=OFF\n");
            } else {
                sb.append("      Status: requested=ON, native_supported=")
                        .append(micTouchDetectorSupportedByNative ? "ON" : "OFF")
                        .append(", effective=")
                        .append(isMicTouchDetectorEffective() ? "ON" : "OFF")
                        .append("\n");
            }
            sb.append("        duck_gain=").append(netConfigs.getAudioGoogMicTouchDetectorDuckGain())
                    .append("  hold_ms=").append(netConfigs.getAudioGoogMicTouchDetectorHoldMs())
                    .append("  release_ms=").append(netConfigs.getAudioGoogMicTouchDetectorReleaseMs())
                    .append("\n");
            sb.append("        rms_threshold=").append(netConfigs.getAudioGoogMicTouchDetectorRmsThreshold())
                    .append("  zcr_threshold=").append(netConfigs.getAudioGoogMicTouchDetectorZcrThreshold())
                    .append("  hf_ratio_threshold=").append(netConfigs.getAudioGoogMicTouchDetectorHfRatioThreshold())
                    .append("  duck_cutoff_hz=").append(netConfigs.getAudioGoogMicTouchDetectorDuckCutoffHz())
                    .append("\n");
            sb.append("        sustain_ms=").append(netConfigs.getAudioGoogMicTouchDetectorSustainMs())
                    .append("  periodicity_threshold=").append(netConfigs.getAudioGoogMicTouchDetectorPeriodicityThreshold())
                    .append("\n\n");
        }

        // 3. AEC
        switch (aecAlg) {
            // AEC3 and AEC3_NEW share one block and differ only in the title line.
            case AEC3:
            case AEC3_NEW:
                idx++;
                if (aecAlg == VodkaNetConfigs.AudioAecAlg.AEC3_NEW) {
                    sb.append("  [").append(idx).append("] AEC3-NEW (Echo Cancellation, low-end recommended)\n");
                } else {
                    sb.append("  [").append(idx).append("] AEC3 (Echo Cancellation)\n");
                }
                sb.append("      Mobile mode: false\n");
                // Shows the value computed in configureAudioDevice, not a fresh parse.
                sb.append("      delayEstimationEnabled: ").append(delayEstimationEnabled).append("\n");
                // The AECM fallback lands in AEC3, so its status line appears in this case.
                if (aecmRequestedButUnavailable) {
                    sb.append("      Status: requested=AECM, native_supported=OFF, effective_fallback=AEC3\n");
                }
                // 与 WebRTC 默认参数比较，只输出被本地调优过的字段，避免重复输出整串默认值
                appendAec3ParamDiff(sb);
                // The append delay shown here is the value googAec3AppendDelayMs sends on this
                // path.
                sb.append("      streamDelayMs: ADM dynamic + ")
                        .append(netConfigs.getAudioAec3AppendDelayMs()).append("ms\n");
                sb.append("      googEchoCancellationNearendDebugEvent: false\n");
                sb.append("\n");
                break;
            case AECM:
                idx++;
                sb.append("  [").append(idx).append("] AECM (Echo Cancellation Mobile)\n");
                sb.append("      AECM enabled: true\n");
                sb.append("      Status: requested=ON, native_supported=ON\n");
                sb.append("      Pipeline: AECM → NS (echo cancellation first, then noise suppression)\n");
                {
                    // Indexed by the AECM echo mode; a value outside 0..4 prints the number in
                    // place of a name, for example 7 gives "7 (7)".
                    String[] echoModeNames = {"Mild", "Medium", "Moderate", "Aggressive", "VeryAggressive"};
                    int echoMode = netConfigs.getAudioAecmEchoMode();
                    String modeName = (echoMode >= 0 && echoMode < echoModeNames.length)
                            ? echoModeNames[echoMode] : String.valueOf(echoMode);
                    // Zero or negative delay blocks are labelled auto, positive ones fixed.
                    int delayBlocks = netConfigs.getAudioAecmDelayBlocks();
                    sb.append("        echoMode=").append(echoMode).append(" (").append(modeName).append(")")
                            .append("  delayBlocks=").append(delayBlocks)
                            .append(delayBlocks <= 0 ? " (auto)" : " (fixed)").append("\n");
                }
                sb.append("      googEchoCancellationNearendDebugEvent: false\n");
                sb.append("\n");
                break;
            case HARDWARE:
                idx++;
                sb.append("  [").append(idx).append("] Hardware AEC\n");
                sb.append("\n");
                break;
            // Reached only when SpeexDSP AEC was supported, because the unsupported case resolves
            // to AEC3.
            case SPEEXDSP:
                idx++;
                sb.append("  [").append(idx).append("] SpeexDSP AEC\n");
                if (speexDspRequestedButUnavailable) {
                    sb.append("      Status: requested=ON, native_supported=OFF, effective_fallback=AEC3\n");
                } else {
                    sb.append("      echo_filter_ms=").append(netConfigs.getAudioGoogSpeexDspEchoFilterMs()).append("\n");
                }
                sb.append("\n");
                break;
            // NONE still gets a numbered entry so the report states that AEC is off.
            case NONE:
                idx++;
                sb.append("  [").append(idx).append("] AEC NONE\n");
                sb.append("      Status: all hardware/software AEC disabled\n");
                sb.append("      googEchoCancellationNearendDebugEvent: false\n");
                sb.append("\n");
                break;
        }

        // 4. NS
        switch (nsAlg) {
            // WEBRTC is also where RNNoise and SpeexDSP NS requests land, so fallback notes are
            // added below.
            case WEBRTC: {
                idx++;
                sb.append("  [").append(idx).append("] NS (Wiener Noise Suppression)\n");
                {
                    int level = netConfigs.getAudioGoogNoiseSuppressionLevel().getValue();
                    // Indexed by the level value; an out-of-range level prints the raw number
                    // twice.
                    String[] names = {"Low(6dB)", "Moderate(12dB)", "High(18dB)", "VeryHigh(21dB)"};
                    String name = (level >= 0 && level < names.length) ? names[level] : String.valueOf(level);
                    sb.append("      Level: ").append(level).append(" (").append(name).append(")\n");
                }
                sb.append("\n");
                // Shown only after an RNNoise fallback; a SpeexDSP fallback is reported only in
                // the capability notes further down.
                if (rnnoiseRequestedButUnavailable) {
                    sb.append("      Note: RNNoise requested by config, but not compiled in native lib. Fallback to WebRTC NS.\n\n");
                }
                break;
            }
            case HARDWARE:
                idx++;
                sb.append("  [").append(idx).append("] Hardware NS\n");
                sb.append("\n");
                break;
            case SPEEXDSP:
                idx++;
                sb.append("  [").append(idx).append("] SpeexDSP NS\n");
                // The shared SpeexDSP flag may have been set by AEC or AGC resolution, not only by
                // NS.
                if (speexDspRequestedButUnavailable) {
                    sb.append("      Status: requested=ON, native_supported=OFF, effective_fallback=WEBRTC\n");
                } else {
                    sb.append("      ns_suppress_db=").append(netConfigs.getAudioGoogSpeexDspNsSuppressDb()).append("\n");
                }
                sb.append("\n");
                break;
            case RNNOISE:
                idx++;
                sb.append("  [").append(idx).append("] RNNoise (Neural Network NS)\n");
                // When RNNoise is active, its parameter line is printed through
                // appendRnnNoiseParams.
                if (rnnoiseRequestedButUnavailable) {
                    sb.append("      Status: requested=ON, native_supported=OFF, effective_fallback=WEBRTC\n");
                } else {
                    sb.append("      Status: requested=ON, native_supported=ON\n");
                    appendRnnNoiseParams(sb);
                }
                sb.append("\n");
                break;
            // Produces two numbered entries, WebRTC NS then RNNoise, matching the chained order.
            case WEBRTC_RNNOISE:
                idx++;
                // RNNoise 接在 NS 之后，NS 按序号自然在 RNNoise 前；这里把 NS 参数也列出来便于排查
                sb.append("  [").append(idx).append("] NS (Wiener Noise Suppression)\n");
                {
                    int level = netConfigs.getAudioGoogNoiseSuppressionLevel().getValue();
                    String[] names = {"Low(6dB)", "Moderate(12dB)", "High(18dB)", "VeryHigh(21dB)"};
                    String name = (level >= 0 && level < names.length) ? names[level] : String.valueOf(level);
                    sb.append("      Level: ").append(level).append(" (").append(name).append(")\n");
                }
                sb.append("\n");
                idx++;
                sb.append("  [").append(idx).append("] RNNoise (Neural Network NS)\n");
                sb.append("      Status: requested=ON, native_supported=ON\n");
                sb.append("      Pipeline: WebRTC NS output -> RNNoise\n");
                appendRnnNoiseParams(sb);
                sb.append("\n");
                break;
            // NONE adds no entry and leaves idx unchanged.
            case NONE:
                // 跳过
                break;
        }

        // 5. Transient Suppression
        if (netConfigs.isAudioGoogTransientSuppression()) {
            // Follows the config flag only, like the constraint key, so it can appear with any NS
            // mode.
            idx++;
            sb.append("  [").append(idx).append("] Transient Suppression\n");
            sb.append("        attenuation_gain=").append(netConfigs.getAudioGoogTransientSuppressionAttenuationGain())
                    .append("  spike_ratio=").append(netConfigs.getAudioGoogTransientSuppressionSpikeRatio())
                    .append("  hold_frames=").append(netConfigs.getAudioGoogTransientSuppressionHoldFrames())
                    .append("\n");
            sb.append("\n");
        }
        // capture low pass
        if (netConfigs.isAudioGoogCaptureLowPassFilter()) {
            // The position text states where the filter sits in the native chain; only the cutoff
            // comes from config.
            idx++;
            sb.append("  [").append(idx).append("] Capture LPF (Low-Pass Filter on uplink)\n");
            sb.append("      Position: post-merge full-band capture, after AGC1, before howling suppression / AGC2\n");
            sb.append("      Cutoff: ").append(netConfigs.getAudioGoogCaptureLowPassFilterHz()).append(" Hz, 4th-order Butterworth (-24 dB/oct)\n");
            sb.append("      Purpose: trim high-frequency hiss / broadband noise from encoded audio\n\n");
        }

        // Howling Suppression
        if (netConfigs.isAudioGoogHowlingSuppression()) {
            // Parameters are printed in the same order as howlingSuppressionParams sends them.
            idx++;
            sb.append("  [").append(idx).append("] Howling Suppression\n");
            sb.append("      Position: post-merge full-band capture, after capture LPF, before AGC2\n");
            sb.append("        shift_hz=").append(netConfigs.getAudioGoogHowlingShiftHz())
                    .append("  threshold=").append(netConfigs.getAudioGoogHowlingThreshold())
                    .append("  damping_gain=").append(netConfigs.getAudioGoogHowlingDampingGain())
                    .append("  frames_trigger=").append(netConfigs.getAudioGoogHowlingFramesTrigger())
                    .append("\n");
            sb.append("        damping_frames=").append(netConfigs.getAudioGoogHowlingDampingFrames())
                    .append("  makeup_gain=").append(netConfigs.getAudioGoogHowlingMakeupGain())
                    .append("  cutoff_hz=").append(netConfigs.getAudioGoogHowlingCutoffHz())
                    .append("\n");
            sb.append("\n");
        }

        // 6. AGC
        switch (agcAlg) {
            // Each AGC case prints only its own parameters; NONE prints nothing.
            case AGC2:
                idx++;
                sb.append("  [").append(idx).append("] AGC2 (Auto Gain Control v2)\n");
                sb.append("        adaptive_digital=").append(netConfigs.isAudioGoogAutoGainControl2AdaptiveDigitalEnabled() ? "ON" : "OFF")
                        .append("  input_volume_ctrl=").append(netConfigs.isAudioGoogAutoGainControl2InputVolumeControllerEnabled() ? "ON" : "OFF")
                        .append("\n");
                sb.append("        headroom_db=").append(netConfigs.getAudioGoogAutoGainControl2HeadroomDb())
                        .append("  max_gain_db=").append(netConfigs.getAudioGoogAutoGainControl2MaxGainDb())
                        .append("  initial_gain_db=").append(netConfigs.getAudioGoogAutoGainControl2InitialGainDb())
                        .append("\n");
                sb.append("        max_gain_change_db_per_sec=").append(netConfigs.getAudioGoogAutoGainControl2MaxGainChangeDbPerSec())
                        .append("  max_output_noise_dbfs=").append(netConfigs.getAudioGoogAutoGainControl2MaxOutputNoiseLevelDbfs())
                        .append("\n");
                sb.append("      googAutoGainControl2VadDebugEvent: false\n");
                sb.append("\n");
                break;
            case AGC1:
                idx++;
                sb.append("  [").append(idx).append("] AGC v1 (Auto Gain Control)\n");
                sb.append("      googAutoGainControlVadDebugEvent: false\n");
                sb.append("\n");
                break;
            // Reached only when SpeexDSP AGC was supported; the unsupported request resolves to
            // AGC2.
            case SPEEXDSP:
                idx++;
                sb.append("  [").append(idx).append("] SpeexDSP AGC (Auto Gain Control)\n");
                if (speexDspRequestedButUnavailable) {
                    sb.append("      Status: requested=ON, native_supported=OFF, effective_fallback=AGC2\n");
                } else {
                    sb.append("      agc_level=").append(netConfigs.getAudioGoogSpeexDspAgcLevel())
                            .append("  agc_max_gain_db=").append(netConfigs.getAudioGoogSpeexDspAgcMaxGainDb())
                            .append("\n");
                }
                sb.append("\n");
                break;
            case NONE:
                // 跳过
                break;
        }

        // Printed after the AGC entry whenever the config switch is on, independent of agcAlg.
        if (netConfigs.isAudioGoogCaptureLevelAdjustment()) {
            idx++;
            sb.append("  [").append(idx).append("] Capture Level Adjustment\n");
            sb.append("        pre_gain_factor=").append(netConfigs.getAudioGoogCaptureLevelAdjustmentPreGainFactor())
                    .append("  post_gain_factor=").append(netConfigs.getAudioGoogCaptureLevelAdjustmentPostGainFactor())
                    .append("  amge_enabled=").append(netConfigs.isAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationEnabled() ? "ON" : "OFF")
                    .append("\n");
            sb.append("        amge_initial_level=").append(netConfigs.getAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationInitialLevel())
                    .append("\n");
            sb.append("\n");
        }

        // 9. APM 后放大（SpeexDSP + APM 通用）
        {
            // Percent scale: 150 prints actual_gain=1.5x (enabled), 100 prints 1.0x (no-op). This
            // entry is always printed.
            int fixedGain = netConfigs.getAudioFixedGain();
            idx++;
            sb.append("  [").append(idx).append("] Audio Fixed Gain (pre-encode)\n");
            sb.append("      Position: after all capture processing modules, before native VAD and Opus encoder\n");
            sb.append("      AUDIO_FIXED_GAIN=").append(fixedGain)
                    .append("  actual_gain=").append(fixedGain / 100.0f).append("x");
            if (fixedGain == 100) {
                sb.append(" (no-op)\n");
            } else {
                sb.append(" (enabled)\n");
            }
            // The ceiling is a percentage of full 16-bit scale; zero or below disables the soft
            // clip.
            int ceiling = netConfigs.getAudioFixedGainCeiling();
            sb.append("      AUDIO_FIXED_GAIN_CEILING=").append(ceiling);
            if (ceiling > 0) {
                // Truncated to int: 90 gives (int)(90 * 32768 / 100) = (int) 29491.2 = 29491.
                sb.append("  ceiling=±").append((int) (ceiling * 32768.0f / 100.0f))
                        .append(" (").append(ceiling).append("% of INT16_MAX, soft-clip via tanh)\n");
            } else {
                sb.append(" (disabled, no soft-clip)\n");
            }
            sb.append("\n");
        }

        // 9.5 PCM Dump
        if (netConfigs.isAudioPcmDumpEnable()) {
            // Printed only when the config enables PCM dumping; the dump node name is fixed text.
            idx++;
            sb.append("  [").append(idx).append("] PCM Dump / Processed Capture\n");
            sb.append("      Position: after audio fixed gain, before native VAD, BGM/ref tone and Opus encoder\n");
            sb.append("      Dump node: apm_13_send_fixed_gain.pcm\n");
            // The duration shown comes from getAudioBufferDuration.
            sb.append("      AUDIO_RECORDING_DURATION=").append(netConfigs.getAudioBufferDuration()).append(" ms\n");
            sb.append("\n");
        }

        // 10. VAD
        {
            // Both VAD entries share this mode; an out-of-range mode prints the raw number as its
            // name.
            int modeVal = netConfigs.getAudioVadMode().getValue();
            String[] names = {"Normal", "LowBitrate", "Aggressive", "VeryAggressive"};
            String name = (modeVal >= 0 && modeVal < names.length) ? names[modeVal] : String.valueOf(modeVal);
            idx++;
            sb.append("  [").append(idx).append("] VAD (Voice Activity Detection)\n");
            sb.append("      Position: native speaker detector on processed capture after audio fixed gain\n");
            sb.append("      Mode: ").append(modeVal).append(" (").append(name).append(")\n");
            sb.append("      vad_frame_ms=").append(netConfigs.getAudioVadFrameMs()).append(" (server config)\n");
            sb.append("      speech_threshold=").append(netConfigs.getAudioVadSpeechThreshold()).append(" frames")
                    .append("  silence_threshold=").append(netConfigs.getAudioVadSilenceThreshold()).append(" frames\n");
            sb.append("      callback_config_key=AUDIO_BUILTIN_VAD_PARAMS\n");
            sb.append("        mode: 0=Normal,1=LowBitrate,2=Aggressive,3=VeryAggressive (higher=stricter, miss-rate up, false-rate down)\n");
            sb.append("        threshold: state switches only after N consecutive frames (10ms/frame) meet the bar; callback path forwards raw native flips directly\n");
            sb.append("\n");
            // Second VAD entry: same mode and frame size, separate thresholds and hangover used
            // for the speaking status.
            idx++;
            sb.append("  [").append(idx).append("] VAD (Speaking Activity Detection)\n");
            sb.append("      Source: shared native VAD mode/frame, independent speaker/signaling thresholds\n");
            sb.append("      shared_mode=").append(modeVal).append(" (").append(name).append(")\n");
            sb.append("      shared_vad_frame_ms=").append(netConfigs.getAudioVadFrameMs()).append("\n");
            sb.append("      speech_threshold=").append(netConfigs.getAudioSignalingVadSpeechThreshold()).append(" frames")
                    .append("  silence_threshold=").append(netConfigs.getAudioSignalingVadSilenceThreshold()).append(" frames\n");
            sb.append("      speaker_config_key=AUDIO_SPEAKING_VAD_PARAMS\n");
            sb.append("      signaling_speaking_status_hangover_ms=")
                    .append(netConfigs.getAudioSignalingSpeakingStatusHangoverMs()).append(" ms\n");
            sb.append("        target: signalingClient.syncSpeakingStatus(...)\n");
            sb.append("\n");
        }

        if (idx == 0) {
            sb.append("  (No audio processing modules enabled)\n\n");
        }

        // render 链当前无模块
        sb.append("  Enabled modules (render path):\n\n");
        sb.append("  (No render path modules enabled)\n\n");

        // --- 解析后实际使用的算法模式 ---
        sb.append("  ---------- Resolved Modes (after mutual exclusion) ----------\n");
        // Names of the resolved modes, which can differ from the request after fallback.
        sb.append("  AEC: ").append(aecAlg.name())
                .append("  |  NS: ").append(nsAlg.name())
                .append("  |  AGC: ").append(agcAlg.name()).append("\n");
        sb.append("\n");
        // Shows the last native answers; before configureAudioDevice these are the starting true
        // values.
        sb.append("  Native capability: AECM_SUPPORTED=").append(aecmSupportedByNative)
                .append("  RNNOISE_SUPPORTED=").append(rnnoiseSupportedByNative)
                .append("  SPEEXDSP_SUPPORTED=").append(speexDspSupportedByNative).append("\n");
        // One note per fallback flag; the SpeexDSP note covers fallbacks from AEC, NS or AGC
        // alike.
        if (aecmRequestedButUnavailable) {
            sb.append("  Note: AECM was requested by config but not compiled into native lib.\n");
        }
        if (rnnoiseRequestedButUnavailable) {
            sb.append("  Note: RNNoise was requested by config but not compiled into native lib.\n");
        }
        if (speexDspRequestedButUnavailable) {
            sb.append("  Note: SpeexDSP was requested by config but not compiled into native lib.\n");
        }
        sb.append("\n");

        // --- Opus / Audio Format ---
        sb.append("  ---------- Opus / Audio Format ----------\n");
        // The codec section only echoes config values and does not depend on the resolved modes.
        sb.append("  AUDIO_OPUS_SAMPLE_RATE=").append(netConfigs.getAudioOpusSampleRate()).append(" Hz\n");
        sb.append("  AUDIO_OPUS_COMPLEXITY=").append(netConfigs.getAudioOpusComplexity()).append("\n");
        // Prints the formatted name followed by the raw value in parentheses.
        sb.append("  AUDIO_OPUS_SIGNAL_TYPE=").append(VodkaNetConfigs.formatAudioOpusSignalType(netConfigs.getAudioOpusSignalType()))
                .append("(").append(netConfigs.getAudioOpusSignalType()).append(")\n");
        sb.append("  audioBitRate=").append(netConfigs.getAudioBitRate()).append(" bps  ")
                .append("audioChannelCount=").append(netConfigs.getAudioChannelCount()).append("  ")
                .append("audioFrameSizeMs=").append(netConfigs.getAudioFrameSizeMs()).append(" ms  ")
                .append("  audioPayloadType=").append(netConfigs.getAudioPayloadType()).append("\n");
        sb.append("\n");

        // --- Opus FMTP ---
        sb.append("  ---------- Opus FMTP ----------\n");
        // Complexity and signal type appear again here as FMTP fields.
        sb.append("  ptime=").append(netConfigs.getAudioPtime())
                .append("  maxplaybackrate=").append(netConfigs.getAudioOpusMaxPlaybackRate())
                .append("  maxaveragebitrate=").append(netConfigs.getAudioOpusMaxAverageBitRate())
                .append("  complexity=").append(netConfigs.getAudioOpusComplexity())
                .append("  signaltype=").append(netConfigs.getAudioOpusSignalType()).append("\n");
        sb.append("  useinbandfec=").append(netConfigs.getAudioOpusUseInbandFec())
                .append("  usedtx=").append(netConfigs.getAudioOpusUseDtx())
                .append("  sprop-stereo=").append(netConfigs.getAudioOpusSpropStereo())
                .append("  stereo=").append(netConfigs.getAudioOpusStereo()).append("\n");
        sb.append("\n");

        // --- Audio RTP Header Extensions ---
        sb.append("  ---------- Audio RTP Header Extensions ----------\n");
        // The raw extension string is printed first, followed by each extension's on/off state
        // from its own getter.
        sb.append("  AUDIO_RTP_HEADER_EXTENSIONS=").append(netConfigs.getAudioRtpHeaderExtensions())
                .append("  (order: audioLevel#absSendTime#transportCc)\n");
        sb.append("  audioLevel(ssrc-audio-level)=").append(netConfigs.isAudioRtpExtensionAudioLevelEnabled() ? "ON" : "OFF")
                .append("  absSendTime=").append(netConfigs.isAudioRtpExtensionAbsSendTimeEnabled() ? "ON" : "OFF")
                .append("  transportCc=").append(netConfigs.isAudioRtpExtensionTransportCcEnabled() ? "ON" : "OFF")
                .append("\n");
        sb.append("\n");

        // --- NetEq Jitter Buffer ---
        sb.append("  ---------- NetEq Jitter Buffer ----------\n");
        // fastAccelerate is printed as 1/0, unlike the other booleans, which print ON/OFF or
        // true/false.
        sb.append("  postponeDecodeLevel=").append(netConfigs.getAudioJitterBufferPostponeDecodeLevel())
                .append("  fastAccelerate=").append(netConfigs.isAudioJitterBufferFastAccelerate() ? 1 : 0)
                .append("  maxPackets=").append(netConfigs.getAudioJitterBufferMaxPackets()).append("\n");
        sb.append("  minDelayMs=").append(netConfigs.getAudioJitterBufferMinDelayMs())
                .append("  maxDelayMs=").append(netConfigs.getAudioJitterBufferMaxDelayMs()).append("\n");
        sb.append("\n");

        // --- ICE Connectivity Check ---
        sb.append("  ---------- ICE Connectivity Check ----------\n");
        // null values are shown as "default".
        sb.append("  receivingTimeoutMs=").append(netConfigs.getAudioIceConnectionReceivingTimeoutMs())
                .append("  unwritableTimeoutMs=").append(formatNullableInt(netConfigs.getAudioIceUnwritableTimeoutMs()))
                .append("  unwritableMinChecks=").append(formatNullableInt(netConfigs.getAudioIceUnwritableMinChecks()))
                .append("\n");
        // Each nullable ICE value prints "default" when null.
        sb.append("  checkMinIntervalMs=").append(formatNullableInt(netConfigs.getAudioIceCheckMinIntervalMs()))
                .append("  stunKeepaliveIntervalMs=").append(formatNullableInt(netConfigs.getAudioIceStunCandidateKeepaliveIntervalMs()))
                .append("  stableWritablePingIntervalMs=").append(formatNullableInt(netConfigs.getAudioIceStableWritableConnectionPingIntervalMs()))
                .append("\n");
        // Each policy prints its name followed by its raw value.
        sb.append("  candidateNetworkPolicy=").append(netConfigs.getAudioIceCandidateNetworkPolicyName())
                .append("(").append(netConfigs.getAudioIceCandidateNetworkPolicy()).append(")")
                .append("  continualGatheringPolicy=").append(netConfigs.getAudioIceContinualGatheringPolicyName())
                .append("(").append(netConfigs.getAudioIceContinualGatheringPolicy()).append(")\n");
        sb.append("\n");

        // --- SDK ICE Recovery ---
        sb.append("  ---------- SDK ICE Recovery ----------\n");
        // Recovery timing values are printed as stored, with no unit conversion.
        sb.append("  disconnectedGraceMs=").append(netConfigs.getAudioIceDisconnectedGracePeriodMs())
                .append("  restartRecoveryTimeoutMs=").append(netConfigs.getAudioIceRestartRecoveryTimeoutMs())
                .append("  restartFailureRetryDelayMs=").append(netConfigs.getAudioIceRestartFailureRetryDelayMs())
                .append("  maxRestartAttempts=").append(netConfigs.getAudioIceMaxRestartAttempts())
                .append("\n");
        sb.append("\n");

        // --- Audio Device ---
        sb.append("  ---------- Audio Device ----------\n");
        // Mode 0..2 maps to a name; any other value prints as Unknown(n).
        int openslMode = netConfigs.getAudioOpenSLESMode();
        String[] openslModeNames = {"Java (AudioRecord+AudioTrack)", "Java Input + OpenSLES Output", "Full OpenSLES"};
        String modeName = (openslMode >= 0 && openslMode < openslModeNames.length)
                ? openslModeNames[openslMode] : "Unknown(" + openslMode + ")";
        sb.append("  AUDIO_OPENSLES_MODE=").append(openslMode).append(" (").append(modeName).append(")\n");
        sb.append("  AUDIO_DEVICE_PERIODIC_STATS_ENABLE=").append(netConfigs.isAudioDevicePeriodicStatsEnable())
                .append(" (field trial: WebRTC-AudioDevicePeriodicStats)\n");
        sb.append("  AUDIO_TRACK_ATTRIBUTE_CACHE_ENABLE=").append(netConfigs.isAudioTrackAttributeCacheEnable())
                .append(" (Java AudioTrack usage switch cache)\n");
        // Any mode above 0, including unknown ones, adds the performance mode line.
        if (openslMode > 0) {
            sb.append("  AUDIO_OPENSLES_PERFORMANCE_MODE=")
                    .append(VodkaNetConfigs.formatAudioOpenSLESPerformanceMode(netConfigs.getAudioOpenSLESPerformanceMode()))
                    .append("\n");
        }
        // Both sources use the config's formatter; the resolved value is 0 if
        // setAudioRecordSourceInfo was never called.
        sb.append("  AUDIO_RECORD_SOURCE=").append(VodkaNetConfigs.formatAudioRecordSource(configuredAudioRecordSource)).append("\n");
        sb.append("  Resolved AudioRecord source=").append(VodkaNetConfigs.formatAudioRecordSource(resolvedAudioRecordSource)).append("\n");
        sb.append("  AudioRecord source reason=").append(audioRecordSourceReason).append("\n");
        sb.append("\n");

        // --- Stats Collection ---
        sb.append("  ---------- Stats Collection ----------\n");
        // Zero gets its own wording; any other value is shown as the member count above which
        // getStats is skipped.
        int skipThreshold = netConfigs.getStatsSkipMemberThreshold();
        sb.append("  STATS_SKIP_MEMBER_THRESHOLD=").append(skipThreshold)
                .append(skipThreshold == 0 ? " (always skip getStats)" :
                        " (skip getStats when members > " + skipThreshold + ")").append("\n");
        sb.append("\n");

        // --- Thread-Stall Watchdog ---
        sb.append("  ---------- Thread-Stall Watchdog ----------\n");
        // Only the suffix text changes with the flag; the watchdog parameters are printed in both
        // cases.
        boolean watchdogEnabled = netConfigs.isThreadWatchdogEnable();
        sb.append("  THREAD_WATCHDOG_ENABLE=").append(watchdogEnabled)
                .append(watchdogEnabled ? " (monitoring signaling/worker/network threads)" : " (disabled, zero cost)").append("\n");
        sb.append("  THREAD_WATCHDOG_PARAMS: heartbeat=").append(netConfigs.getThreadWatchdogHeartbeatMs()).append("ms")
                .append("  stallThreshold=").append(netConfigs.getThreadWatchdogStallThresholdMs()).append("ms")
                .append("  reDumpInterval=").append(netConfigs.getThreadWatchdogReDumpIntervalMs()).append("ms\n");
        sb.append("      (only emits on diagnostic/logging-enabled builds)\n");
        sb.append("================================================\n");
        // A new string on every call; nothing is cached.
        return sb.toString();
    }

    // ==================== 状态查询 ====================

    public VodkaNetConfigs.AudioAecAlg getAecAlg() {
        // The resolved AEC mode, valid after configureAudioDevice; compare with
        // getConfiguredAecAlg to detect a fallback.
        return aecAlg;
    }

    /**
     * Always the constructor argument, never changed by resolution.
     */
    public VodkaNetConfigs.AudioAecAlg getConfiguredAecAlg() {
        return configuredAecAlg;
    }

    /**
     * Resolved NS mode; before configure, the starting WEBRTC value.
     */
    public VodkaNetConfigs.AudioNsAlg getNsAlg() {
        return nsAlg;
    }

    /**
     * Resolved AGC mode; before configure, the starting AGC2 value.
     */
    public VodkaNetConfigs.AudioAgcAlg getAgcAlg() {
        return agcAlg;
    }

    /**
     * True only for HARDWARE mode on a device whose platform AcousticEchoCanceler is available.
     */
    public boolean isAudioDeviceAECOpen() {
        return audioDeviceAECOpen;
    }

    /**
     * True only for HARDWARE NS on a device whose platform NoiseSuppressor is available.
     */
    public boolean isAudioDeviceNSOpen() {
        return audioDeviceNSOpen;
    }

    /**
     * 记录本次生效的 AudioRecord.audioSource，供 getAlgorithmInfo() 输出。
     */
    public void setAudioRecordSourceInfo(int configured, int resolved, String reason) {
        // The values are stored without checks; they affect the report only, never the constraints
        // or builder.
        this.configuredAudioRecordSource = configured;
        this.resolvedAudioRecordSource = resolved;
        // A null reason is stored as an empty string, so the report prints nothing after the
        // label.
        this.audioRecordSourceReason = (reason == null) ? "" : reason;
    }

    // ==================== 私有辅助方法 ====================

    public boolean isSoftwareAecEnabled() {
        // AEC3 与 AEC3_NEW 共用同一套软件 AEC3 native 实现，仅改用低端机推荐参数
        return aecAlg == VodkaNetConfigs.AudioAecAlg.AEC3
                || aecAlg == VodkaNetConfigs.AudioAecAlg.AEC3_NEW;
    }

    /**
     * AECM counts only when resolved, so a failed AECM request that fell back to AEC3 reports
     * false here.
     */
    private boolean isAecmEnabled() {
        return aecAlg == VodkaNetConfigs.AudioAecAlg.AECM;
    }

    /**
     * Only the resolved mode counts; the config's separate SpeexDSP AEC flag is merged in
     * buildEffectiveSpeexDspParams.
     */
    private boolean isSpeexDspAecEnabled() {
        return aecAlg == VodkaNetConfigs.AudioAecAlg.SPEEXDSP;
    }

    /**
     * Order is echo mode then delay blocks.
     */
    private String aecmParams() {
        return joinParams(netConfigs.getAudioAecmEchoMode(), netConfigs.getAudioAecmDelayBlocks());
    }

    /**
     * Field order must match the native parser and the report's printing order.
     */
    private String howlingSuppressionParams() {
        return joinParams(
                netConfigs.getAudioGoogHowlingShiftHz(),
                netConfigs.getAudioGoogHowlingThreshold(),
                netConfigs.getAudioGoogHowlingDampingGain(),
                netConfigs.getAudioGoogHowlingFramesTrigger(),
                netConfigs.getAudioGoogHowlingDampingFrames(),
                netConfigs.getAudioGoogHowlingMakeupGain(),
                netConfigs.getAudioGoogHowlingCutoffHz()
        );
    }

    /**
     * The gate boolean is sent as 1/0 through boolInt.
     */
    private String rnnNoiseSuppressionParams() {
        return joinParams(
                boolInt(netConfigs.isAudioGoogRnnNoiseSuppressionVadGateEnabled()),
                netConfigs.getAudioGoogRnnNoiseSuppressionVadThreshold(),
                netConfigs.getAudioGoogRnnNoiseSuppressionAttenuationGain(),
                netConfigs.getAudioGoogRnnNoiseSuppressionGraceMs()
        );
    }

    /**
     * Same three values the report prints under Transient Suppression.
     */
    private String transientSuppressionParams() {
        return joinParams(
                netConfigs.getAudioGoogTransientSuppressionAttenuationGain(),
                netConfigs.getAudioGoogTransientSuppressionSpikeRatio(),
                netConfigs.getAudioGoogTransientSuppressionHoldFrames()
        );
    }

    /**
     * Nine fields in the order the report prints them: duck gain, hold, release, RMS, ZCR, HF
     * ratio, duck cutoff, sustain, periodicity.
     */
    private String micTouchDetectorParams() {
        return joinParams(
                netConfigs.getAudioGoogMicTouchDetectorDuckGain(),
                netConfigs.getAudioGoogMicTouchDetectorHoldMs(),
                netConfigs.getAudioGoogMicTouchDetectorReleaseMs(),
                netConfigs.getAudioGoogMicTouchDetectorRmsThreshold(),
                netConfigs.getAudioGoogMicTouchDetectorZcrThreshold(),
                netConfigs.getAudioGoogMicTouchDetectorHfRatioThreshold(),
                netConfigs.getAudioGoogMicTouchDetectorDuckCutoffHz(),
                netConfigs.getAudioGoogMicTouchDetectorSustainMs(),
                netConfigs.getAudioGoogMicTouchDetectorPeriodicityThreshold()
        );
    }

    /**
     * The two booleans come first as 1/0, then five numeric fields.
     */
    private String autoGainControl2Params() {
        return joinParams(
                boolInt(netConfigs.isAudioGoogAutoGainControl2AdaptiveDigitalEnabled()),
                boolInt(netConfigs.isAudioGoogAutoGainControl2InputVolumeControllerEnabled()),
                netConfigs.getAudioGoogAutoGainControl2HeadroomDb(),
                netConfigs.getAudioGoogAutoGainControl2MaxGainDb(),
                netConfigs.getAudioGoogAutoGainControl2InitialGainDb(),
                netConfigs.getAudioGoogAutoGainControl2MaxGainChangeDbPerSec(),
                netConfigs.getAudioGoogAutoGainControl2MaxOutputNoiseLevelDbfs()
        );
    }

    /**
     * The boolean sits third among the four fields, between the gain factors and the initial
     * level.
     */
    private String captureLevelAdjustmentParams() {
        return joinParams(
                netConfigs.getAudioGoogCaptureLevelAdjustmentPreGainFactor(),
                netConfigs.getAudioGoogCaptureLevelAdjustmentPostGainFactor(),
                boolInt(netConfigs.isAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationEnabled()),
                netConfigs.getAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationInitialLevel()
        );
    }

    /**
     * Prints the four RNNoise values in the order rnnNoiseSuppressionParams sends them, with the
     * gate shown as ON/OFF.
     */
    private void appendRnnNoiseParams(StringBuilder sb) {
        sb.append("        vad_gate=").append(netConfigs.isAudioGoogRnnNoiseSuppressionVadGateEnabled() ? "ON" : "OFF")
                .append("  vad_threshold=").append(netConfigs.getAudioGoogRnnNoiseSuppressionVadThreshold())
                .append("  attenuation_gain=").append(netConfigs.getAudioGoogRnnNoiseSuppressionAttenuationGain())
                .append("  grace_ms=").append(netConfigs.getAudioGoogRnnNoiseSuppressionGraceMs())
                .append("\n");
    }

    /**
     * Native parameter strings carry booleans as "1"/"0", not "true"/"false".
     */
    private static String boolInt(boolean enabled) {
        return enabled ? "1" : "0";
    }

    /**
     * Null means the value is not set in config and prints as "default".
     */
    private static String formatNullableInt(Integer value) {
        return value == null ? "default" : String.valueOf(value);
    }

    /**
     * Puts '#' only between values, using each value's string form; no arguments give "", a null
     * value appends "null", and a '#' inside a value is not escaped, so it would split that field
     * on the receiving side.
     */
    private static String joinParams(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (sb.length() > 0) {
                sb.append('#');
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * The output follows the map's iteration order, so the field order depends on the map
     * implementation; an empty map gives "", which configureAudioDevice then replaces with the
     * defaults.
     */
    private static String formatKeyValueParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('#');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    private static MediaConstraints.KeyValuePair kv(String key, boolean value) {
        // The boolean and int overloads convert with String.valueOf; the String overload passes
        // the value through unchanged.
        return new MediaConstraints.KeyValuePair(key, String.valueOf(value));
    }

    private static MediaConstraints.KeyValuePair kv(String key, int value) {
        return new MediaConstraints.KeyValuePair(key, String.valueOf(value));
    }

    private static MediaConstraints.KeyValuePair kv(String key, String value) {
        return new MediaConstraints.KeyValuePair(key, value);
    }

    /** 把 "key1=val1#key2=val2" 解析成 Map，保留插入顺序便于稳定输出。 */
    private static Map<String, String> parseAec3Params(String param) {
        // LinkedHashMap keeps the input order, so diff output follows the param string's order.
        Map<String, String> map = new LinkedHashMap<>();
        // Null or empty input gives an empty map, not null.
        if (param == null || param.isEmpty()) {
            return map;
        }
        // Pieces without '=' or with '=' first are dropped, only the first '=' splits, and a
        // repeated key keeps the last value; for example "a=1#=x#b#c = 2=3" gives {a=1, c=2=3}.
        for (String pair : param.split("#")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return map;
    }

    /**
     * 仅输出 effectiveAEC3Param 中与默认值不同的字段，日志输出时使用
     */
    private void appendAec3ParamDiff(StringBuilder sb) {
        // Empty on every non-AEC3 path; this method is only called from the AEC3/AEC3_NEW case.
        if (effectiveEchoCancellationParam == null || effectiveEchoCancellationParam.isEmpty()) {
            return;
        }
        // The default string is parsed on every call, so changes to it need no cache reset.
        Map<String, String> defaults = parseAec3Params(VodkaAEC3Config.WEBRTC_DEFAULT_AUDIO_AEC3_PARAM);
        Map<String, String> current = parseAec3Params(effectiveEchoCancellationParam);
        boolean diffHeaderPrinted = false;
        for (Map.Entry<String, String> entry : current.entrySet()) {
            String key = entry.getKey();
            String currentVal = entry.getValue();
            // 先取 WEBRTC_DEFAULT_AUDIO_AEC3_PARAM 中写出的默认值，未命中再回落到 getNativeDefault()。
            String defaultVal = defaults.containsKey(key) ? defaults.get(key) : getNativeDefault(key);
            // Plain string comparison, so "1" and "1.0" count as different.
            if (!currentVal.equals(defaultVal)) {
                // The header is printed once, and only if at least one field differs.
                if (!diffHeaderPrinted) {
                    sb.append("      aec3_param overrides vs default:\n");
                    diffHeaderPrinted = true;
                }
                String fieldDesc = getFieldDescription(key);
                sb.append("        ").append(key)
                        .append(" = ").append(currentVal)
                        .append("  (default=").append(defaultVal != null ? defaultVal : "?");
                if (fieldDesc != null) {
                    sb.append(", ").append(fieldDesc);
                }
                sb.append(")\n");
            }
        }
    }

    /**
     * WEBRTC_DEFAULT_AUDIO_AEC3_PARAM 中未写出的字段的原生默认值，仅用于 diff 日志；未知 key 返回 null。
     */
    private static String getNativeDefault(String key) {
        // Covers only the six keys listed; any other key returns null, which the diff prints as
        // "?".
        switch (key) {
            case "ep_strength.default_gain":  return "1.0";
            case "ep_strength.default_len":   return "0.83";
            case "suppressor.normal_tuning.mask_hf.enr_suppress":      return "0.1";
            case "suppressor.normal_tuning.mask_lf.enr_suppress":      return "0.4";
            case "suppressor.normal_tuning.mask_hf.enr_transparent":   return "0.07";
            case "suppressor.normal_tuning.mask_lf.enr_transparent":   return "0.1";
            default: return null;
        }
    }

    /** AEC3 参数字段的说明，未知 key 返回 null。*/
    private static String getFieldDescription(String key) {
        // Descriptions are appended after the default in the diff line; a null result adds
        // nothing.
        switch (key) {
            case "delay.use_external_delay_estimator":              return "external delay estimator, skips MatchedFilter to save ~18% CPU";
            case "delay.default_delay":                             return "initial delay guess (block)";
            case "delay.down_sampling_factor":                      return "delay estimation down-sampling factor";
            case "delay.num_filters":                               return "number of delay candidate filters, larger = wider search but higher CPU";
            case "delay.fixed_capture_delay_samples":               return "fixed capture-side delay (sample), >0 artificially delays capture";
            case "delay.delay_estimate_smoothing":                  return "delay estimate smoothing coefficient";
            case "delay.delay_candidate_detection_threshold":       return "delay detection threshold, lower = more sensitive";
            case "delay.delay_headroom_samples":                    return "delay headroom (sample)";
            case "delay.detect_pre_echo":                           return "detect pre-echo (echo path early leakage)";
            case "filter.refined.length_blocks":                    return "refined filter length (block), each block = 4ms";
            case "filter.coarse.length_blocks":                     return "coarse filter length (block)";
            case "filter.coarse.rate":                              return "coarse filter update rate";
            case "ep_strength.default_len":                         return "echo path length estimate";
            case "ep_strength.default_gain":                        return "echo path gain, smaller = assumes stronger echo, more aggressive suppression";
            case "suppressor.normal_tuning.mask_hf.enr_suppress":   return "high-freq ENR suppression threshold, suppress when exceeded";
            case "suppressor.normal_tuning.mask_lf.enr_suppress":   return "low-freq ENR suppression threshold, suppress when exceeded";
            case "suppressor.normal_tuning.mask_hf.enr_transparent": return "high-freq ENR transparent threshold, no suppression below this";
            case "suppressor.normal_tuning.mask_lf.enr_transparent": return "low-freq ENR transparent threshold, no suppression below this";
            default: return null; // 未知 key 不追加描述，仅原样输出
        }
    }
}
