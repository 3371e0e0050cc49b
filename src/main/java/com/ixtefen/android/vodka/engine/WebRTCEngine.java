package com.ixtefen.android.vodka.engine;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixtefen.android.vodka.PcmDumpUploadCallback;
import com.ixtefen.android.vodka.audio.AudioManager;
import com.ixtefen.android.vodka.diagnostics.VodkaNativeDiagnostics;
import com.ixtefen.android.vodka.model.VodkaConnectState;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.network.EventReporter;
import com.ixtefen.android.vodka.opus.ExportCallback;
import com.ixtefen.android.vodka.utils.LogSanitizer;
import com.ixtefen.android.vodka.utils.SDPModifyUtil;
import com.ixtefen.android.vodka.utils.ThreadUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.Loggable;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.NetEqConfig;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

import timber.log.Timber;

/**
 * WebRTC 引擎
 * <p>
 * 负责管理 WebRTC 引擎的生命周期，包括创建 PeerConnection、处理 SDP 和 ICE 候选等。
 */
public class WebRTCEngine {
    // region 常量定义
    private static final String TAG = "WebRTCEngine";

    /**
     * 远端媒体 stream_id 前缀，分别对应 SFU 与 MCU 模式。
     */
    private static final String SFU_STREAM_ID_PREFIX = "server-sfu-sid-";
    /**
     * resolveRemoteUserId strips whichever prefix matches, checking the SFU prefix before this
     * one, so "server-sfu-sid-42" becomes "42" and "mcu-sid-7" becomes "7". Any other stream id is
     * used unchanged as the key in remoteAudioTracksByUserId.
     */
    private static final String MCU_STREAM_ID_PREFIX = "mcu-sid-";

    /** 远端音量支持主音量基准值为 1，且允许用户将有效音量设置为 0 到 10 之间。 */
    private static final float MAX_VOLUME_GAIN = 10.0F;
    /**
     * Used to build a key when a remote stream has no id: the key becomes this prefix plus
     * System.identityHashCode of the track. Because such a key is tied to one track object,
     * shouldRemoveRemoteAudioTrackState removes those entries as soon as their track list is
     * empty, even if a user volume was set.
     */
    private static final String UNMAPPED_REMOTE_TRACK_KEY_PREFIX = "track:";

    /** 远端 AudioTrack 音量状态。 */
    private static class RemoteAudioTrackState {
        /**
         * A copy-on-write list, so setVolume and setUserVolume can iterate it while observer
         * callbacks add or remove tracks on other threads. addRemoteAudioTrack uses addIfAbsent,
         * so a repeated add of the same track is not stored twice.
         */
        final CopyOnWriteArrayList<AudioTrack> tracks = new CopyOnWriteArrayList<>();
        /**
         * Starts at 1 so the effective volume of a member without a user setting equals
         * globalVolumeGain; setUserVolume accepts 0 to 10.
         */
        volatile float userVolumeGain = 1f;
        /**
         * Decides whether the entry outlives its tracks: once true, the entry is kept when the
         * last track leaves (unless the key is track-based), so the user volume is reapplied when
         * that user's track returns.
         */
        volatile boolean userVolumeSet = false;
    }
    // endregion

    // region 成员变量
    private static boolean peerConnectionFactoryInitialized = false;
    /**
     * Shared by all engine instances and read and written only under the WebRTCEngine.class lock.
     * The field trials are handed to PeerConnectionFactory.initialize the first time only; later
     * requests with a different string are logged and ignored, so changing trials needs a new
     * process.
     */
    private static String initializedFieldTrials = "";
    /**
     * Bumped by createPeerConnection before each new connection and by cleanupEngineResources. SDP
     * observers and PeerConnectionObserver capture the value at creation and ignore their
     * callbacks once it has moved on.
     */
    private final AtomicInteger peerConnectionVersion = new AtomicInteger(0);

    /**
     * Holds the configs from the last initializePeerConnectionFactory, or the last non-null value
     * passed to onChannelJoined or onChannelReconnected. createPeerConnection, the SDP rewrite and
     * microphone start read it directly.
     */
    private VodkaNetConfigs netConfigs;
    /**
     * May be null when its constructor throws in initializeAudioManager. Every use checks for
     * null, and in that case the microphone state reads as false, no headset route is detected,
     * and playout switches are posted straight to the network thread.
     */
    private AudioManager audioManager;
    /**
     * Needed for the audio device module builder, the one-time factory initialization and the PCM
     * dump directory.
     */
    private final Context appContext;
    private WebRTCListener mListener;
    private ChannelIdSupplier channelIdSupplier;
    private AccountIdSupplier accountIdSupplier;
    /** 全局远端音量，影响所有远端用户，默认 1。 */
    private volatile float globalVolumeGain = 1f;
    /** 是否开启扬声器静音，影响播放。 */
    private volatile boolean speakerMuteOn = false;

    // WebRTC 核心组件
    private PeerConnectionFactory peerConnectionFactory;
    /**
     * Volatile because SDP and ICE entry points run on callers' threads; they copy it into a local
     * before use so a concurrent cleanup that nulls the field cannot change the target mid-call.
     */
    private volatile PeerConnection peerConnection;

    /**
     * Created in initializePeerConnectionFactory and released only when the factory is released;
     * closePeerConnectionOnly keeps it, so speaker mute, playout switching and recording keep
     * using the same module across reconnections.
     */
    private JavaAudioDeviceModule audioDeviceModule;
    private AudioSource audioSource;
    /**
     * Created after the factory succeeds and initialized in createPeerConnection only when metrics
     * reporting is enabled; a connection-only cleanup calls release and keeps the instance, while
     * a full cleanup calls shutdown and drops it.
     */
    private AudioStreamProcessor audioStreamProcessor;
    private PeerConnectionStats peerConnectionStats;
    private MetricsReporter metricsReporter;
    /**
     * Set by onLogin and read from observer threads when ICE connects or fails, hence volatile.
     */
    private volatile EventReporter eventReporter;

    // Audio Algorithms
    private WebRTCAlgs algs;

    // Audio Related
    private AudioTrack localAudioTrack;
    /**
     * Keyed by the remote user id resolved from the stream id, or by a track-based key when the
     * stream has no id. Entries can exist with no tracks so a user volume set before the track
     * arrives is applied on add.
     */
    private final ConcurrentMap<String, RemoteAudioTrackState> remoteAudioTracksByUserId =
        new ConcurrentHashMap<>(4);
    /**
     * Pre-created as SEND_ONLY in createPeerConnection so starting the microphone only needs to
     * attach a track; addLocalAudioTrack creates one if this is null, and cleanup sets it back to
     * null.
     */
    @Nullable
    private RtpTransceiver rtpTransceiver;

    // State Management
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Set by closeConnection before any teardown and cleared only when createPeerConnection starts
     * a new connection. While set, remote offers, answers and ICE candidates are dropped and
     * addLocalAudioTrack refuses to create capture.
     */
    private volatile boolean closing = false;
    /**
     * Keyed by channel label; createDataChannel only ever stores the "dataChannel" entry, so a
     * second call replaces it in the map without stopping the earlier wrapper.
     */
    private final ConcurrentMap<String, DataChannelWrapper> dataChannels = new ConcurrentHashMap<>();
    /**
     * Guards desiredMicrophoneEnabled and micControlTaskRunning together so checking for a running
     * drain and recording a new target happen as one step.
     */
    private final Object micControlLock = new Object();
    /**
     * The latest microphone state the caller asked for. The drain loop and micControlSetEnabled
     * re-read it so a request that was overtaken while capture was starting is undone or skipped.
     */
    private volatile boolean desiredMicrophoneEnabled = false;
    /**
     * True while a drain task is queued or running; only the caller that flips it from false to
     * true posts a task, so at most one drain loop runs at a time.
     */
    private boolean micControlTaskRunning = false;

    // Quality Monitor
    private WebRTCQualityMonitor webRTCQualityMonitor;
    // Speaker Detection
    private SpeakerDetectorBuiltin speakerDetectorBuiltin;
    // PCM Dump Manager
    private final PcmDumpWrapper pcmDumpWrapper;
    // endregion

    @FunctionalInterface
    public interface ChannelIdSupplier {
        /**
         * May return null; getLogChannelId turns both a missing supplier and a null result into an
         * empty string.
         */
        @Nullable
        String get();
    }

    @FunctionalInterface
    public interface AccountIdSupplier {
        /**
         * May return null; getLocalAccountId turns that into an empty string, and an empty id
         * never matches a remote user, so self-stream filtering is then off.
         */
        @Nullable
        String get();
    }

    /**
     * For a remote answer, onSuccess receives an empty string; for a server offer it receives the
     * rewritten local answer SDP that was set on the connection.
     */
    public interface RemoteSdpCallback {
        void onSuccess(String sdp);
        void onFailure(String message);
    }

    // region 构造函数和初始化
    /**
     * 创建 WebRTC 引擎实例
     * @param context 应用上下文
     */
    public WebRTCEngine(Context context) {
        // Kept as given and used for the module builder, factory initialization and cache
        // directory lookups.
        this.appContext = context;
        this.pcmDumpWrapper = new PcmDumpWrapper();
        // Runs during construction; if AudioManager creation throws, the engine continues with a
        // null manager and no headset listener.
        initializeAudioManager();
    }

    /**
     * 设置回调监听器
     */
    public void setRtcListener(WebRTCListener listener) {
        this.mListener = listener;
    }

    /**
     * 设置 AudioManager，用于依赖注入和测试。
     *
     * @param audioManager AudioManager 实例
     */
    void setAudioManager(AudioManager audioManager) {
        // Also installs the headset route listener on the new manager; null is accepted and simply
        // leaves the engine without route handling. The previous manager's listener is not removed
        // here.
        this.audioManager = audioManager;
        setupAudioManagerListener(audioManager);
    }

    /**
     * 初始化音频管理器。
     */
    private void initializeAudioManager() {
        try {
            // Only RuntimeException is caught; the fallback call with null keeps audioManager
            // null.
            setAudioManager(new AudioManager(appContext));
        } catch (RuntimeException e) {
            Timber.tag(TAG).e(e, "Failed to initialize AudioManager");
            setAudioManager(null);
        }
    }

    /**
     * 配置 AudioManager 的监听器。
     *
     * @param manager AudioManager 实例
     */
    private void setupAudioManagerListener(AudioManager manager) {
        if (manager == null) {
            return;
        }
        // 监听耳机拔插事件，动态同步音频模式和 PlayOut 流类型。
        manager.setHeadsetRouteChangedListener(() -> {
            // Runs on whatever thread the manager reports route changes from. AEC is re-evaluated
            // first, since a headset resolves to AEC NONE, and then the playout stream type is
            // matched to the current microphone state.
            boolean microphoneEnabled = isMicrophoneStateEnabled();
            Timber.tag(TAG).i("[Route] headset route callback: mic=%s", microphoneEnabled);
            refreshAudioProcessingForCurrentRoute();
            switchPlayoutForMicrophoneState(microphoneEnabled);
        });
    }

    /**
     * 音频路由就绪检查。
     *
     * @return 是否可用的音频路由资源
     */
    public boolean isAudioRouteReady() {
        return audioManager != null;
    }

    /**
     * 设置获取频道 ID 的函数式接口
     */
    public void setChannelIdSupplier(@Nullable ChannelIdSupplier channelIdSupplier) {
        this.channelIdSupplier = channelIdSupplier;
    }

    public void setAccountIdSupplier(@Nullable AccountIdSupplier accountIdSupplier) {
        this.accountIdSupplier = accountIdSupplier;
    }

    public void setMetricsReporter(MetricsReporter metricsReporter) {
        this.metricsReporter = metricsReporter;
    }

    /**
     * 登录成功后初始化上报中心。
     */
    public void onLogin(VodkaNetConfigs netConfigs, String token, String accountId, String region, String appKey, String sdkVersion, String authUrl) {
        initEventReporter(netConfigs, token, accountId, region, appKey, sdkVersion, authUrl);
    }

    /**
     * 创建事件上报器。
     */
    private void initEventReporter(VodkaNetConfigs netConfigs, String token, String accountId, String region, String appKey, String sdkVersion, String authUrl) {
        this.eventReporter = new EventReporter(netConfigs, token, accountId, region, appKey, sdkVersion, authUrl);
    }

    /**
     * 加入语音频道时初始化音频能力、麦克风初始禁用状态与扬声器状态。
     */
    public void onChannelJoined(VodkaNetConfigs configs) {
        // Resets only the global gain to 1; per-user gains kept in remoteAudioTracksByUserId are
        // left as they were.
        globalVolumeGain = 1f;
        onChannelAudioReady(configs);
    }

    /**
     * WebRTC 恢复时重新初始化音频能力并恢复麦克风状态。
     */
    public boolean onChannelReconnected(VodkaNetConfigs configs) {
        // The microphone state is read before onChannelAudioReady runs, so a microphone that was
        // on before the reconnect is requested again.
        return onChannelReconnected(configs, isMicrophoneStateEnabled());
    }

    /**
     * The result is computed right after micControl returns, while the capture change itself is
     * applied later on the network thread, so it reflects ICE connectivity and the audio manager's
     * microphone state, not whether recording has started.
     */
    public boolean onChannelReconnected(VodkaNetConfigs configs, boolean restoreMic) {
        onChannelAudioReady(configs);
        if (restoreMic) {
            micControl(true);
        }
        return restoreMic && isMicrophoneEnabled();
    }

    /**
     * 频道变更（onChannelJoined/onChannelReconnected）统一处理逻辑。
     */
    private void onChannelAudioReady(VodkaNetConfigs configs) {
        // A null argument keeps the previously stored configs instead of clearing them.
        if (configs != null) {
            this.netConfigs = configs;
        }
        // Clears the desired microphone state so a drain loop still running from the old
        // connection re-applies "off" instead of restarting capture.
        setDesiredMicrophoneState(false);
        if (audioManager != null) {
            try {
                audioManager.onChannelJoined(configs);
            } catch (RuntimeException e) {
                Timber.tag(TAG).w(e, "Failed to update channel audio mode state");
            }
        }
        // Re-applies the remembered speaker mute to the current audio device module, which may
        // have been recreated since the flag was set.
        applyAudioDeviceSpeakerMute(speakerMuteOn);
    }

    /**
     * 频道断开时清理音频路由并关闭 PeerConnection。
     */
    public void onChannelLeft() {
        // The timestamps only feed the cleanup timing logs; t1 splits the time spent in the audio
        // manager from the time spent waiting for and running the synchronized close.
        long t0 = SystemClock.elapsedRealtime();
        if (audioManager != null) {
            try {
                audioManager.onChannelLeft();
            } catch (RuntimeException e) {
                Timber.tag(TAG).w(e, "Failed to cleanup channel audio route");
            }
        }
        long t1 = SystemClock.elapsedRealtime();
        Timber.tag(TAG).i("[CleanupTiming] audioManager.onChannelLeft took %d ms", t1 - t0);
        // Keeps the PeerConnectionFactory and audio device module for the next connection; because
        // the method is synchronized, the time logged next includes waiting for any other
        // synchronized engine call.
        closePeerConnectionOnly();
        Timber.tag(TAG).i("[CleanupTiming] closePeerConnectionOnly(incl lock wait) took %d ms", SystemClock.elapsedRealtime() - t1);
        // Unlike cleanupEngineResources, which keeps entries that carry a user-set volume, this
        // drops every remote entry, so per-user volumes do not survive leaving the channel.
        remoteAudioTracksByUserId.clear();
        Timber.tag(TAG).i("[CleanupTiming] onChannelLeft total took %d ms", SystemClock.elapsedRealtime() - t0);
    }

    /**
     * 初始化PeerConnectionFactory和音频设置
     *
     * @param configs Vodka频道网络配置
     */
    public synchronized void initializePeerConnectionFactory(VodkaNetConfigs configs) {
        // Synchronized on the engine, the same lock used by closeConnection,
        // refreshAudioProcessingForCurrentRoute and the local track helpers. configs is
        // dereferenced right away, so it must not be null.
        Timber.d("initializePeerConnectionFactory %s", LogSanitizer.redactSensitiveLog(configs.toString()));
        // Tears down any existing connection, module and factory first, so calling this again
        // fully rebuilds audio processing with the new configs.
        cleanupBeforeReinitialize();
        this.netConfigs = configs;

        try {
            // On failure the method returns with peerConnectionFactory null, which makes
            // createPeerConnection log and return without creating a connection.
            ensurePeerConnectionFactoryInitialized(this.netConfigs);
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Timber.tag(TAG).e(e, "Failed to initialize PeerConnectionFactory globals");
            return;
        }

        // 线程阻塞看门狗：从 net config 读取参数下发到 native，再开启采样
        boolean threadWatchdogEnabled = netConfigs.isThreadWatchdogEnable();
        // The watchdog parameters are pushed to native before the enable flag, so sampling starts
        // with the configured heartbeat, stall threshold and re-dump interval.
        int threadWatchdogHeartbeatMs = netConfigs.getThreadWatchdogHeartbeatMs();
        int threadWatchdogStallThresholdMs = netConfigs.getThreadWatchdogStallThresholdMs();
        int threadWatchdogReDumpIntervalMs = netConfigs.getThreadWatchdogReDumpIntervalMs();
        VodkaNativeDiagnostics.setThreadWatchdogParams(
                threadWatchdogHeartbeatMs,
                threadWatchdogStallThresholdMs,
                threadWatchdogReDumpIntervalMs);
        VodkaNativeDiagnostics.setThreadWatchdogEnabled(threadWatchdogEnabled);
        Timber.tag(TAG).i("Thread-stall watchdog enabled=%s, heartbeat=%dms, stall=%dms, reDump=%dms",
            threadWatchdogEnabled, threadWatchdogHeartbeatMs,
            threadWatchdogStallThresholdMs, threadWatchdogReDumpIntervalMs);

        // The root is under the cache dir, else the files dir; getPcmDumpRootDir returns an empty
        // string when neither exists.
        pcmDumpWrapper.enable(netConfigs, getPcmDumpRootDir());

        // 初始化音频设备模块
        JavaAudioDeviceModule.Builder audioBuilder = JavaAudioDeviceModule.builder(appContext);
        // Chosen from the current microphone flag: microphone off gives USAGE_MEDIA with
        // CONTENT_TYPE_MUSIC, on gives USAGE_VOICE_COMMUNICATION with CONTENT_TYPE_SPEECH; later
        // changes go through switchPlayout on the module instead of a rebuild.
        AudioAttributes audioAttributes = createPlayoutAudioAttributes(); // 根据当前麦克风状态使用对应的 stream
        audioBuilder.setAudioAttributes(audioAttributes);
        boolean enableAudioTrackAttributeCache = netConfigs.isAudioTrackAttributeCacheEnable();
        audioBuilder.setAudioTrackAttributeCacheEnabled(enableAudioTrackAttributeCache);
        Timber.tag(TAG).d("Dual WebRtcAudioTrack output enable=%s", enableAudioTrackAttributeCache);
        Timber.tag(TAG).w("AudioTrack usage=%s(%d)",
            audioUsageName(audioAttributes.getUsage()),
            audioAttributes.getUsage());
        // The record state and error callbacks only log; they do not change engine state or notify
        // the listener.
        audioBuilder.setAudioRecordStateCallback(new  JavaAudioDeviceModule.AudioRecordStateCallback(){
            @Override
            public void onWebRtcAudioRecordStart() {
                Timber.tag(TAG).d("Audio record started");
            }

            @Override
            public void onWebRtcAudioRecordStop() {
                Timber.tag(TAG).d("Audio record stopped");
            }
        });
        audioBuilder.setAudioRecordErrorCallback(new JavaAudioDeviceModule.AudioRecordErrorCallback() {
            @Override
            public void onWebRtcAudioRecordInitError(String errorMessage) {
                Timber.tag(TAG).e("Audio record initialization error: %s", errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode audioRecordStartErrorCode, String errorMessage) {
                Timber.tag(TAG).e("Audio record start error: %s, code: %s", errorMessage, audioRecordStartErrorCode);
            }

            @Override
            public void onWebRtcAudioRecordError(String errorMessage) {
                Timber.tag(TAG).e("Audio record error: %s", errorMessage);
            }
        });
        // Capture and playout are both mono at the configured Opus sample rate; microphone start
        // passes the configured channel count to selfStartRecording separately.
        audioBuilder.setSampleRate(netConfigs.getAudioOpusSampleRate()) // 音频采样率
            .setUseStereoOutput(false) // 立体声输出：禁用
            .setUseStereoInput(false); // 立体声输入：禁用
        int openSLESMode = netConfigs.getAudioOpenSLESMode();
        // OpenSL ES settings are applied only for a positive mode; 0 or less keeps the builder's
        // default.
        if (openSLESMode > 0) {
            int openSLESPerformanceMode = netConfigs.getAudioOpenSLESPerformanceMode();
            audioBuilder.setOpenSLESMode(openSLESMode)
                .setOpenSLESPerformanceMode(openSLESPerformanceMode);
            Timber.tag(TAG).d("OpenSL ES mode=%d, performanceMode=%s",
                openSLESMode, VodkaNetConfigs.formatAudioOpenSLESPerformanceMode(openSLESPerformanceMode));
        }

        // 根据当前音频路由解析 AEC 算法
        VodkaNetConfigs.AudioAecAlg resolvedAecAlg = resolveAecAlgForCurrentRoute();
        // With a headset route active or expected, AEC resolves to NONE, otherwise to the
        // configured algorithm. The result is stored in algs so later route checks can compare
        // against it.
        Timber.tag(TAG).w("Initialize audio processing, configuredAecAlg=%s, resolvedAecAlg=%s", netConfigs.getAudioAecAlg(), resolvedAecAlg);
        algs = new WebRTCAlgs(netConfigs, resolvedAecAlg);
        // If configuring processing or the audio source throws, algs is cleared and the factory is
        // never built, leaving the engine uninitialized.
        try {
            algs.configureAudioDevice(audioBuilder);
            configureAudioSource(audioBuilder, algs);
            // 初段静音采集：启用后前 N ms 本地采集写入静音，用于掩盖 mic-on pop
            int initialCaptureMuteMs = netConfigs.getAudioInitialCaptureMuteMs();
            // Passed to the builder even when 0 or less; only positive values are logged as
            // enabled.
            audioBuilder.setInitialCaptureMuteMs(initialCaptureMuteMs);
            if (initialCaptureMuteMs > 0) {
                Timber.tag(TAG).w("Initial capture mute enabled: silence first %d ms to mask mic-on pop", initialCaptureMuteMs);
            }
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Timber.tag(TAG).e(e, "Failed to configure audio processing");
            algs = null;
            return;
        }

        // 创建PeerConnectionFactory
        try {
            // The module must exist before the factory that uses it. If factory creation throws
            // after the module was built, the module is released so it does not stay open.
            audioDeviceModule = audioBuilder.createAudioDeviceModule();
            peerConnectionFactory = PeerConnectionFactory.builder().setAudioDeviceModule(audioDeviceModule).createPeerConnectionFactory();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Timber.tag(TAG).e(e, "Failed to create PeerConnectionFactory");
            // A module built before the factory failed is released, not dropped.
            if (audioDeviceModule != null) audioDeviceModule.release();
            audioDeviceModule = null;
            peerConnectionFactory = null;
            return;
        }

        // Created only after the factory succeeds; its init is deferred to createPeerConnection
        // and depends on metrics reporting being enabled.
        audioStreamProcessor = new AudioStreamProcessor(appContext, audioDeviceModule, netConfigs);
        logAlgorithmInfo("initializePeerConnectionFactory");
    }
    // endregion

    // region PeerConnection 管理
    /**
     * 创建PeerConnection
     */
    public void createPeerConnection() {
        // Rebuilds the whole factory when the headset route now calls for a different AEC, then
        // recreates it if a full cleanup had released it. Both paths go through
        // initializePeerConnectionFactory, which first closes any existing connection.
        refreshPeerConnectionFactoryForCurrentAudioRoute();
        ensurePeerConnectionFactory();
        if (peerConnectionFactory == null) {
            Timber.tag(TAG).e("PeerConnectionFactory is null, cannot create PeerConnection");
            return;
        }

        // The processor is only initialized when a MetricsReporter is set and reports are enabled;
        // otherwise it stays created but idle for this connection.
        if (audioStreamProcessor != null) {
            if (metricsReporter != null && metricsReporter.isReportEnabled()) {
                Timber.tag(TAG).d("Audio reporting is enabled. Initializing AudioStreamProcessor.");
                audioStreamProcessor.init();
            } else {
                Timber.tag(TAG).d("Audio reporting is disabled.");
            }
        } else {
            Timber.tag(TAG).w("AudioStreamProcessor is null, cannot initialize.");
        }

        // The ICE server list is empty, so candidates come from local interfaces and the server's
        // own candidates delivered through addIceCandidate.
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(new ArrayList<>());
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        // 设置ICE连接持续性收集策略（0=一次性收集，其他=持续收集）
        int iceGatherMode = netConfigs.getAudioIceContinualGatheringPolicy();
        // 0 selects GATHER_ONCE; any other value, including negatives, selects GATHER_CONTINUALLY.
        rtcConfig.continualGatheringPolicy = iceGatherMode == 0
            ? PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
            : PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;

        // 音频抖动缓冲区快速加速
        rtcConfig.audioJitterBufferFastAccelerate = netConfigs.isAudioJitterBufferFastAccelerate();
        // 启用 DSCP 标记
        rtcConfig.enableDscp = true;
        // ICE传输类型：使用所有候选
        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        // 音频抗抖动缓冲池的最大包数
        rtcConfig.audioJitterBufferMaxPackets = netConfigs.getAudioJitterBufferMaxPackets();
        // 最小抗抖动延迟
        rtcConfig.audioJitterBufferMinDelayMs = netConfigs.getAudioJitterBufferMinDelayMs();
        // 最大抗抖动延迟
        rtcConfig.audioJitterBufferMaxDelayMs = netConfigs.getAudioJitterBufferMaxDelayMs();
        // TCP候选策略：禁用TCP候选
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        // ICE候选网络策略（1=LOW_COST，其他=ALL）
        int iceCandidateNetworkPolicy = netConfigs.getAudioIceCandidateNetworkPolicy();
        // Only 1 selects LOW_COST; every other value selects ALL.
        rtcConfig.candidateNetworkPolicy = iceCandidateNetworkPolicy == 1
            ? PeerConnection.CandidateNetworkPolicy.LOW_COST
            : PeerConnection.CandidateNetworkPolicy.ALL;
        // Applies the optional ICE timing settings after the fixed fields, so configured values
        // take effect and unset ones keep library defaults.
        applyIceConnectivityCheckConfig(rtcConfig, netConfigs);

        // NetEQ 参数
        NetEqConfig.setPostponeDecodingLevel(netConfigs.getAudioJitterBufferPostponeDecodeLevel());
        // 创建PeerConnection（使用版本号避免旧回调串台）
        closing = false;
        // Incremented before the connection exists so its observer is built with the new number;
        // from here on callbacks tagged with any older number are ignored.
        final int version = peerConnectionVersion.incrementAndGet();
        try {
            // A RuntimeException is treated like a null result: the field is cleared and the
            // listener gets onLocalSdpCreateFailure.
            peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, new PeerConnectionObserver(version));
        } catch (RuntimeException e) {
            Timber.tag(TAG).e(e, "PeerConnection create crashed");
            peerConnection = null;
        }
        if (peerConnection == null) {
            Timber.tag(TAG).e("Failed to create PeerConnection");
            if (mListener != null) {
                mListener.onLocalSdpCreateFailure("PeerConnection create failed");
            }
            return;
        }
        Timber.tag(TAG).d("PeerConnection created: %s", peerConnection);

        // 添加音频收发器
        try {
            // A send-only audio transceiver is added up front so turning the microphone on only
            // attaches a track; failure is tolerated because addLocalAudioTrack creates one when
            // this is null.
            rtpTransceiver = peerConnection.addTransceiver(
                MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY));
        } catch (RuntimeException e) {
            Timber.tag(TAG).w(e, "Failed to add initial audio transceiver");
            rtpTransceiver = null;
        }
        // Falls back to 0 when configs are missing; PeerConnectionStats uses it with the count
        // passed to updateStatsMemberCount.
        int skipThreshold = netConfigs != null ? netConfigs.getStatsSkipMemberThreshold() : 0;
        peerConnectionStats = new PeerConnectionStats(peerConnection, skipThreshold);
        // The monitor is created here but only started when ICE reaches CONNECTED; addIceCandidate
        // feeds it the server endpoint.
        webRTCQualityMonitor = new WebRTCQualityMonitor(peerConnectionStats, this, audioManager);
        configureSpeakerDetector();
    }

    /**
     * 将可配置的 ICE 连接检测参数下发到 PeerConnection.RTCConfiguration。
     * 未配置的项保持 SDK 默认值。
     */
    private void applyIceConnectivityCheckConfig(@NonNull PeerConnection.RTCConfiguration rtcConfig,
                                                 @NonNull VodkaNetConfigs cfg) {
        int receivingTimeoutMs = cfg.getAudioIceConnectionReceivingTimeoutMs();
        // Only positive receiving timeouts are applied; the other settings are applied whenever
        // the config returns a non-null Integer, so 0 is passed through for those.
        if (receivingTimeoutMs > 0) {
            rtcConfig.iceConnectionReceivingTimeout = receivingTimeoutMs;
        }

        Integer unwritableTimeoutMs = cfg.getAudioIceUnwritableTimeoutMs();
        if (unwritableTimeoutMs != null) {
            rtcConfig.iceUnwritableTimeMs = unwritableTimeoutMs;
        }

        Integer unwritableMinChecks = cfg.getAudioIceUnwritableMinChecks();
        if (unwritableMinChecks != null) {
            rtcConfig.iceUnwritableMinChecks = unwritableMinChecks;
        }

        Integer checkMinIntervalMs = cfg.getAudioIceCheckMinIntervalMs();
        if (checkMinIntervalMs != null) {
            rtcConfig.iceCheckMinInterval = checkMinIntervalMs;
        }

        Integer stunCandidateKeepaliveIntervalMs = cfg.getAudioIceStunCandidateKeepaliveIntervalMs();
        if (stunCandidateKeepaliveIntervalMs != null) {
            rtcConfig.stunCandidateKeepaliveIntervalMs = stunCandidateKeepaliveIntervalMs;
        }

        Integer stableWritableConnectionPingIntervalMs = cfg.getAudioIceStableWritableConnectionPingIntervalMs();
        if (stableWritableConnectionPingIntervalMs != null) {
            rtcConfig.stableWritableConnectionPingIntervalMs = stableWritableConnectionPingIntervalMs;
        }

        Timber.tag(TAG).d("ICE connectivity config: receivingTimeoutMs=%d, unwritableTimeoutMs=%s, unwritableMinChecks=%s,"
                + " checkMinIntervalMs=%s, stunKeepaliveIntervalMs=%s, stableWritablePingIntervalMs=%s,"
                + " candidateNetworkPolicy=%s(%d), continualGatheringPolicy=%s(%d)",
            receivingTimeoutMs,
            unwritableTimeoutMs, unwritableMinChecks, checkMinIntervalMs,
            stunCandidateKeepaliveIntervalMs, stableWritableConnectionPingIntervalMs,
            cfg.getAudioIceCandidateNetworkPolicyName(), cfg.getAudioIceCandidateNetworkPolicy(),
            cfg.getAudioIceContinualGatheringPolicyName(), cfg.getAudioIceContinualGatheringPolicy());
    }

    /**
     * Always disposes the previous detector first, so at most one detector is tied to the module.
     * Without a module the detector stays null and no speaking events are delivered.
     */
    private void configureSpeakerDetector() {
        disposeSpeakerDetector();
        if (audioDeviceModule == null) {
            Timber.tag(TAG).w("configureSpeakerDetector skipped: audioDeviceModule is null");
            return;
        }
        int frameMs = netConfigs.getAudioFrameSizeMs();
        int vadFrameMs = netConfigs.getAudioVadFrameMs();
        try {
            speakerDetectorBuiltin = new SpeakerDetectorBuiltin(
                audioDeviceModule,
                netConfigs.getAudioOpusSampleRate(),
                vadFrameMs,
                frameMs,
                new SpeakerDetectorBuiltin.Listener() {
                    @Override
                    public void onSpeakingStart() {
                        if (mListener != null) mListener.onSpeakingStart();
                    }

                    @Override
                    public void onSpeakingStop() {
                        if (mListener != null) mListener.onSpeakingStop();
                    }

                    @Override
                    public void onSignalingSpeakingStart() {
                        if (mListener != null) mListener.onSignalingSpeakingStart();
                    }

                    @Override
                    public void onSignalingSpeakingStop() {
                        if (mListener != null) mListener.onSignalingSpeakingStop();
                    }
                });
            // If the constructor or applyConfig throws, any partly built detector is disposed and
            // the field cleared, and the engine continues without speaking detection.
            speakerDetectorBuiltin.applyConfig(netConfigs);
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Timber.tag(TAG).w(e, "Failed to configure speaker detector");
            if (speakerDetectorBuiltin != null) speakerDetectorBuiltin.dispose();
            speakerDetectorBuiltin = null;
        }
    }

    private void resetSpeakerDetector() {
        // Called before each capture change and after an AEC refresh so detection state from the
        // previous input does not carry over.
        if (speakerDetectorBuiltin != null) speakerDetectorBuiltin.reset();
    }

    private void disposeSpeakerDetector() {
        // Guards against disposing twice; the field is cleared in both cases.
        if (speakerDetectorBuiltin != null && !speakerDetectorBuiltin.isDisposed()) {
            speakerDetectorBuiltin.dispose();
        }
        speakerDetectorBuiltin = null;
    }

    /**
     * 音频路由变化后按当前路由重新解析 AEC 算法，麦克风开启时更新 AudioSource 约束。
     */
    public synchronized void refreshAudioProcessingForCurrentRoute() {
        // Does nothing until the factory and algs exist, or when the route still resolves to the
        // AEC already in use. Because it replaces algs, a later createPeerConnection sees a match
        // and skips its full factory rebuild.
        if (peerConnectionFactory == null || algs == null) {
            return;
        }

        VodkaNetConfigs.AudioAecAlg resolvedAecAlg = resolveAecAlgForCurrentRoute();
        if (algs.getConfiguredAecAlg() == resolvedAecAlg) {
            return;
        }

        WebRTCAlgs refreshedAlgs;
        try {
            // The new algs are configured against a throwaway builder, so the running audio device
            // module is not rebuilt; only new AudioSource constraints and later capture starts
            // pick up the change.
            refreshedAlgs = createResolvedAlgsForCurrentRoute(resolvedAecAlg);
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Timber.tag(TAG).w(e, "Failed to refresh audio processing for current route");
            return;
        }

        boolean micEnabled = isMicrophoneStateEnabled();
        MediaConstraints audioConstraints = refreshedAlgs.buildAudioConstraints(pcmDumpWrapper);
        Timber.tag(TAG).d("Headset route AEC policy changed at runtime. old=%s, new=%s, micEnabled=%s, connected=%s",
            algs.getConfiguredAecAlg(), resolvedAecAlg, micEnabled, isPeerConnectionConnected());
        // Constraints are pushed only while the microphone flag is on; when it is off, the next
        // addLocalAudioTrack builds its constraints from the replaced algs.
        if (micEnabled) {
            if (audioSource != null) {
                try {
                    audioSource.updateConstraints(audioConstraints);
                    Timber.tag(TAG).d("AudioSource constraints updated for current route");
                } catch (RuntimeException e) {
                    Timber.tag(TAG).w(e, "Failed to update AudioSource constraints");
                }
            } else {
                Timber.tag(TAG).w("AudioSource is null while microphone is enabled; skip route-based AEC refresh");
            }
        }
        algs = refreshedAlgs;
        logAlgorithmInfo("refreshAudioProcessingForCurrentRoute");
        // The detector is rebuilt and reset so its settings follow the new processing chain; this
        // holds the engine lock because the method is synchronized.
        configureSpeakerDetector();
        resetSpeakerDetector();
    }

    /**
     * 创建数据通道
     */
    public void createDataChannel() {
        if (peerConnection == null) {
            Timber.tag(TAG).e("PeerConnection is null, cannot create offer");
            return;
        }

        // 创建数据通道配置
        DataChannel.Init dataChannelInit = new DataChannel.Init();
        // Unordered with zero retransmits, so lost or late messages are dropped rather than
        // delaying newer ones.
        dataChannelInit.ordered = false;  // 无序消息
        dataChannelInit.maxRetransmits = 0;  // 不重传

        // 创建数据通道
        DataChannel dc;
        try {
            dc = peerConnection.createDataChannel("dataChannel", dataChannelInit);
        } catch (RuntimeException e) {
            Timber.tag(TAG).e(e, "Failed to create data channel");
            return;
        }
        if (dc == null) {
            Timber.tag(TAG).e("Failed to create data channel");
            return;
        }

        // 创建数据通道管理器
        DataChannelWrapper dataChannelWrapper = new DataChannelWrapper(dc, this, metricsReporter);
        // The wrapper is started before it is stored; cleanupEngineResources later stops each
        // stored wrapper and clears the map.
        dataChannelWrapper.start();

        // 存储数据通道
        dataChannels.put("dataChannel", dataChannelWrapper);
    }

    /**
     * 创建WebRTC offer
     */
    public void createOffer() {
        // Both public offer methods go through the same path; the purpose only decides which
        // listener method receives the local description once it is set.
        createOffer(LocalSdpPurpose.DEFAULT);
    }

    /**
     * 使用ICE重启重新协商连接。
     */
    public void restartIce() {
        createOffer(LocalSdpPurpose.ICE_RESTART);
    }

    private void createOffer(final LocalSdpPurpose purpose) {
        // The connection and version are captured together so every callback below can tell
        // whether it still belongs to the active connection.
        final PeerConnection pc = peerConnection;
        final int version = peerConnectionVersion.get();
        if (pc == null) {
            Timber.tag(TAG).e("PeerConnection is null, cannot create offer");
            return;
        }

        Timber.tag(TAG).d("Creating offer, purpose: %s", purpose);
        try {
            // Playout is enabled and recording disabled before negotiation; capture later starts
            // through selfStartRecording on the audio device module when the microphone is
            // enabled.
            pc.setAudioPlayout(true);
            pc.setAudioRecording(false);
        } catch (RuntimeException e) {
            Timber.tag(TAG).w(e, "Failed to set audio playout/recording before offer");
        }

        // 媒体约束：接收音频并请求 ICE 重启
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        // IceRestart is requested for both purposes, so a DEFAULT offer also carries fresh ICE
        // credentials.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        try {
            pc.createOffer(new SdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                    // Both the connection object and the version must still match, otherwise the
                    // created SDP is dropped without notifying the listener.
                    if (!isCurrentPeerConnection(pc, version, "createOffer.onCreateSuccess")) {
                        return;
                    }
                    setLocalSdp(sessionDescription, pc, version, purpose);
                }

                @Override
                public void onCreateFailure(String error) {
                    if (!isCurrentPeerConnection(pc, version, "createOffer.onCreateFailure")) {
                        return;
                    }
                    Timber.tag(TAG).e("Create offer failed: %s", LogSanitizer.redactSensitiveLog(error));
                    if (mListener != null) {
                        mListener.onLocalSdpCreateFailure(error);
                    }
                }

                // Set results are reported by the observer passed in setLocalSdp, so these
                // callbacks stay empty.
                @Override
                public void onSetSuccess() {}

                @Override
                public void onSetFailure(String error) {}
            }, constraints);
        } catch (RuntimeException e) {
            // A synchronous throw from createOffer is reported the same way as an asynchronous
            // creation failure.
            Timber.tag(TAG).e(e, "createOffer crashed");
            if (mListener != null) {
                mListener.onLocalSdpCreateFailure(e.getMessage());
            }
        }
    }

    /**
     * 处理由外部信令链路透传的远端 SDP Answer。
     */
    public void handleRemoteAnswer(final String answerDescription, final RemoteSdpCallback callback) {
        // Checked first so signaling that arrives during teardown is refused instead of calling
        // into a connection being closed; the callback still gets a failure.
        if (closing) {
            Timber.tag(TAG).w("Channel is leaving, drop remote answer to avoid teardown deadlock");
            if (callback != null) {
                callback.onFailure("Channel is leaving");
            }
            return;
        }
        final PeerConnection pc = peerConnection;
        final int version = peerConnectionVersion.get();
        if (pc == null) {
            Timber.tag(TAG).e("PeerConnection is null, cannot handle remote answer");
            if (callback != null) {
                callback.onFailure("PeerConnection is null");
            }
            return;
        }
        // Empty and null SDP are both rejected before any native call, with a specific failure
        // message.
        if (answerDescription == null || answerDescription.isEmpty()) {
            Timber.tag(TAG).e("Remote answer SDP is empty");
            if (callback != null) {
                callback.onFailure("Remote answer SDP is empty");
            }
            return;
        }

        Timber.tag(TAG).d("[SdpExtmap Remote ANSWER] %s", SDPModifyUtil.summarizeAudioExtmap(answerDescription));
        try {
            pc.setRemoteDescription(new SdpObserverAdapter() {
                @Override
                public void onSetSuccess() {
                    if (!isCurrentPeerConnection(pc, version, "handleRemoteAnswer.onSetSuccess")) {
                        return;
                    }
                    Timber.tag(TAG).d("Remote answer set successfully");
                    if (callback != null) {
                        // An answer produces no local SDP, so success reports an empty string.
                        callback.onSuccess("");
                    }
                }

                @Override
                public void onSetFailure(String error) {
                    if (!isCurrentPeerConnection(pc, version, "handleRemoteAnswer.onSetFailure")) {
                        return;
                    }
                    Timber.tag(TAG).e("Set remote answer failed: %s", LogSanitizer.redactSensitiveLog(error));
                    if (callback != null) {
                        callback.onFailure(error);
                    }
                }
            }, new SessionDescription(SessionDescription.Type.ANSWER, answerDescription));
        } catch (RuntimeException e) {
            Timber.tag(TAG).e(e, "setRemoteDescription(answer) crashed");
            if (callback != null) {
                callback.onFailure(e.getMessage());
            }
        }
    }

    /**
     * 处理外部链路透传的远端 SDP Offer，并在成功设置后创建本地 Answer。
     */
    public void handleServerOffer(final String offerDescription, final RemoteSdpCallback callback) {
        // Same teardown guard as handleRemoteAnswer; the offer is refused with "Channel is
        // leaving".
        if (closing) {
            Timber.tag(TAG).w("Channel is leaving, drop server offer to avoid teardown deadlock");
            if (callback != null) {
                callback.onFailure("Channel is leaving");
            }
            return;
        }
        final PeerConnection pc = peerConnection;
        final int version = peerConnectionVersion.get();
        if (pc == null) {
            Timber.tag(TAG).e("PeerConnection is null, cannot handle server offer");
            if (callback != null) {
                callback.onFailure("PeerConnection is null");
            }
            return;
        }
        if (offerDescription == null || offerDescription.isEmpty()) {
            Timber.tag(TAG).e("Server offer SDP is empty");
            if (callback != null) {
                callback.onFailure("Server offer SDP is empty");
            }
            return;
        }

        Timber.tag(TAG).d("[SdpExtmap Remote OFFER] %s", SDPModifyUtil.summarizeAudioExtmap(offerDescription));
        try {
            pc.setRemoteDescription(new SdpObserverAdapter() {
                @Override
                public void onSetSuccess() {
                    if (!isCurrentPeerConnection(pc, version, "handleServerOffer.onSetSuccess")) {
                        return;
                    }
                    Timber.tag(TAG).d("Remote offer set successfully");
                    // On success the chain continues on the same captured connection and version,
                    // so an answer is created only for the connection that accepted the offer.
                    createServerAnswer(pc, version, callback);
                }

                @Override
                public void onSetFailure(String error) {
                    if (!isCurrentPeerConnection(pc, version, "handleServerOffer.onSetFailure")) {
                        return;
                    }
                    // The callback receives the unredacted error text, while only the log line is
                    // passed through LogSanitizer.
                    String message = String.format("Set remote offer failed: %s", error);
                    Timber.tag(TAG).e("Set remote offer failed: %s", LogSanitizer.redactSensitiveLog(error));
                    if (callback != null) {
                        callback.onFailure(message);
                    }
                }
            }, new SessionDescription(SessionDescription.Type.OFFER, offerDescription));
        } catch (RuntimeException e) {
            Timber.tag(TAG).e(e, "setRemoteDescription(offer) crashed");
            if (callback != null) {
                callback.onFailure(e.getMessage());
            }
        }
    }

    /**
     * 添加ICE候选
     *
     * @param iceCandidate ICE候选信息
     */
    public void addIceCandidate(IceCandidate iceCandidate) {
        // Candidates are dropped silently while closing; nothing is reported back to the caller.
        if (closing) {
            Timber.tag(TAG).w("Channel is leaving, drop ICE candidate to avoid teardown deadlock");
            return;
        }
        // A candidate without SDP text is skipped before touching the connection.
        if (iceCandidate == null || iceCandidate.sdp == null || iceCandidate.sdp.isEmpty()) {
            Timber.tag(TAG).w("Invalid ICE candidate, skip add");
            return;
        }
        if (peerConnection == null) {
            Timber.tag(TAG).e("PeerConnection is null, cannot add ICE candidate");
            return;
        }

        // If adding fails, the candidate is not parsed, so the quality monitor's server endpoint
        // is left as it was.
        try {
            peerConnection.addIceCandidate(iceCandidate);
        } catch (RuntimeException e) {
            Timber.tag(TAG).w(e, "Failed to add ICE candidate");
            return;
        }
        // 打印ICE候选信息
        Pattern pattern = Pattern.compile("candidate:\\d+ \\d+ \\w+ \\d+ (\\d+\\.\\d+\\.\\d+\\.\\d+) (\\d+) typ (\\w+)");
        // Only candidates carrying a dotted IPv4 address match; for example "candidate:1 1 udp
        // 2122 <ipv4> 5000 typ host" yields port 5000 and type host. IPv6 or hostname candidates
        // do not match and leave the monitor's endpoint unchanged.
        Matcher matcher = pattern.matcher(iceCandidate.sdp);
        if (matcher.find()) {
            String ip = matcher.group(1);
            String portStr = matcher.group(2);
            String type = matcher.group(3);

            Timber.tag(TAG).d("Parsed ICE Candidate - IP: %s, Port: %s, Type: %s", LogSanitizer.redactSensitiveLog(ip), portStr, type);
            // Stays 0 when the port text does not fit an int; the monitor is still updated with
            // the parsed IP and port 0.
            int port = 0;
            if (portStr != null) {
                try {
                    port = Integer.parseInt(portStr);
                } catch (NumberFormatException e) {
                    Timber.tag(TAG).e(e, "Failed to parse port number: %s", portStr);
                }
            }
            if (webRTCQualityMonitor != null) {
                webRTCQualityMonitor.updateVoiceServerEndpoint(ip, port);
            }
        }
    }
    // endregion

    // region 音量控制
    /**
     * 设置远端音频音量，影响所有远端用户。
     * 每个远端音轨的最终音量 = 当前设备的全局音量 × 该成员的用户音量。
     * 该成员无用户音量时，有效音量等于全局音量。
     *
     * @param volume 音量值 (0-10，1 表示默认音量)
     */
    public void setVolume(float volume) {
        // Rejected values change nothing: neither the stored gain nor any track.
        if (isInvalidVolumeGain(volume)) {
            Timber.tag(TAG).w("Invalid remote audio volume: %s", volume);
            return;
        }

        Timber.tag(TAG).d("Setting remote audio volume to: %f", volume);
        // Stored even when no remote track exists yet, so tracks added later get it through
        // getEffectiveVolume.
        globalVolumeGain = volume;
        for (RemoteAudioTrackState remoteState : remoteAudioTracksByUserId.values()) {
            // Each member keeps its own factor; with a global gain of 2, a member whose user gain
            // is 0.5 plays at 1.0, and a member with no user setting plays at 2 × 1 = 2.
            float effectiveVolume = getEffectiveVolume(remoteState);
            for (AudioTrack track : remoteState.tracks) {
                setRemoteTrackVolume(track, effectiveVolume, "remote audio volume");
            }
        }
    }

    /**
     * 设置特定用户的音频音量，影响该用户在全局音量基础上的有效音量。
     *
     * @param userId 用户ID
     * @param volume 音量值 (0-10，1 表示默认音量)
     */
    public void setUserVolume(String userId, float volume) {
        // A null or empty id is rejected, since it could not match any key.
        if (isNullOrEmpty(userId)) {
            Timber.tag(TAG).w("Cannot set user volume because userId is empty");
            return;
        }
        if (isInvalidVolumeGain(volume)) {
            Timber.tag(TAG).w("Invalid user volume for %s: %s", userId, volume);
            return;
        }

        // The entry is created even without tracks and marked as user-set, so the volume is
        // applied when that user's track arrives and the entry survives later track removals.
        RemoteAudioTrackState remoteState = getOrCreateRemoteAudioTrackState(userId);
        remoteState.userVolumeGain = volume;
        remoteState.userVolumeSet = true;
        if (remoteState.tracks.isEmpty()) {
            Timber.tag(TAG).d("No remote audio track found for userId: %s", userId);
            return;
        }

        for (AudioTrack track : remoteState.tracks) {
            setRemoteTrackVolume(track, getEffectiveVolume(remoteState), "user audio volume");
        }
    }

    /**
     * Drops the entry with its user volume; the tracks themselves are not disposed or reset, they
     * just leave the map.
     */
    public void clearRemoteAudioTrackState(String userId) {
        if (isNullOrEmpty(userId)) {
            return;
        }
        RemoteAudioTrackState removed = remoteAudioTracksByUserId.remove(userId);
        if (removed != null) {
            removed.tracks.clear();
        }
    }

    /**
     * Called with the id already resolved from the stream id; the new track immediately gets the
     * member's effective volume.
     */
    private void addRemoteAudioTrack(@Nullable String streamId, @Nullable AudioTrack track) {
        if (track == null) {
            return;
        }
        String userId = getRemoteAudioTrackKey(streamId, track);
        RemoteAudioTrackState remoteState = getOrCreateRemoteAudioTrackState(userId);
        // addIfAbsent keeps a track that is reported twice from being listed twice.
        remoteState.tracks.addIfAbsent(track);
        float effectiveVolume = getEffectiveVolume(remoteState);
        setRemoteTrackVolume(track, effectiveVolume, "remote audio volume on add");
    }

    private void removeRemoteAudioTrack(@Nullable String streamId, @Nullable AudioTrack track) {
        if (track == null) {
            return;
        }

        String userId = getRemoteAudioTrackKey(streamId, track);
        RemoteAudioTrackState remoteState = remoteAudioTracksByUserId.get(userId);
        if (remoteState == null) {
            return;
        }

        remoteState.tracks.remove(track);
        // The entry is kept while other tracks of the same member remain.
        if (!remoteState.tracks.isEmpty()) {
            return;
        }
        // Conditional removal deletes only the exact state instance checked here, so a state that
        // another thread has since replaced is left alone.
        if (shouldRemoveRemoteAudioTrackState(userId, remoteState)) {
            remoteAudioTracksByUserId.remove(userId, remoteState);
        }
    }

    /**
     * 获取成员实际应用的音量，取值 = globalVolumeGain × 该成员的 userVolumeGain（无用户音量时取 1）。
     */
    private float getEffectiveVolume(RemoteAudioTrackState remoteState) {
        // Both factors are limited to 0–10 by isInvalidVolumeGain, so the product ranges from 0 to
        // 100; for example 1.5 × 4 = 6.
        return globalVolumeGain * remoteState.userVolumeGain;
    }

    /**
     * putIfAbsent settles a race between two callers: the loser discards its new state and returns
     * the one already in the map.
     */
    private RemoteAudioTrackState getOrCreateRemoteAudioTrackState(String userId) {
        RemoteAudioTrackState remoteState = remoteAudioTracksByUserId.get(userId);
        if (remoteState != null) {
            return remoteState;
        }

        RemoteAudioTrackState newRemoteState = new RemoteAudioTrackState();
        RemoteAudioTrackState existingRemoteState = remoteAudioTracksByUserId.putIfAbsent(userId, newRemoteState);
        return existingRemoteState != null ? existingRemoteState : newRemoteState;
    }

    /**
     * An empty or null stream id falls back to the track identity key, so such tracks are tracked
     * per object rather than per user.
     */
    private String getRemoteAudioTrackKey(@Nullable String streamId, AudioTrack track) {
        if (!isNullOrEmpty(streamId)) {
            return streamId;
        }
        return UNMAPPED_REMOTE_TRACK_KEY_PREFIX + System.identityHashCode(track);
    }

    /**
     * Returns true when no user volume was ever set, or when the key is track-based and so cannot
     * match a future track.
     */
    private boolean shouldRemoveRemoteAudioTrackState(String userId, RemoteAudioTrackState remoteState) {
        return !remoteState.userVolumeSet || userId.startsWith(UNMAPPED_REMOTE_TRACK_KEY_PREFIX);
    }

    /** 校验音量值，要求在 [0, {@link #MAX_VOLUME_GAIN}] 范围内且非 NaN/Infinity。 */
    private static boolean isInvalidVolumeGain(float volume) {
        // For example 0 and 10 are accepted while -0.1, 10.5, NaN and infinities are rejected.
        return Float.isNaN(volume) || Float.isInfinite(volume) || volume < 0f || volume > MAX_VOLUME_GAIN;
    }

    /**
     * Null or empty ids are returned as they are; addRemoteAudioTrack then falls back to the
     * track-based key.
     */
    private String resolveRemoteUserId(@Nullable String streamId) {
        if (isNullOrEmpty(streamId)) {
            return streamId;
        }
        if (streamId.startsWith(SFU_STREAM_ID_PREFIX)) {
            return streamId.substring(SFU_STREAM_ID_PREFIX.length());
        }
        if (streamId.startsWith(MCU_STREAM_ID_PREFIX)) {
            return streamId.substring(MCU_STREAM_ID_PREFIX.length());
        }
        return streamId;
    }

    private boolean isSelfRemoteUserId(@Nullable String userId) {
        String accountId = getLocalAccountId();
        // With no account id available, nothing counts as the local user, so self streams are not
        // filtered.
        return !isNullOrEmpty(accountId) && accountId.equals(userId);
    }

    private String getLocalAccountId() {
        String id = accountIdSupplier != null ? accountIdSupplier.get() : "";
        return id != null ? id : "";
    }

    /** 设置远端 AudioTrack 音量，null 或已释放的 track 自动跳过；执行失败仅记录日志。 */
    private void setRemoteTrackVolume(@Nullable AudioTrack track, float volume, String msgTag) {
        // Disposed tracks are skipped before calling into them, and any exception from setVolume
        // is logged so one failing track does not stop the loop over the others.
        if (track == null || track.isDisposed()) {
            return;
        }
        try {
            track.setVolume(volume);
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Error setting %s", msgTag);
        }
    }

    private static boolean isNullOrEmpty(@Nullable String value) {
        return value == null || value.isEmpty();
    }


    /**
     * 设置是否开启扬声器静音，影响播放。
     *
     * @param speakerMuteOn 是否开启禁音
     */
    public void setSpeakerMuteOn(boolean speakerMuteOn) {
        // The flag is stored before it is applied so onChannelAudioReady can re-apply it to a
        // module created later.
        this.speakerMuteOn = speakerMuteOn;
        applyAudioDeviceSpeakerMute(speakerMuteOn);
    }

    /**
     * 是否开启扬声器静音。
     *
     * @return 是否开启扬声器静音(默认关闭)
     */
    public boolean isSpeakerMuteOn() {
        return speakerMuteOn;
    }

    private void applyAudioDeviceSpeakerMute(boolean mute) {
        // With no module yet, only the stored flag changes; the mute takes effect when the next
        // channel join or reconnect re-applies it.
        if (audioDeviceModule == null) {
            return;
        }
        try {
            audioDeviceModule.setSpeakerMute(mute);
        } catch (RuntimeException e) {
            Timber.tag(TAG).w(e, "Failed to set speaker mute");
        }
    }
    // endregion

    // region 资源清理
    /**
     * 关闭PeerConnection，保留 PeerConnectionFactory 与音频设备模块。
     */
    public synchronized void closePeerConnectionOnly() {
        closeConnection(false);
    }

    /**
     * 关闭连接并清理所有资源
     */
    public synchronized void closeConnection() {
        closeConnection(true);
    }

    private synchronized void closeConnection(boolean releaseFactory) {
        // Set before the early-return check so signaling for this session is refused even when
        // there is nothing left to clean up; desired microphone state is cleared for the same
        // reason.
        closing = true;
        setDesiredMicrophoneState(false);
        // Proceeds if the session was running, or if resources remain; with releaseFactory false
        // only per-connection resources count, with true the factory-level objects count too.
        if (!isRunning.compareAndSet(true, false) && !hasActiveConnectionResources(releaseFactory)) {
            return; // 已经关闭
        }

        cleanupEngineResources(releaseFactory);
    }
    // endregion

    // region 麦克风控制
    /**
     * 麦克风控制
     * @param enable 是否启用麦克风
     */
    public void micControl(boolean enable) {
        // Records the target first; the return value tells whether this call must start a drain or
        // whether a running drain will pick up the new target.
        boolean shouldDrain = updateDesiredMicrophoneState(enable);
        // 麦克风状态为用户侧动作，取消旧路由更新任务并更新 audio 模式
        cancelPendingMicAudioRouteUpdates();
        // The manager's microphone flag is updated synchronously, before capture changes on the
        // network thread, so playout decisions and isMicrophoneEnabled follow the request
        // immediately.
        if (audioManager != null) {
            try {
                audioManager.setMicrophoneEnabledFlag(enable);
            } catch (RuntimeException e) {
                Timber.tag(TAG).w(e, "Failed to update microphone flag");
            }
        }
        // When a drain is already running, the new target was stored under the lock and will be
        // applied by that loop before it exits.
        if (shouldDrain) {
            ThreadUtil.runOnNetworkThread(this::drainMicControlUpdates);
        } else {
            Timber.tag(TAG).d("micControl(%s) coalesced while previous update is running", enable);
        }
    }

    /**
     * Returns true only for the caller that moves micControlTaskRunning from false to true; that
     * caller then owns posting the drain task.
     */
    private boolean updateDesiredMicrophoneState(boolean enable) {
        synchronized (micControlLock) {
            desiredMicrophoneEnabled = enable;
            if (micControlTaskRunning) {
                return false;
            }
            micControlTaskRunning = true;
            return true;
        }
    }

    /**
     * Applies targets until the last applied value still matches the desired one. For example,
     * micControl(true) starts the loop; if micControl(false) arrives while capture is starting,
     * the loop sees the mismatch, applies false, and only then clears micControlTaskRunning.
     */
    private void drainMicControlUpdates() {
        while (true) {
            boolean enable;
            synchronized (micControlLock) {
                enable = desiredMicrophoneEnabled;
            }
            // Applied outside the lock so micControl callers never wait for capture start or stop.
            // Values set and overwritten during one apply are skipped; only the latest is applied
            // next.
            applyMicControlTarget(enable);
            synchronized (micControlLock) {
                if (desiredMicrophoneEnabled == enable) {
                    micControlTaskRunning = false;
                    return;
                }
                Timber.tag(TAG).d("Drain coalesced micControl target: %s -> %s", enable, desiredMicrophoneEnabled);
            }
        }
    }

    private void applyMicControlTarget(boolean enable) {
        boolean beforeCapture = hasLocalAudioCaptureResources();
        PeerConnection.IceConnectionState iceState = getIceConnectionStateSafely();
        // Requests while ICE is not CONNECTED or COMPLETED are dropped, not queued; the next
        // reconnect must call micControl again.
        if (!isPeerConnectionConnected(iceState)) {
            Timber.tag(TAG).w("Cannot change microphone state to %s, iceState=%s.", enable ? "enabled" : "disabled", iceState);
            Timber.tag(TAG).d("micControl(%s) rejected:%s: capture=%s->%s", enable, iceState, beforeCapture, hasLocalAudioCaptureResources());
            return;
        }
        // Capture already matches, so only the audio route is refreshed, and only if the request
        // is still the desired state.
        if (enable == hasLocalAudioCaptureResources()) {
            scheduleMicAudioRouteUpdateIfDesired(enable, "already-state");
            Timber.tag(TAG).d("micControl(%s) already-state: capture=%s->%s", enable, beforeCapture, hasLocalAudioCaptureResources());
            return;
        }

        resetSpeakerDetector();
        if (!micControlSetEnabled(enable)) {
            // A failed start is rolled back only if "on" is still wanted: the desired state
            // becomes false and the route is switched back for a disabled microphone.
            if (enable && isDesiredMicrophoneState(enable)) {
                setDesiredMicrophoneState(false);
                scheduleMicAudioRouteUpdate(false, "micControl-rollback");
            }
            Timber.tag(TAG).d("micControl(%s) failed: capture=%s->%s", enable, beforeCapture, hasLocalAudioCaptureResources());
            return;
        }
        Timber.tag(TAG).d("micControl(%s) success: capture=%s->%s", enable, beforeCapture, hasLocalAudioCaptureResources());
    }
    // endregion

    // region 音频导出和监控
    /**
     * 获取导出音频
     */
    public void onReported(ExportCallback callback) {
        if (audioStreamProcessor != null) {
            // Does nothing when no processor exists, so the callback is not invoked in that case.
            audioStreamProcessor.getLastRecordedFile(callback);
        }
    }

    /**
     * 更新统计成员数量（用于全员统计时根据人数跳过统计）
     */
    public void updateStatsMemberCount(int memberCount) {
        if (peerConnectionStats != null) {
            peerConnectionStats.setMemberCount(memberCount);
        }
    }

    /**
     * 检查连接状态
     */
    public void checkConnectionStatus() {
        if (peerConnectionStats == null) {
            return;
        }
        // The report is only logged: the RTT and check counters of candidate pairs in the
        // succeeded state and each remote candidate's address, port, protocol and type; nothing is
        // stored.
        peerConnectionStats.getStatsSafely(report -> {
            if (report == null) {
                return;
            }
            Timber.tag(TAG).v("RTCStatsReport: %s", LogSanitizer.redactSensitiveLog(report.toString()));
            for (RTCStats stats : report.getStatsMap().values()) {
                if ("candidate-pair".equals(stats.getType())) {
                    Map<String, Object> values = stats.getMembers();
                    if ("succeeded".equals(values.get("state"))) {
                        Object currentRoundTripTime = values.get("currentRoundTripTime");
                        Object totalRoundTripTime = values.get("totalRoundTripTime");
                        Object requestsSent = values.get("requestsSent");
                        Object responsesReceived = values.get("responsesReceived");

                        Timber.tag(TAG).d(
                            "Connected ICE Candidate Pair Stats - Current RTT: %s, Total RTT: %s, Requests Sent: %s, Responses Received: %s",
                            currentRoundTripTime, totalRoundTripTime, requestsSent, responsesReceived
                        );
                    }
                }

                if ("remote-candidate".equals(stats.getType())) {
                    Map<String, Object> values = stats.getMembers();
                    Object ip = values.get("ip");
                    Object port = values.get("port");
                    Object protocol = values.get("protocol");
                    Object candidateType = values.get("candidateType");

                    Timber.tag(TAG).d(
                        "Remote ICE Candidate - IP: %s, Port: %s, Protocol: %s, Type: %s",
                        LogSanitizer.redactSensitiveLog(String.valueOf(ip)), port, protocol, candidateType
                    );
                }
            }
        });
    }
    // endregion

    // region PCM Dump
    /**
     * 上传 PCM Dump 文件。
     *
     * @param token 登录 token
     * @param uploadUrl 上传地址
     * @param audioId 音频 ID
     * @return true表示成功，false表示失败
     */
    public boolean uploadPcmDumpFiles(@Nullable String token, String uploadUrl, String audioId) {
        return pcmDumpWrapper.uploadPcmDumpFiles(token, uploadUrl, audioId);
    }

    /**
     * 上传 PCM Dump 文件，并在主线程通过回调返回上传状态。
     *
     * @param token 登录 token
     * @param uploadUrl 上传地址
     * @param audioId 音频 ID
     * @param callback 上传状态回调
     * @return true表示成功发起上传任务
     */
    public boolean uploadPcmDumpFiles(@Nullable String token, String uploadUrl, String audioId, @Nullable PcmDumpUploadCallback callback) {
        // Wraps the caller's callback so every status is posted to the main thread; a null
        // callback stays null.
        PcmDumpUploadCallback mainCallback = callback == null ? null : (status, msg) -> ThreadUtil.runOnMainThread(() -> callback.onStatus(status, msg));
        return pcmDumpWrapper.uploadPcmDumpFiles(token, uploadUrl, audioId, mainCallback);
    }

    /**
     * 取消本次 PCM Dump 上传。
     *
     * @return true表示成功提交取消请求
     */
    public boolean cancelPcmDumpUploadFiles() {
        return pcmDumpWrapper.cancelPcmDumpUploadFiles();
    }

    /**
     * 清理 PCM Dump 目录。
     */
    public void cleanPcmDumpFiles() {
        pcmDumpWrapper.cleanPcmDumpFiles();
    }

    /**
     * 删除 PCM Dump 文件和目录。
     *
     * @return true表示成功提交删除请求
     */
    public boolean deletePcmDumpFiles() {
        return pcmDumpWrapper.deletePcmDumpFiles();
    }
    // endregion

    // region 统计信息获取
    // ==================== 统计信息获取 ====================

    /**
     * 获取缓冲区延迟
     *
     * @return 各数据通道的平均延迟
     */
    public double getBbDelay() {
        // Averages the wrappers' delays; with two channels at 10 and 30 the result is 20, and with
        // none it is 0.
        if (dataChannels.isEmpty()) {
            return 0.0;
        }
        double totalDelay = 0;
        for (DataChannelWrapper dataChannel : dataChannels.values()) {
            totalDelay += dataChannel.getDelay();
        }

        // 返回平均延迟
        return totalDelay / dataChannels.size();
    }

    /**
     * 获取丢包率
     *
     * @return 丢包率
     */
    public float getPacketLossRate() {
        if (webRTCQualityMonitor == null) {
            return 0f;
        }
        return webRTCQualityMonitor.getPacketLossRate();
    }

    /**
     * 获取Jitter
     *
     * @return Jitter值
     */
    public float getJitter() {
        if (webRTCQualityMonitor == null) {
            return 0f;
        }
        return webRTCQualityMonitor.getJitter();
    }

    /**
     * 检查PeerConnection是否已连接
     *
     * @return 是否已连接
     */
    public boolean isPeerConnectionConnected() {
        // Any state other than CONNECTED or COMPLETED, including a null state when there is no
        // connection or the query throws, counts as not connected.
        return isPeerConnectionConnected(getIceConnectionStateSafely());
    }

    private static boolean isPeerConnectionConnected(PeerConnection.IceConnectionState iceState) {
        return iceState == PeerConnection.IceConnectionState.CONNECTED
            || iceState == PeerConnection.IceConnectionState.COMPLETED;
    }

    /**
     * Returns null instead of throwing when the native query fails, so callers can treat failures
     * as disconnected.
     */
    private PeerConnection.IceConnectionState getIceConnectionStateSafely() {
        try {
            return peerConnection != null ? peerConnection.iceConnectionState() : null;
        } catch (RuntimeException e) {
            Timber.tag(TAG).w(e, "Failed to query PeerConnection state");
            return null;
        }
    }

    /**
     * 获取麦克风开启状态。PeerConnection 未连通时返回 false。
     *
     * @return true表示麦克风处于开启状态
     */
    public boolean isMicrophoneEnabled() {
        // Requires both a connected transport and the audio manager's microphone flag; either one
        // alone reports false.
        return isPeerConnectionConnected() && isMicrophoneStateEnabled();
    }

    private boolean isMicrophoneStateEnabled() {
        return audioManager != null && audioManager.isMicrophoneEnabled();
    }

    /**
     * 获取PCM Dump是否开启
     *
     * @return true表示PCM Dump已开启
     */
    public boolean isPcmDumpEnable() {
        return pcmDumpWrapper.isPcmDumpEnable();
    }

    /**
     * PCM Dump 文件是否存在。
     *
     * @return 文件存在状态
     */
    public boolean isPcmDumpFilesExist() {
        return pcmDumpWrapper.isPcmDumpFilesExist();
    }

    /**
     * 获取语音服务器的IP地址
     *
     * @return IP地址
     */
    public String getVoiceServerIp() {
        return webRTCQualityMonitor != null ? webRTCQualityMonitor.getVoiceServerIp() : "";
    }

    /**
     * 获取语音服务器的端口号
     *
     * @return 端口号
     */
    public int getVoiceServerPort() {
        return webRTCQualityMonitor != null ? webRTCQualityMonitor.getVoiceServerPort() : 0;
    }

    /**
     * 获取平均发送速度
     * @return 平均发送速度（字节/秒）
     */
    public long getAvgSendBytesPerSecond() {
        return webRTCQualityMonitor != null ? webRTCQualityMonitor.getAvgSendBytesPerSecond() : 0;
    }

    /**
     * 获取平均接收速度
     * @return 平均接收速度（字节/秒）
     */
    public long getAvgReceiveBytesPerSecond() {
        return webRTCQualityMonitor != null ? webRTCQualityMonitor.getAvgReceiveBytesPerSecond() : 0;
    }

    public VodkaNetConfigs getNetConfigs() {
        return netConfigs;
    }

    /**
     * 获取音频算法信息
     * @return 返回信息
     */
    public String getAlgorithmInfo() {
        // Also logs the returned info line by line under the "getAlgorithmInfo" action.
        if (algs == null) {
            Timber.tag(TAG).w("Algorithm info (getAlgorithmInfo): <not initialized>");
            return "Algorithm info is not initialized.";
        }

        String info = algs.getAlgorithmInfo();
        logAlgorithmInfo("getAlgorithmInfo", info);
        return info;
    }

    public @Nullable MetricsReporter getMetricsReporter() {
        return metricsReporter;
    }

    public @Nullable EventReporter getEventReporter() {
        return eventReporter;
    }

    public boolean shouldReportVoiceQuality() {
        return eventReporter != null && eventReporter.isInitialized();
    }

    public boolean shouldCollectVoiceQualityStats() {
        // A config that disables event reporting wins over everything; without a config the
        // decision falls to the event reporter or the metrics reporter.
        if (netConfigs != null && !netConfigs.isEventReportEnable()) {
            return false;
        }
        return shouldReportVoiceQuality() || (metricsReporter != null && metricsReporter.isEventReportEnabled());
    }

    public long getAudioQualityUploadInterval() {
        // Falls back to 8000 ms when no config exists or the configured interval is not positive.
        int intervalMs = (netConfigs != null && netConfigs.getEventReportInterval() > 0)
            ? netConfigs.getEventReportInterval() : 8000;
        Timber.tag(TAG).d("Audio quality upload interval: %d ms", intervalMs);
        return intervalMs;
    }

    public String getLogChannelId() {
        String channelId = channelIdSupplier != null ? channelIdSupplier.get() : "";
        return channelId != null ? channelId : "";
    }
    // endregion

    // region 工具与内部方法
    private void ensurePeerConnectionFactoryInitialized(@NonNull VodkaNetConfigs cfg) {
        // The trial string is built before taking the class lock so the lock only covers the
        // initialized check and the native initialization.
        String requestedFieldTrials = buildInitializationFieldTrials(cfg);
        synchronized (WebRTCEngine.class) {
            if (!peerConnectionFactoryInitialized) {
                // WebRTC's internal log messages at warning level and above are routed to Timber
                // and passed through LogSanitizer.
                Loggable injectableLogger = (message, severity, tag) ->
                    Timber.tag(TAG).w("Call webRtcLog: " + severity + " " + tag + " " + LogSanitizer.redactSensitiveLog(message));
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory
                        .InitializationOptions
                        .builder(appContext)
                        .setEnableInternalTracer(false)
                        // important parameters, used to enable some WebRTC features
                        .setFieldTrials(requestedFieldTrials)
                        // use webRTC log
                        .setInjectableLogger(injectableLogger, Logging.Severity.LS_WARNING)
                        .createInitializationOptions()
                );
                peerConnectionFactoryInitialized = true;
                initializedFieldTrials = requestedFieldTrials;
                Timber.tag(TAG).d("PeerConnectionFactory initialized, fieldTrials=%s", requestedFieldTrials);
            } else if (!initializedFieldTrials.equals(requestedFieldTrials)) {
                Timber.tag(TAG).w("PeerConnectionFactory already initialized. Requested fieldTrials ignored. requested=%s, active=%s",
                    requestedFieldTrials, initializedFieldTrials);
            }
        }
    }

    @NonNull
    private String buildInitializationFieldTrials(@Nullable VodkaNetConfigs cfg) {
        VodkaNetConfigs effective = cfg != null ? cfg : new VodkaNetConfigs();
        // Float.toString gives the short decimal text and BigDecimal drops trailing zeros, so 2.0f
        // becomes "2" and 1.5f becomes "1.5"; with periodic stats on the result is
        // "WebRTC-AudioDevicePlayoutBufferSizeFactor/2/WebRTC-AudioDevicePeriodicStats/Enabled/".
        float bufferFactor = effective.getAudioPlayoutBufferSizeFactor();
        // 使用 Float 的十进制文本，避免 float 转 double 的精度噪声写入 field trial。
        String factorValue = new BigDecimal(Float.toString(bufferFactor)).stripTrailingZeros().toPlainString();
        StringBuilder builder = new StringBuilder();
        builder.append("WebRTC-AudioDevicePlayoutBufferSizeFactor/").append(factorValue).append("/");
        builder.append("WebRTC-AudioDevicePeriodicStats/")
            .append(effective.isAudioDevicePeriodicStatsEnable() ? "Enabled" : "Disabled")
            .append("/");
        return builder.toString();
    }

    /**
     * Uses the microphone flag at the moment the factory is built; later microphone changes go
     * through switchPlayoutForMicrophoneState.
     */
    private AudioAttributes createPlayoutAudioAttributes() {
        return createPlayoutAudioAttributes(isMicrophoneStateEnabled());
    }

    private AudioAttributes createPlayoutAudioAttributes(boolean microphoneEnabled) {
        if (shouldUseMusicPlayout(microphoneEnabled)) {
            return createMediaPlayoutAudioAttributes();
        }
        return createVoiceCommunicationPlayoutAudioAttributes();
    }

    private AudioAttributes createMediaPlayoutAudioAttributes() {
        return new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();
    }

    private AudioAttributes createVoiceCommunicationPlayoutAudioAttributes() {
        return new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();
    }

    /**
     * 按麦克风状态切换播放流类型：麦克风关闭时使用 MEDIA，开启时使用 VOICE_COMMUNICATION。
     */
    private void switchPlayoutForMicrophoneState(boolean microphoneEnabled) {
        // Copies the field so a concurrent full cleanup cannot null it between the check and the
        // call; without a module the switch is skipped.
        JavaAudioDeviceModule module = audioDeviceModule;
        if (module == null) {
            return;
        }
        boolean switchToMusicPlayout = shouldUseMusicPlayout(microphoneEnabled);
        int targetUsage = switchToMusicPlayout
            ? AudioAttributes.USAGE_MEDIA
            : AudioAttributes.USAGE_VOICE_COMMUNICATION;
        try {
            // The module's result is only logged; a false result leaves the stream type unchanged
            // without a retry.
            boolean switched = module.switchPlayout(switchToMusicPlayout);
            Timber.tag(TAG).i("[Playout] switchPlayout: mic=%s, isMusic=%s, usage=%s(%d), result=%s",
                microphoneEnabled, switchToMusicPlayout, audioUsageName(targetUsage), targetUsage, switched);
        } catch (RuntimeException e) {
            Timber.tag(TAG).w(e, "Failed to switch playout");
        }
    }

    /**
     * The resolved source goes to the builder, while configured source, resolved source and reason
     * are also recorded on algs and logged with the AEC, NS and AGC state.
     */
    private void configureAudioSource(JavaAudioDeviceModule.Builder audioBuilder, WebRTCAlgs algs) {
        AudioSourceResolution sourceSelection = resolveAudioSource();
        audioBuilder.setAudioSource(sourceSelection.resolvedSource);
        algs.setAudioRecordSourceInfo(
            sourceSelection.configuredSource,
            sourceSelection.resolvedSource,
            sourceSelection.reason);
        Timber.tag(TAG).w("AudioRecord source=%s, configured=%s, reason=%s, hardwareAEC=%s, hardwareNS=%s, AGC=%s",
            VodkaNetConfigs.formatAudioRecordSource(sourceSelection.resolvedSource),
            VodkaNetConfigs.formatAudioRecordSource(sourceSelection.configuredSource),
            sourceSelection.reason,
            algs.isAudioDeviceAECOpen(),
            algs.isAudioDeviceNSOpen(),
            algs.getAgcAlg());
    }

    private AudioSourceResolution resolveAudioSource() {
        int configuredSource = netConfigs.getAudioRecordSource();
        return resolveExplicitAudioSource(configuredSource);
    }

    private AudioSourceResolution resolveExplicitAudioSource(int configuredSource) {
        // An invalid configured source falls back to UNPROCESSED on Android 7.0 and later,
        // otherwise VOICE_RECOGNITION.
        if (!VodkaNetConfigs.isValidAudioRecordSource(configuredSource)) {
            int fallback = defaultSoftwareAudioSource();
            return new AudioSourceResolution(configuredSource, fallback, "invalid AUDIO_RECORD_SOURCE, fallback to software default");
        }
        // UNPROCESSED needs API 24 and VOICE_PERFORMANCE needs API 29; on older versions either
        // falls back to VOICE_RECOGNITION while the configured value is still reported.
        if (configuredSource == MediaRecorder.AudioSource.UNPROCESSED && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return new AudioSourceResolution(configuredSource, MediaRecorder.AudioSource.VOICE_RECOGNITION, "UNPROCESSED requires Android 7.0+, fallback to VOICE_RECOGNITION");
        }
        if (configuredSource == MediaRecorder.AudioSource.VOICE_PERFORMANCE && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return new AudioSourceResolution(configuredSource, MediaRecorder.AudioSource.VOICE_RECOGNITION, "VOICE_PERFORMANCE requires Android 10+, fallback to VOICE_RECOGNITION");
        }
        return new AudioSourceResolution(configuredSource, configuredSource, "explicit net config");
    }

    private int defaultSoftwareAudioSource() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return MediaRecorder.AudioSource.UNPROCESSED;
        }
        return MediaRecorder.AudioSource.VOICE_RECOGNITION;
    }

    /**
     * Names only the two usages this engine sets; other usages are shown as their number.
     */
    private String audioUsageName(int usage) {
        if (usage == AudioAttributes.USAGE_VOICE_COMMUNICATION) {
            return "VOICE_COMMUNICATION";
        }
        if (usage == AudioAttributes.USAGE_MEDIA) {
            return "MEDIA";
        }
        return String.valueOf(usage);
    }

    /**
     * Carries the configured source, the source actually used and the reason, for the builder and
     * for logging through algs.
     */
    private static class AudioSourceResolution {
        final int configuredSource;
        final int resolvedSource;
        final String reason;

        AudioSourceResolution(int configuredSource, int resolvedSource, String reason) {
            this.configuredSource = configuredSource;
            this.resolvedSource = resolvedSource;
            this.reason = reason;
        }
    }

    /**
     * Falls back from the cache directory to the files directory; an empty string means neither
     * exists.
     */
    private String getPcmDumpRootDir() {
        File cacheDir = appContext.getCacheDir();
        if (cacheDir == null) {
            cacheDir = appContext.getFilesDir();
        }
        if (cacheDir == null) {
            Timber.tag(TAG).w("No cache/files dir available for PCM dump");
            return "";
        }
        return new File(cacheDir, "vodka_pcm_dump").getAbsolutePath();
    }

    private void cleanupBeforeReinitialize() {
        cleanupEngineResources(true);
    }

    private void ensurePeerConnectionFactory() {
        // Only a released factory triggers a rebuild; an existing one is reused as it is.
        if (peerConnectionFactory != null) {
            return;
        }
        Timber.tag(TAG).d("PeerConnectionFactory was released, recreating it from cached net configs.");
        // Rebuilds from the configs cached by the last initialization or channel event.
        initializePeerConnectionFactory(netConfigs);
    }

    private void refreshPeerConnectionFactoryForCurrentAudioRoute() {
        // Skipped before the first initialization and when the current route still resolves to the
        // AEC already configured.
        if (peerConnectionFactory == null || algs == null) {
            return;
        }

        VodkaNetConfigs.AudioAecAlg resolvedAecAlg = resolveAecAlgForCurrentRoute();
        if (algs.getConfiguredAecAlg() == resolvedAecAlg) {
            return;
        }

        Timber.tag(TAG).d("Headset route AEC policy changed, recreating PeerConnectionFactory. old=%s, new=%s",
            algs.getConfiguredAecAlg(), resolvedAecAlg);
        // A route change before a new connection rebuilds the whole factory and audio device
        // module, unlike the runtime path that only updates AudioSource constraints.
        initializePeerConnectionFactory(netConfigs);
    }

    private VodkaNetConfigs.AudioAecAlg resolveAecAlgForCurrentRoute() {
        // A headset route that is active or expected disables AEC; speaker or earpiece routes use
        // the configured algorithm.
        if (isHeadsetRouteActive()) {
            return VodkaNetConfigs.AudioAecAlg.NONE;
        }
        return netConfigs.getAudioAecAlg();
    }

    private boolean isHeadsetRouteActive() {
        if (audioManager == null) {
            return false;
        }
        try {
            // Any exception counts as no headset, so the configured AEC stays in use.
            return audioManager.isHeadsetAudioRouteActiveOrExpected();
        } catch (Exception e) {
            Timber.tag(TAG).w(e, "Failed to query headset route state, keep AEC enabled");
            return false;
        }
    }

    private WebRTCAlgs createResolvedAlgsForCurrentRoute(VodkaNetConfigs.AudioAecAlg resolvedAecAlg) {
        // The builder is created only so configureAudioDevice runs as during initialization; it is
        // never turned into a module, so the running module keeps its settings.
        WebRTCAlgs refreshedAlgs = new WebRTCAlgs(netConfigs, resolvedAecAlg);
        refreshedAlgs.configureAudioDevice(JavaAudioDeviceModule.builder(appContext));
        return refreshedAlgs;
    }

    private boolean isCurrentPeerConnection(PeerConnection target, int version, String source) {
        int activeVersion = peerConnectionVersion.get();
        // Both the object identity and the version must match, so neither a replaced connection
        // nor a reused object with an old version passes.
        if (target == peerConnection && version == activeVersion) {
            return true;
        }
        Timber.tag(TAG).d("Ignore %s from stale PeerConnection version=%d, activeVersion=%d",
            source, version, activeVersion);
        return false;
    }

    private void setLocalSdp(
        SessionDescription description,
        PeerConnection target,
        int version,
        LocalSdpPurpose purpose) {
        // The target is checked before the version so a missing connection is reported to the
        // listener rather than dropped silently.
        if (target == null) {
            Timber.tag(TAG).e("PeerConnection is null, cannot set local SDP");
            if (mListener != null) {
                mListener.onLocalSdpSetFailure("PeerConnection is null");
            }
            return;
        }
        if (!isCurrentPeerConnection(target, version, "setLocalSdp")) {
            return;
        }

        // The SDP is rewritten before being set, so the description that is applied and the one
        // handed to the listener are identical.
        SessionDescription sessionDescription = applyFmtpConfig(description);
        if (sessionDescription == null
            || sessionDescription.description == null
            || sessionDescription.description.isEmpty()) {
            Timber.tag(TAG).e("Local SDP is empty, cannot set local description");
            if (mListener != null) {
                mListener.onLocalSdpSetFailure("Local SDP is empty");
            }
            return;
        }

        Timber.tag(TAG).d("setLocalSdp after modifyFMTP = : %s",
            LogSanitizer.redactSensitiveLog(sessionDescription.description));
        try {
            target.setLocalDescription(new SdpObserverAdapter() {
                @Override
                public void onSetSuccess() {
                    if (!isCurrentPeerConnection(target, version, "setLocalSdp.onSetSuccess")) {
                        return;
                    }
                    Timber.tag(TAG).d("Local description set successfully");
                    if (mListener != null) {
                        // The purpose captured in createOffer decides the listener method, so
                        // callers can tell an ICE restart description from an initial offer.
                        if (purpose == LocalSdpPurpose.ICE_RESTART) {
                            mListener.onIceRestartSdpSetSuccess(sessionDescription);
                        } else {
                            mListener.onLocalSdpSetSuccess(sessionDescription);
                        }
                    }
                }

                @Override
                public void onSetFailure(String error) {
                    if (!isCurrentPeerConnection(target, version, "setLocalSdp.onSetFailure")) {
                        return;
                    }
                    Timber.tag(TAG).e("Set local description failed: %s", LogSanitizer.redactSensitiveLog(error));
                    if (mListener != null) {
                        mListener.onLocalSdpSetFailure(error);
                    }
                }
            }, sessionDescription);
        } catch (RuntimeException e) {
            Timber.tag(TAG).e(e, "setLocalDescription crashed");
            if (mListener != null) {
                mListener.onLocalSdpSetFailure(e.getMessage());
            }
        }
    }

    /**
     * 服务端 Offer 设置成功后，创建并设置本地 Answer。
     */
    private void createServerAnswer(PeerConnection target, int version, @Nullable RemoteSdpCallback callback) {
        // Callers pass the connection captured when the offer was set, and the version check drops
        // the answer if that connection has since been replaced.
        if (target == null) {
            Timber.tag(TAG).e("PeerConnection is null, cannot create server answer");
            if (callback != null) {
                callback.onFailure("PeerConnection is null");
            }
            return;
        }
        if (!isCurrentPeerConnection(target, version, "createServerAnswer")) {
            return;
        }

        // 空的媒体约束
        MediaConstraints sdpMediaConstraints = new MediaConstraints();

        // 创建answer
        try {
            // Empty constraints: the answer follows what the remote offer and the existing
            // transceivers negotiate.
            target.createAnswer(new SdpObserverAdapter() {
                @Override
                public void onCreateSuccess(SessionDescription description) {
                    if (!isCurrentPeerConnection(target, version, "createServerAnswer.onCreateSuccess")) {
                        return;
                    }
                    if (description == null
                        || description.description == null
                        || description.description.isEmpty()) {
                        Timber.tag(TAG).e("Created answer SDP is empty");
                        if (callback != null) {
                            callback.onFailure("Created answer SDP is empty");
                        }
                        return;
                    }

                    Timber.tag(TAG).v("Local answer created successfully: %s", LogSanitizer.redactSensitiveLog(description.description));
                    // 设置本地描述
                    SessionDescription fixedSessionDescription = applyFmtpConfig(description);
                    // The rewrite keeps the original SDP on failure, so this check only catches an
                    // empty result.
                    if (fixedSessionDescription == null
                        || fixedSessionDescription.description == null
                        || fixedSessionDescription.description.isEmpty()) {
                        Timber.tag(TAG).e("Fixed answer SDP is empty");
                        if (callback != null) {
                            callback.onFailure("Fixed answer SDP is empty");
                        }
                        return;
                    }
                    try {
                        target.setLocalDescription(new SdpObserverAdapter() {
                            @Override
                            public void onSetSuccess() {
                                if (!isCurrentPeerConnection(target, version, "createServerAnswer.setLocalDescription.onSetSuccess")) {
                                    return;
                                }
                                Timber.tag(TAG).d("Local description (answer) set successfully: %s", LogSanitizer.redactSensitiveLog(fixedSessionDescription.description));
                                if (callback != null) {
                                    // The caller receives exactly the rewritten answer that was
                                    // set locally, ready to send back to the server.
                                    callback.onSuccess(fixedSessionDescription.description);
                                }
                            }

                            @Override
                            public void onSetFailure(String error) {
                                if (!isCurrentPeerConnection(target, version, "createServerAnswer.setLocalDescription.onSetFailure")) {
                                    return;
                                }
                                Timber.tag(TAG).e("Set local description (answer) failed: %s", LogSanitizer.redactSensitiveLog(error));
                                if (callback != null) {
                                    callback.onFailure(error);
                                }
                            }
                        }, fixedSessionDescription);
                    } catch (RuntimeException e) {
                        Timber.tag(TAG).e(e, "setLocalDescription(answer) crashed");
                        if (callback != null) {
                            callback.onFailure(e.getMessage());
                        }
                    }
                }

                @Override
                public void onCreateFailure(String error) {
                    if (!isCurrentPeerConnection(target, version, "createServerAnswer.onCreateFailure")) {
                        return;
                    }
                    Timber.tag(TAG).e("Create answer failed: %s", LogSanitizer.redactSensitiveLog(error));
                    if (callback != null) {
                        callback.onFailure(error);
                    }
                }
            }, sdpMediaConstraints);
        } catch (RuntimeException e) {
            Timber.tag(TAG).e(e, "createAnswer crashed");
            if (callback != null) {
                callback.onFailure(e.getMessage());
            }
        }
    }

    /**
     * Rewrites Opus fmtp values for the configured payload type, then removes disabled RTP header
     * extensions. If the rewrite throws, the original description is returned so negotiation can
     * continue; empty descriptions are returned untouched.
     */
    private SessionDescription applyFmtpConfig(SessionDescription description) {
        if (description == null || description.description == null || description.description.isEmpty()) {
            return description;
        }
        Map<String, String> fmtpValues = SDPModifyUtil.buildOpusFmtpValues(netConfigs);
        try {
            String sdpBody = SDPModifyUtil.modifyFMTP(description.description, netConfigs.getAudioPayloadType(), fmtpValues);
            // 移除配置中禁用的 RTP 头扩展
            sdpBody = SDPModifyUtil.stripDisabledRtpHeaderExtensions(sdpBody, netConfigs);
            // The summary of audio extmap lines is only logged, for comparison with the remote
            // summaries logged in the SDP handlers.
            String summary = SDPModifyUtil.summarizeAudioExtmap(sdpBody);
            Timber.tag(TAG).d("[SdpExtmap Local %s] %s", description.type, summary);
            return new SessionDescription(description.type, sdpBody);
        } catch (RuntimeException e) {
            Timber.tag(TAG).w(e, "Failed to apply FMTP config, keep original SDP");
            return description;
        }
    }

    private void closeWebRTCQualityMonitor() {
        // Monitoring is stopped and the monitor dropped; createPeerConnection builds a fresh one
        // for the next connection.
        if (webRTCQualityMonitor != null) {
            webRTCQualityMonitor.stopMonitoring();
            webRTCQualityMonitor = null;
        }
    }

    /**
     * Per-connection resources always count. Factory-level objects are checked only for a full
     * release and only when no per-connection resource remains, since any of those already forces
     * cleanup.
     */
    private boolean hasActiveConnectionResources(boolean releaseFactory) {
        boolean hasSessionResources = peerConnection != null
            || hasRemoteAudioTracks()
            || !dataChannels.isEmpty()
            || localAudioTrack != null
            || audioSource != null
            || rtpTransceiver != null
            || webRTCQualityMonitor != null;
        if (!hasSessionResources && releaseFactory) {
            return peerConnectionFactory != null
                || audioDeviceModule != null
                || audioStreamProcessor != null
                || peerConnectionStats != null
                || algs != null;
        }
        return hasSessionResources;
    }

    private boolean hasLocalAudioCaptureResources() {
        // Either a track or a source counts as capturing, so a half-built capture is still torn
        // down when the microphone is disabled.
        return localAudioTrack != null || audioSource != null;
    }

    private boolean hasRemoteAudioTracks() {
        for (RemoteAudioTrackState remoteState : remoteAudioTracksByUserId.values()) {
            if (!remoteState.tracks.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Start order: build and attach the local track, confirm the module exists, re-check that "on"
     * is still wanted, switch the route in parallel, then start recording; each failure after the
     * track exists clears the local capture resources before returning false.
     */
    private boolean micControlSetEnabled(boolean enable) {
        if (enable) {
            if (!addLocalAudioTrack()) {
                Timber.tag(TAG).d("micControl(true) capture start failed");
                return false;
            }
            if (audioDeviceModule == null) {
                Timber.tag(TAG).e("AudioDeviceModule is null, cannot start recording");
                clearLocalMicrophoneResources();
                return false;
            }
            // The desired state may have flipped while the track was built; stopping here avoids
            // starting recording for a request that was already withdrawn.
            if (!isDesiredMicrophoneState(enable)) {
                Timber.tag(TAG).d("micControl(true) cancelled before startRecording: desired flipped to false");
                clearLocalMicrophoneResources();
                return false;
            }
            // 在 startRecording 之前异步切换音频路由，与采集启动并行执行
            scheduleMicAudioRouteUpdate(true, "micControl-parallel");
            // 开始录制音频
            try {
                // Recording uses the configured Opus sample rate and channel count.
                int sampleRate = netConfigs.getAudioOpusSampleRate();
                int channels = netConfigs.getAudioChannelCount();
                audioDeviceModule.selfStartRecording(
                    sampleRate,
                    channels
                );
                Timber.tag(TAG).d("micControl(true) capture start");
            } catch (RuntimeException e) {
                Timber.tag(TAG).e(e, "Failed to start audio recording");
                clearLocalMicrophoneResources();
                return false;
            }
        } else {
            // 并行执行切换扬声器/听筒与清理 capture，对称启用侧的并行策略
            scheduleMicAudioRouteUpdate(false, "micControl-parallel");
            // Disabling always returns true; the route update is scheduled before capture is
            // cleared so both proceed in parallel.
            clearLocalMicrophoneResources();
        }
        return true;
    }

    private void scheduleMicAudioRouteUpdate(boolean enable, String reason) {
        // Without an audio manager only the playout stream type is switched, posted to the network
        // thread.
        if (audioManager == null) {
            ThreadUtil.runOnNetworkThread(() -> switchPlayoutForMicrophoneState(enable));
            return;
        }
        // The playout switch is passed as a callback to the manager's asynchronous route update
        // for this microphone state.
        audioManager.applyMicrophoneAudioRouteStateAsync(enable, reason, () -> switchPlayoutForMicrophoneState(enable), null);
    }

    private void scheduleMicAudioRouteUpdateIfDesired(boolean enable, String reason) {
        // Skips a route update for a state the caller no longer wants, so an overtaken request
        // does not undo a newer one.
        if (!isDesiredMicrophoneState(enable)) {
            Timber.tag(TAG).d("Skip stale mic route update: enabled=%s, reason=%s", enable, reason);
            return;
        }
        scheduleMicAudioRouteUpdate(enable, reason);
    }

    private boolean isDesiredMicrophoneState(boolean enable) {
        synchronized (micControlLock) {
            return desiredMicrophoneEnabled == enable;
        }
    }

    private void setDesiredMicrophoneState(boolean enable) {
        synchronized (micControlLock) {
            desiredMicrophoneEnabled = enable;
        }
    }

    private void cancelPendingMicAudioRouteUpdates() {
        // Cancels route updates already queued in the manager so an older microphone state cannot
        // be applied after a newer request.
        if (audioManager != null) {
            audioManager.cancelPendingAudioRouteUpdates();
        }
    }

    /**
     * Recording is stopped first, then the sender is detached, and only then are the track and its
     * source disposed, so no sender still references a disposed track.
     */
    private void clearLocalMicrophoneResources() {
        if (audioDeviceModule != null) {
            try {
                audioDeviceModule.selfStopRecording();
            } catch (RuntimeException e) {
                Timber.tag(TAG).w(e, "Failed to stop audio recording");
            }
        }

        if (rtpTransceiver != null && rtpTransceiver.getSender() != null) {
            try {
                rtpTransceiver.getSender().setTrack(null, false);
            } catch (RuntimeException e) {
                Timber.tag(TAG).w(e, "Failed to clear sender track");
            }
        }

        disposeLocalAudioTrack();
        disposeAudioSource();

        Timber.tag(TAG).d("micControl(false) capture stop");
    }

    /**
     * Teardown order: cancel route work and bump the version, stop monitoring, disable capture,
     * release detector and stream processor, drop remote tracks and data channels, close the
     * connection, and for a full release free the module and factory last.
     */
    private void cleanupEngineResources(boolean releaseFactory) {
        long tBegin = SystemClock.elapsedRealtime();
        setDesiredMicrophoneState(false);
        if (audioManager != null) {
            audioManager.cancelPendingAudioRouteUpdates();
        }
        // Bumped before anything is released so every in-flight SDP or observer callback of the
        // closing connection is ignored.
        peerConnectionVersion.incrementAndGet();

        // 释放质量监控器
        closeWebRTCQualityMonitor();
        long tAfterQm = SystemClock.elapsedRealtime();
        Timber.tag(TAG).i("[CleanupTiming] qualityMonitor+audioRoute took %d ms", tAfterQm - tBegin);

        // 确保麦克风停用
        try {
            if (hasLocalAudioCaptureResources()) {
                // Runs the normal disable path, which also schedules the route update for a
                // disabled microphone.
                micControlSetEnabled(false);
            }
        } catch (Exception e) {
            Timber.tag(TAG).w(e, "Failed to disable microphone while cleaning up");
        } finally {
            // Cleared in finally so the transceiver reference and running flag are reset even if
            // disabling capture throws.
            rtpTransceiver = null;
            isRunning.set(false);
        }
        long tAfterMic = SystemClock.elapsedRealtime();
        Timber.tag(TAG).i("[CleanupTiming] micControlSetEnabled took %d ms", tAfterMic - tAfterQm);

        // 释放说话检测与音频流处理器
        disposeSpeakerDetector();
        // A full release shuts the processor down and drops it; a connection-only close releases
        // it but keeps the instance for the next createPeerConnection.
        if (audioStreamProcessor != null) {
            if (releaseFactory) {
                audioStreamProcessor.shutdown();
                audioStreamProcessor = null;
            } else {
                audioStreamProcessor.release();
            }
        }
        long tAfterStream = SystemClock.elapsedRealtime();
        Timber.tag(TAG).i("[CleanupTiming] speakerDetector+audioStreamProcessor took %d ms", tAfterStream - tAfterMic);
        // Called again in case capture resources remained after the disable path above; both
        // helpers do nothing when their field is already null.
        disposeLocalAudioTrack();
        disposeAudioSource();
        long tAfterLocal = SystemClock.elapsedRealtime();
        Timber.tag(TAG).i("[CleanupTiming] disposeLocalTrack+source took %d ms", tAfterLocal - tAfterStream);

        // 重置远端音频追踪
        // Track lists are emptied, but entries with a user-set volume survive, so the volume is
        // reapplied when that user's track returns. Entries keyed by track identity are always
        // removed, because the key belongs to the old track object. Removing during iteration is
        // allowed on ConcurrentHashMap.
        for (Map.Entry<String, RemoteAudioTrackState> remoteEntry : remoteAudioTracksByUserId.entrySet()) {
            remoteEntry.getValue().tracks.clear();
            if (shouldRemoveRemoteAudioTrackState(remoteEntry.getKey(), remoteEntry.getValue())) {
                remoteAudioTracksByUserId.remove(remoteEntry.getKey(), remoteEntry.getValue());
            }
        }
        // 关闭数据通道
        for (DataChannelWrapper dc : dataChannels.values()) {
            // Each wrapper is stopped in its own try so one failure does not leave the others
            // running.
            try {
                dc.stop();
            } catch (Exception e) {
                Timber.tag(TAG).w(e, "Failed to stop data channel");
            }
        }
        dataChannels.clear();
        long tAfterRemote = SystemClock.elapsedRealtime();
        Timber.tag(TAG).i("[CleanupTiming] remoteTracks+dataChannels took %d ms", tAfterRemote - tAfterLocal);

        // 关闭PeerConnection
        if (peerConnection != null) {
            try {
                // close runs before dispose, and the field is nulled in finally so a failure in
                // either still leaves no reference to the old connection.
                peerConnection.close();
                long tAfterClose = SystemClock.elapsedRealtime();
                Timber.tag(TAG).i("[CleanupTiming] peerConnection.close took %d ms", tAfterClose - tAfterRemote);
                peerConnection.dispose();
                Timber.tag(TAG).i("[CleanupTiming] peerConnection.dispose took %d ms", SystemClock.elapsedRealtime() - tAfterClose);

            } catch (Exception e) {
                Timber.tag(TAG).w(e, "Failed to dispose peerConnection");
            } finally {
                peerConnection = null;
            }
        }
        // Stats are tied to the closed connection; createPeerConnection builds new ones.
        peerConnectionStats = null;

        // 最后释放音频设备模块和PeerConnectionFactory
        if (releaseFactory) {
            long tBeforeAdm = SystemClock.elapsedRealtime();
            // The module is released before the factory is disposed.
            if (audioDeviceModule != null) {
                try {
                    audioDeviceModule.release();
                } catch (Exception e) {
                    Timber.tag(TAG).w(e, "Failed to release audioDeviceModule");
                }
                audioDeviceModule = null;
            }
            long tAfterAdm = SystemClock.elapsedRealtime();
            Timber.tag(TAG).i("[CleanupTiming] audioDeviceModule.release took %d ms", tAfterAdm - tBeforeAdm);

            if (peerConnectionFactory != null) {
                try {
                    peerConnectionFactory.dispose();
                } catch (Exception e) {
                    Timber.tag(TAG).w(e, "Failed to dispose peerConnectionFactory");
                }
                peerConnectionFactory = null;
            }
            long tAfterFactory = SystemClock.elapsedRealtime();
            Timber.tag(TAG).i("[CleanupTiming] peerConnectionFactory.dispose took %d ms", tAfterFactory - tAfterAdm);
            // Clearing algs makes refreshAudioProcessingForCurrentRoute and
            // refreshPeerConnectionFactoryForCurrentAudioRoute no-ops until the next
            // initialization.
            algs = null;
        } else if (pcmDumpWrapper.isPcmDumpEnable() && peerConnectionFactory != null) {
            // When the factory is kept and PCM dump is enabled, only the AEC dump is stopped.
            try {
                // 关闭 AEC dump
                peerConnectionFactory.stopAecDump();
            } catch (Exception e) {
                Timber.tag(TAG).w(e, "Failed to stop AEC dump");
            }
        }
        long tEnd = SystemClock.elapsedRealtime();
        Timber.tag(TAG).i("[CleanupTiming] cleanupEngineResources total took %d ms (releaseFactory=%b)", tEnd - tBegin, releaseFactory);
    }

    private synchronized void disposeLocalAudioTrack() {
        AudioTrack track = localAudioTrack;
        // The field is cleared before disposal so any later call sees null and does not dispose
        // the same track twice.
        localAudioTrack = null;
        if (track == null) {
            return;
        }
        try {
            if (!track.isDisposed()) {
                // The track is disabled before it is disposed.
                track.setEnabled(false);
                track.dispose();
            }
        } catch (Exception e) {
            Timber.tag(TAG).w(e, "Failed to dispose localAudioTrack");
        }
    }

    private synchronized void disposeAudioSource() {
        final AudioSource source = audioSource;
        // Cleared first for the same reason as the local track; disposal failures are only logged.
        audioSource = null;
        if (source == null) {
            return;
        }
        try {
            if (!source.isDisposed()) {
                source.dispose();
            }
        } catch (Exception e) {
            Timber.tag(TAG).w(e, "Failed to dispose audioSource");
        }
    }

    private synchronized boolean addLocalAudioTrack() {
        // Refuses to build capture while closing or before the factory, connection and algs exist;
        // the caller treats false as a failed microphone start.
        if (closing || peerConnectionFactory == null || peerConnection == null || algs == null) {
            Timber.tag(TAG).e("Cannot add local audio track, closing=%s, factory=%s, peerConnection=%s, algs=%s",
                closing, peerConnectionFactory, peerConnection, algs);
            return false;
        }

        // Constraints come from the current algs, so a route-driven AEC change made while the
        // microphone was off applies here.
        MediaConstraints audioConstraints = algs.buildAudioConstraints(pcmDumpWrapper);
        // 创建本地音频源和音轨
        try {
            audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
            if (audioSource == null) {
                Timber.tag(TAG).e("Failed to create local audio source");
                return false;
            }
            localAudioTrack = peerConnectionFactory.createAudioTrack("local_audio_track", audioSource);
        } catch (RuntimeException e) {
            Timber.tag(TAG).e(e, "Failed to create local audio source or track");
            disposeLocalAudioTrack();
            disposeAudioSource();
            return false;
        }

        // Catches a null track from createAudioTrack; every failure path disposes whatever was
        // created so no half-built capture remains.
        if (audioSource == null || localAudioTrack == null) {
            Timber.tag(TAG).e("Failed to create local audio source or track");
            disposeLocalAudioTrack();
            disposeAudioSource();
            return false;
        }

        // 若未预创建 transceiver，则补建并设为 sendonly
        if (rtpTransceiver == null) {
            // Only needed when the initial transceiver could not be added; this one is created
            // with the default direction and then switched to SEND_ONLY.
            try {
                rtpTransceiver = peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
            } catch (RuntimeException e) {
                Timber.tag(TAG).e(e, "Failed to add audio transceiver");
                disposeLocalAudioTrack();
                disposeAudioSource();
                return false;
            }
            if (rtpTransceiver == null) {
                Timber.tag(TAG).e("Failed to create audio transceiver");
                disposeLocalAudioTrack();
                disposeAudioSource();
                return false;
            }
            try {
                rtpTransceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY);
            } catch (RuntimeException e) {
                Timber.tag(TAG).w(e, "Failed to set transceiver direction");
            }
        }

        // 绑定发送端轨道，不立即协商
        if (rtpTransceiver.getSender() == null) {
            Timber.tag(TAG).e("Audio transceiver sender is null");
            disposeLocalAudioTrack();
            disposeAudioSource();
            return false;
        }
        // The second argument is takeOwnership = false, so the sender does not dispose the track;
        // disposeLocalAudioTrack remains responsible for it.
        try {
            if (!rtpTransceiver.getSender().setTrack(localAudioTrack, false)) {
                Timber.tag(TAG).e("Failed to attach local audio track to sender");
                disposeLocalAudioTrack();
                disposeAudioSource();
                return false;
            }
        } catch (RuntimeException e) {
            Timber.tag(TAG).e(e, "Failed to attach local audio track to sender");
            disposeLocalAudioTrack();
            disposeAudioSource();
            return false;
        }

        Timber.tag(TAG).d("Local audio track added: %s", localAudioTrack.id());
        return true;
    }

    private void logAlgorithmInfo(String action) {
        // Nothing is logged beyond a warning when algs is missing or building the info string
        // throws.
        if (algs == null) {
            Timber.tag(TAG).w("Algorithm info (%s): <not initialized>", action);
            return;
        }

        String info;
        try {
            info = algs.getAlgorithmInfo();
        } catch (RuntimeException e) {
            Timber.tag(TAG).w(e, "Failed to build algorithm info for log, reason=%s", action);
            return;
        }

        logAlgorithmInfo(action, info);
    }

    private void logAlgorithmInfo(String action, String info) {
        if (info == null || info.isEmpty()) {
            Timber.tag(TAG).w("Algorithm info (%s): <empty>", action);
            return;
        }

        Timber.tag(TAG).d("Algorithm info (%s) begin", action);
        // Splits on both LF and CRLF so each line of the info becomes its own log entry.
        for (String line : info.split("\\r?\\n")) {
            Timber.tag(TAG).d("Algorithm info | %s", line);
        }
        Timber.tag(TAG).d("Algorithm info (%s) end", action);
    }

    private boolean shouldUseMusicPlayout(boolean microphoneEnabled) {
        // 麦克风禁用时使用 MEDIA，麦克风启用时使用 VOICE_COMMUNICATION。
        return !microphoneEnabled;
    }
    // endregion

    // region PeerConnection 回调
    private class PeerConnectionObserver implements PeerConnection.Observer {
        /**
         * Reset each time ICE enters CHECKING, so after an ICE restart the connect time is
         * measured from the new check phase.
         */
        private long startTime = 0;
        private long connectTime = 0;
        /**
         * The number this observer was created with; compared with peerConnectionVersion on every
         * callback.
         */
        private final int version;

        PeerConnectionObserver(int version) {
            this.version = version;
        }

        /**
         * Compares only the version, not the connection object; the version alone tells a replaced
         * or cleaned-up connection apart.
         */
        private boolean isCurrentPeerConnection(String source) {
            int activeVersion = peerConnectionVersion.get();
            if (version == activeVersion) {
                return true;
            }
            Timber.tag(TAG).d("Ignore %s from stale PeerConnection version=%d, activeVersion=%d",
                source, version, activeVersion);
            return false;
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            if (!isCurrentPeerConnection("onIceConnectionChange")) {
                return;
            }
            if (iceConnectionState == null) {
                Timber.tag(TAG).w("Ignore null IceConnectionState");
                return;
            }
            Timber.tag(TAG).i("Ice State, version=%d, %s => %s", version, peerConnection, iceConnectionState);
            // The listener is notified before the state-specific handling, on the network thread,
            // and the version is checked again there so a status from a connection closed in
            // between is not delivered.
            notifyStatusChangedAsync(iceConnectionState);

            switch (iceConnectionState) {
                case CHECKING:
                    // Marks the session running, which closeConnection uses to decide whether
                    // cleanup is needed.
                    isRunning.set(true);
                    startTime = System.currentTimeMillis();
                    break;
                case CONNECTED:
                    // Time from the last CHECKING to CONNECTED in milliseconds, reported with the
                    // server endpoint parsed in addIceCandidate.
                    connectTime = System.currentTimeMillis() - startTime;
                    if (eventReporter != null) {
                        eventReporter.logEventVoiceConnect(
                                getLogChannelId(),
                                getVoiceServerIp(),
                                getVoiceServerPort(),
                                connectTime,
                                VodkaConnectState.CONNECTED
                        );
                    }
                    // A start failure is logged and does not prevent the stats check that follows.
                    if (webRTCQualityMonitor != null) {
                        try {
                            webRTCQualityMonitor.startMonitoring();
                        } catch (RuntimeException e) {
                            Timber.tag(TAG).w(e, "Failed to start WebRTC quality monitor");
                        }
                    }
                    checkConnectionStatus();
                    break;
                case DISCONNECTED:
                    // DISCONNECTED 是暂时状态，可能自动恢复，不在这里关闭连接
                    Timber.tag(TAG).w("ICE DISCONNECTED - transient state, not closing connection. Connection may recover automatically.");
                    break;
                case FAILED:
                    // Failure reports the elapsed time since CHECKING with a FAILED state;
                    // restarting ICE is left to the listener.
                    connectTime = System.currentTimeMillis() - startTime;
                    if (eventReporter != null) {
                        eventReporter.logEventVoiceConnect(
                                getLogChannelId(),
                                getVoiceServerIp(),
                                getVoiceServerPort(),
                                connectTime,
                                VodkaConnectState.FAILED
                        );
                    }
                    // 恢复流程交给监听方处理
                    Timber.tag(TAG).w("ICE FAILED - defer recovery to WebRTC listener.");
                    break;
                case CLOSED:
                    Timber.tag(TAG).d("ICE CLOSED - defer cleanup to WebRTC listener.");
                    break;
                default:
                    break;
            }
        }

        private void notifyStatusChangedAsync(PeerConnection.IceConnectionState state) {
            WebRTCListener listener = mListener;
            if (listener == null) {
                return;
            }
            // The lambda captures the listener read now, so a listener replaced later still
            // receives this update.
            ThreadUtil.runOnNetworkThread(() -> {
                if (!isCurrentPeerConnection("onIceConnectionChange.notifyListener")) {
                    return;
                }
                listener.onStatusChanged(state);
            });
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            // No-op
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            // Candidates from a stale connection are not forwarded, so the server never receives
            // them.
            if (!isCurrentPeerConnection("onIceCandidate")) {
                return;
            }
            if (iceCandidate == null || iceCandidate.sdp == null) {
                Timber.tag(TAG).w("Ignore null ICE candidate callback");
                return;
            }

            Timber.tag(TAG).d("onIceCandidate %s", LogSanitizer.redactSensitiveLog(iceCandidate.sdp));

            // 发送候选者给对端
            if (mListener != null) {
                mListener.onIceCandidate(iceCandidate);
            }
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            Timber.tag(TAG).d("onIceCandidatesRemoved called");
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            if (!isCurrentPeerConnection("onAddStream")) {
                return;
            }
            if (mediaStream == null) {
                Timber.tag(TAG).w("onAddStream with null MediaStream");
                return;
            }

            Timber.tag(TAG).d("onAddStream %s", mediaStream.getId());

            // 处理远端音频track
            String userId = resolveRemoteUserId(mediaStream.getId());
            // The local user's own stream returned by the server is ignored entirely, and the
            // listener is not told about it either.
            if (isSelfRemoteUserId(userId)) {
                Timber.tag(TAG).d("Ignore self stream for remote audio volume: %s", mediaStream.getId());
                return;
            }
            // Only the first audio track of the stream is registered for volume control.
            if (mediaStream.audioTracks != null && !mediaStream.audioTracks.isEmpty()) {
                AudioTrack audioTrack = mediaStream.audioTracks.get(0);
                addRemoteAudioTrack(userId, audioTrack);
                Timber.tag(TAG).d("Remote audio track received: %s", audioTrack.id());
            } else {
                Timber.tag(TAG).w("No audio tracks found in the remote stream");
            }

            // 通知外层有新的远程流添加
            if (mListener != null) {
                // The listener is notified even when the stream had no audio track.
                mListener.onAddRemoteStream(mediaStream);
            }
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            if (!isCurrentPeerConnection("onRemoveStream")) {
                return;
            }
            if (mediaStream == null) {
                Timber.tag(TAG).w("onRemoveStream with null MediaStream");
                return;
            }

            Timber.tag(TAG).d("onRemoveStream %s", mediaStream.getId());

            // 处理远端音频track移除
            String userId = resolveRemoteUserId(mediaStream.getId());
            // Self streams are skipped on removal too, matching onAddStream.
            if (isSelfRemoteUserId(userId)) {
                Timber.tag(TAG).d("Ignore self stream removal for remote audio volume: %s", mediaStream.getId());
                return;
            }
            if (mediaStream.audioTracks != null && !mediaStream.audioTracks.isEmpty()) {
                AudioTrack audioTrack = mediaStream.audioTracks.get(0);
                if (audioTrack != null) {
                    // Removes only this track; the member's entry stays if it carries a user-set
                    // volume.
                    removeRemoteAudioTrack(userId, audioTrack);
                    Timber.tag(TAG).d("Remote audio track removed: %s", audioTrack.id());
                }
            } else {
                Timber.tag(TAG).w("No audio tracks found in the remote stream");
            }

            // 通知外层有远程流移除
            if (mListener != null) {
                mListener.onRemoveRemoteStream();
            }
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            if (!isCurrentPeerConnection("onDataChannel")) {
                return;
            }
            if (dataChannel == null) {
                Timber.tag(TAG).w("onDataChannel with null DataChannel");
                return;
            }
            // Channels opened by the remote side are only logged; only the locally created channel
            // is wrapped and stored.
            Timber.tag(TAG).d("onDataChannel Add %s", dataChannel.state());
        }

        @Override
        public void onRenegotiationNeeded() {
            if (!isCurrentPeerConnection("onRenegotiationNeeded")) {
                return;
            }
            Timber.tag(TAG).d("onRenegotiationNeeded called");
        }
    }

    /**
     * Carried through createOffer into setLocalSdp to choose onIceRestartSdpSetSuccess or
     * onLocalSdpSetSuccess; the offer constraints are the same for both.
     */
    private enum LocalSdpPurpose {
        DEFAULT,
        ICE_RESTART
    }
    // endregion
}
