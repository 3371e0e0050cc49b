/*
 * Keeps one TCP signaling connection for a voice channel. It connects, sends an encrypted token,
 * then exchanges encrypted protobuf frames with the server, carrying WebRTC offers, answers, ICE
 * candidates and channel commands, and passes server notifications to SignalingCallback. A daemon
 * listen thread reads frames and moves the state to READY on the first heartbeat reply after
 * login, and to JOINED on a successful join response. A per-connection scheduler sends heartbeats,
 * watches for inbound silence and runs jittered reconnect attempts. leaveRoom, shutdown or any
 * ACCOUNT-protocol frame sets a one-way terminal flag, after which connecting, frame sending and
 * reconnecting are skipped.
 */
package com.ixtefen.android.vodka.network;

import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.model.unity.BaseResult;
import com.ixtefen.android.vodka.model.unity.ChannelType;
import com.ixtefen.android.vodka.model.unity.ReconnectResult;
import com.ixtefen.android.vodka.utils.EncryptionUtil;
import com.ixtefen.android.vodka.utils.LogSanitizer;
import com.ixtefen.android.vodka.utils.SDPModifyUtil;
import com.ixtefen.android.vodka.utils.ThreadUtil;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import protocommon.Common;

import prototcp.Account;
import prototcp.Signalingservice;

import timber.log.Timber;

/**
 * State is touched by the caller's thread, the listen thread, the scheduler threads and the
 * network thread. tcpWriteLock keeps whole frames from interleaving, and reconnectScheduleLock
 * keeps queued reconnect attempts to one.
 */
public class SignalingClient {
    private final String TAG = "SignalingClient";
    /**
     * Sentinel held in maxRetryCount and handed to ReconnectResult. handleTcpParams always stores
     * it, so the reconnect loop in this class puts no cap on attempts.
     */
    private static final int UNLIMITED_RETRY_COUNT = -1;
    /**
     * Fraction of the base delay that jitterDelayMs adds or subtracts at random: with a 1000 ms
     * base the window is 200 ms, so the delay falls between 800 and 1200 ms.
     */
    private static final float RETRY_JITTER_RATIO = 0.2f;

    private final String token;
    private final String serverIP;
    private final int serverPort;
    private final VodkaNetConfigs netConfigs;
    private final String channelId;
    private final EventReporter eventReporter;
    private final SignalingCallback signalingCallback;

    // 心跳与重连任务
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> heartbeatFuture; // 跟踪心跳任务
    private ScheduledFuture<?> checkHeartbeatListenFuture; // 跟踪心跳检查任务
    /**
     * The single queued reconnect attempt, if any. It is read and written only inside
     * reconnectScheduleLock, so duplicate failure signals collapse into one scheduled attempt.
     */
    private ScheduledFuture<?> pendingReconnectFuture;
    /**
     * Stamped when a join request is sent. While the state is in the join flow, the listen loop
     * measures its 10 s wait for a remote ICE candidate from this time.
     */
    private long joinRequestTime;
    /**
     * Start of the current login attempt, reset by tcpInit. The time from here to the first
     * heartbeat reply, or to an init failure, is sent to EventReporter.
     */
    private long startSignalingLoginTime;

    // 配置参数
    private int maxRetryCount = UNLIMITED_RETRY_COUNT;
    /**
     * This default and the three below it are overwritten in the constructor by handleTcpParams
     * from VodkaNetConfigs. They only matter until that call.
     */
    private int retryDelayMs = 1000;
    private int maxRetryDelayMs = 10000;
    /**
     * Used three ways: as the socket connect timeout, as the read timeout that wakes the listen
     * loop, and as the silence window after which checkListenConnectStatus reconnects.
     */
    private int connectTimeoutMs = 5000;
    /**
     * Fixed delay between the end of one heartbeat run and the start of the next. The first
     * heartbeat goes out as soon as the task is scheduled.
     */
    private int heartbeatIntervalMs = 3000;

    /**
     * Socket and streams of the current connection. Each connect replaces them and closeConnection
     * nulls them. Listen threads compare their captured copies against these fields to tell
     * whether they are stale.
     */
    private Socket socket;
    private DataOutputStream outputStream;
    private DataInputStream inputStream;

    /**
     * Time of the last inbound heartbeat or accepted message, refreshed by
     * checkServerHeartbeatDelay and read by the silence check.
     */
    private long lastHeartbeatTime = 0;
    /**
     * Attempt count within the current reconnect cycle. triggerReconnect zeroes it, each scheduled
     * attempt increments it as it starts, and it is reported in ReconnectResult and login events.
     */
    private int currentRetryCount;
    /**
     * Set by triggerReconnect and held until onReconnectSuccess, a failed schedule, a missing
     * scheduler or a terminal disconnect. While it is set, further triggers are dropped and
     * read-side losses go to onReconnectAgain instead.
     */
    private final AtomicBoolean isReconnecting = new AtomicBoolean(false);
    /**
     * One-way flag. beginTerminalDisconnect sets it and nothing in this class clears it, so a
     * client that has left, shut down or been kicked cannot connect again.
     */
    private final AtomicBoolean terminalDisconnect = new AtomicBoolean(false);
    /**
     * Listen thread of the current connection. clearListenThreadIfCurrent uses compare-and-set, so
     * an old thread that exits late cannot clear its replacement.
     */
    private final AtomicReference<Thread> listenThread = new AtomicReference<>();
    /**
     * Held for an entire frame, so the type byte, length and payload written by heartbeat,
     * network-thread and caller-thread writers never interleave.
     */
    private final Object tcpWriteLock = new Object();
    /**
     * Guards pendingReconnectFuture.
     */
    private final Object reconnectScheduleLock = new Object();
    /**
     * Volatile so the listen loop and the sender checks see changes made on other threads. Changes
     * go through transitionTo, except in closeConnection, which writes DISCONNECTED directly.
     */
    private volatile SignalingState signalingState = SignalingState.DISCONNECTED;

    // ==== ICE Candidate 缓存相关变量 ====
    private boolean hasReceivedIceCandidate = false;
    /**
     * Cap on candidates held before the join succeeds. When the cache is full the oldest is
     * dropped, so if 130 candidates arrive before the join, the first two are lost.
     */
    private static final int MAX_CACHED_ICE_CANDIDATES = 128;
    /**
     * Candidates produced before the state reports joined. It is guarded by cacheLock, drained by
     * flushIceCandidatesCache and emptied on every connect.
     */
    private final List<IceCandidate> iceCandidatesCache = new ArrayList<>();
    private final Object cacheLock = new Object();
    // ========================================

    // 关闭钩子
    private Thread shutdownHook;

    /**
     * Stores the endpoint, token and callbacks, loads the timing values, and registers a JVM
     * shutdown hook that runs closeConnection. The first closeConnection removes that hook again.
     */
    public SignalingClient(String serverIP, int serverPort, String token, VodkaNetConfigs netConfigs, SignalingCallback signalingCallback, String channelId, EventReporter eventReporter) {
        this.token = token;
        this.serverIP = serverIP;
        this.serverPort = serverPort;
        this.netConfigs = netConfigs;
        this.channelId = channelId;
        this.eventReporter = eventReporter;
        // Has to run before any connect, since it supplies the timeouts, delays and heartbeat
        // interval.
        handleTcpParams(netConfigs);

        this.signalingCallback = signalingCallback;

        // 添加关闭钩子
        try {
            this.shutdownHook = new Thread(this::closeConnection);
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        } catch (RuntimeException e) {
            // Registration can fail, for example with IllegalStateException once the JVM is
            // already shutting down. The client then works without a hook.
            Timber.tag(TAG).w(e, "Failed to add shutdown hook");
            this.shutdownHook = null;
        }
    }

    /**
     * Copies the timing values from the configuration. The configured retry count is read only for
     * the log line, and maxRetryCount is always reset to the unlimited sentinel.
     */
    private void handleTcpParams(VodkaNetConfigs netConfigs) {
        retryDelayMs = netConfigs.getTcpRetryDelayMs();
        maxRetryDelayMs = netConfigs.getTcpMaxRetryDelayMs();
        connectTimeoutMs = netConfigs.getTcpTimeout();
        heartbeatIntervalMs = netConfigs.getTcpHeartbeatInterval();

        int configuredRetries = netConfigs.getTcpRetries();
        maxRetryCount = UNLIMITED_RETRY_COUNT;

        Timber.tag(TAG).d(
                "SignalingClient: configuredRetries=%d, retryLimit=%s, retryDelayMs=%d, maxRetryDelayMs=%d, connectTimeoutMs=%d, heartbeatIntervalMs=%d",
                configuredRetries,
                "unlimited",
                retryDelayMs,
                maxRetryDelayMs,
                connectTimeoutMs,
                heartbeatIntervalMs
        );
    }

    /**
     * Synchronized, so concurrent callers apply SignalingState.transitionTo to the latest state
     * one at a time.
     */
    private synchronized void transitionTo(SignalingState nextState) {
        signalingState = SignalingState.transitionTo(signalingState, nextState);
    }

    /**
     * 1.建立TCP连接。2.发送认证信息。3.启动监听线程。4.启动心跳定时任务。
     */
    public void connectToSignalingServer() {
        // Used for the first connect and again by reconnectToServer on every attempt. Returning
        // normally means only that INIT was sent; onTcpConnected arrives later from the listen
        // thread.
        Timber.tag(TAG).d( "connectToSignalingServer called, state=%s", signalingState);

        if (terminalDisconnect.get()) {
            Timber.tag(TAG).w( "connectToSignalingServer ignored after terminal disconnect.");
            return;
        }

        // A client whose state already reports ready answers with JOIN_CHANNEL_ALREADY_CONNECTED
        // through onJoinResponse instead of opening a second socket.
        if (signalingState.isReady()) {
            Timber.tag(TAG).w( "TCP is already connected and ready.");
            BaseResult result = new BaseResult(ErrorCode.JOIN_CHANNEL_ALREADY_CONNECTED.getCode(),"Signaling service is already connected and ready.");
            signalingCallback.onJoinResponse(result, null);
            return;
        }

        // Validation comes before the scheduler is touched, so bad parameters leave an existing
        // connection and its tasks as they were.
        if (isEmpty(serverIP) || serverPort <= 0 || isEmpty(token)) {
            Timber.tag(TAG).e( "Invalid signaling params, ip=%s, port=%d, tokenEmpty=%s",
                    LogSanitizer.redactSensitiveLog(serverIP), serverPort, isEmpty(token));
            signalingCallback.onInitFailed(ErrorCode.INVALID_PARAMETER, "Invalid signaling parameters");
            return;
        }

        // Each connection gets a fresh scheduler. Shutting down the old one also cancels its
        // heartbeat, its silence check and any queued reconnect.
        stopSchedulerTasks();
        scheduler = createScheduler();

        // 连接前清理 ICE Candidate 缓存
        hasReceivedIceCandidate = false;
        // Candidates cached for an earlier connection are discarded. The received-candidate flag
        // is reset just above, so the join timeout applies again.
        synchronized (cacheLock) {
            iceCandidatesCache.clear();
        }

        transitionTo(SignalingState.CONNECTING);

        try {
            socket = new Socket();
            // Blocks the calling thread for up to connectTimeoutMs.
            socket.connect(new InetSocketAddress(serverIP, serverPort), connectTimeoutMs);
            // The read timeout makes the listen thread's read return every connectTimeoutMs even
            // without traffic. Each return lets the loop recheck the join timeout and its exit
            // conditions.
            socket.setSoTimeout(connectTimeoutMs); // 设置读取超时
            // leaveRoom or shutdown can run while connect blocks. In that case the new socket is
            // closed here instead of being used.
            if (terminalDisconnect.get()) {
                Timber.tag(TAG).d( "TCP connect completed after terminal disconnect, closing socket.");
                closeConnection();
                return;
            }
            outputStream = new DataOutputStream(socket.getOutputStream());
            inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

            // Sends the token and starts the listener and heartbeat on this same thread.
            tcpInit(token);

        } catch (IOException e) {
            // After a terminal disconnect a connect failure raises no callback; the state is
            // simply set back to DISCONNECTED.
            if (terminalDisconnect.get()) {
                Timber.tag(TAG).d( "connectToSignalingServer stopped after terminal disconnect: %s", redactedExceptionMessage(e));
                transitionTo(SignalingState.DISCONNECTED);
                return;
            }
            Timber.tag(TAG).e( "connectToSignalingServer failed: %s", redactedExceptionMessage(e));
            transitionTo(SignalingState.DISCONNECTED);
            // Only onInitFailed is raised. Within a reconnect cycle this path queues no further
            // attempt, so the next attempt depends on onReconnectAgain being called.
            signalingCallback.onInitFailed(ErrorCode.TCP_CONNECT_FAILED, "Failed to connect to signaling server");
        }
    }

    /**
     * Combines the logical state with the socket's own connected and not-closed flags; both must
     * agree.
     */
    public boolean isConnected() {
        return signalingState.isReady() && socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * 发送TCP认证包(token)
     *
     * @param token 客户端标识
     */
    public void tcpInit(String token) {
        // Timing starts before any check, so the failure path below also measures from this point.
        startSignalingLoginTime = System.currentTimeMillis();

        // A terminal disconnect between connect and this call closes the new socket without
        // sending INIT.
        if (terminalDisconnect.get()) {
            Timber.tag(TAG).d( "tcpInit ignored after terminal disconnect.");
            closeConnection();
            return;
        }

        try {
            // A missing stream or token is turned into an exception so it takes the same failure
            // path as a write error.
            if (outputStream == null || isEmpty(token)) {
                throw new IOException("Output stream or token is empty");
            }
            // The token is UTF-8 encoded, encrypted by EncryptionUtil and sent as one INIT frame:
            // a type byte, a 4-byte length and the ciphertext.
            byte[] encryptedPayload = EncryptionUtil.encrypt(token.getBytes("UTF-8"));
            sendTcpFrame(Common.EProtocol.Proto.INIT.getNumber(), encryptedPayload);
            // AUTHENTICATING is set only after the write succeeds. The listener started next moves
            // the state to READY when the reply to the first heartbeat arrives.
            transitionTo(SignalingState.AUTHENTICATING);

            startListenThread();
            // The heartbeat task fires its first beat at once, and the server's reply to it is
            // what the listen loop treats as login success.
            startHeartbeatTask();
        } catch (Exception e) {
            if (terminalDisconnect.get()) {
                Timber.tag(TAG).d( "tcpInit stopped after terminal disconnect: %s", redactedExceptionMessage(e));
                closeConnection();
                return;
            }
            // On failure the error is reported, a failed login event records the current retry
            // count, and the socket is closed. No reconnect is queued from here.
            String error = "tcpInit Failed:" + e.getMessage();
            Timber.tag(TAG).e( "%s", LogSanitizer.redactSensitiveLog(error));
            signalingCallback.onInitFailed(ErrorCode.SIGNALING_STREAM_INIT_FAILED, error);

            long duration = System.currentTimeMillis() - startSignalingLoginTime;
            if (eventReporter != null) {
                eventReporter.logEventSignalingLogin(channelId, serverIP, serverPort, duration, currentRetryCount, false);
            }

            closeConnection();
        }
    }

    /**
     * 请求加入频道
     */
    public void sendJoinRoomMessage(String channelId, SessionDescription sdp, boolean isMicrophoneClosed, ChannelType channelType) {
        // Unlike the other senders, this writes on the calling thread through sendMessage and does
        // not require the ready state. If the socket is not open, the request is dropped with only
        // a log and no callback.
        if (terminalDisconnect.get()) {
            Timber.tag(TAG).w( "sendJoinRoomMessage ignored after terminal disconnect.");
            return;
        }

        String localSdp = sdp == null ? null : sdp.description;
        // The Opus fmtp line is built from the configuration and appears only in the log line; the
        // join request does not carry it.
        String sdpFmtpLine = SDPModifyUtil.serializeFmtpValues(SDPModifyUtil.buildOpusFmtpValues(netConfigs));
        Timber.tag(TAG).d( "sendJoinRoomMessage() called with: channelId = [%s], sdp = [%s], isMicrophoneClosed = [%s], channelType = [%s], sdpFmtpLine = [%s]",
                channelId,
                LogSanitizer.redactSensitiveLog(localSdp),
                isMicrophoneClosed, channelType, sdpFmtpLine);

        // An empty channel id or SDP is answered at once with INVALID_PARAMETER, and the state is
        // left unchanged.
        if (isEmpty(channelId) || isEmpty(localSdp)) {
            BaseResult result = new BaseResult(ErrorCode.INVALID_PARAMETER.getCode(),"Channel ID or local SDP is empty");
            signalingCallback.onJoinResponse(result, null);
            return;
        }

        // Entering JOINING and stamping joinRequestTime arms the listen loop's 10 s wait for a
        // remote ICE candidate.
        transitionTo(SignalingState.JOINING);
        joinRequestTime = System.currentTimeMillis();

        Common.EVoiceService.ChannelType protoChannelType;
        // Any value other than SFU, including null, maps to MCU.
        if (channelType == ChannelType.SFU) {
            protoChannelType = Common.EVoiceService.ChannelType.ChannelType_SFU;
        } else {
            protoChannelType = Common.EVoiceService.ChannelType.ChannelType_MCU;
        }

        Common.RTCSessionDescription offerSdp = Common.RTCSessionDescription.newBuilder()
                .setType(Common.EVoiceService.SDP.SDP_OFFER)
                .setSdp(localSdp).build();

        Signalingservice.JoinChannelReq joinReq = Signalingservice.JoinChannelReq.newBuilder()
                .setChannelId(channelId)
                .setOffer(offerSdp)
                .setMicrophoneIsClose(isMicrophoneClosed)
                .setChannelType(protoChannelType)
                .setClientTimestamp((int) (System.currentTimeMillis() / 1000))
                .build();

        try {
            sendMessage(Signalingservice.ESignaling.Proto.Proto_JOIN_Channel, joinReq.toByteString());
        } catch (Exception e) {
            Timber.tag(TAG).e( "Failed to send join room request: %s", redactedExceptionMessage(e));
            BaseResult result = new BaseResult(ErrorCode.TCP_MESSAGE_SEND_FAILED.getCode(),"Failed to send join room request, " + e.getMessage());
            signalingCallback.onJoinResponse(result, null);
        }
    }

    /**
     * 更新SDP,存在ICE重启场景
     */
    public void updateIceRestartSdp(SessionDescription sdp) {
        // An ICE-restart offer goes out as UPDATE_SDP with type SDP_OFFER. The server's answer
        // comes back through onUpdateSdpResponse, or through onUpdateSdpFailure when ret is
        // non-zero.
        sendUpdateSdp(sdp, Common.EVoiceService.SDP.SDP_OFFER);
    }

    /**
     * An empty SDP is skipped with only a log. Otherwise the request goes through
     * sendMessageSafely, which refuses to send unless the state reports ready.
     */
    private void sendUpdateSdp(SessionDescription sdp, Common.EVoiceService.SDP type) {
        String sdpDescription = sdp == null ? null : sdp.description;
        Timber.tag(TAG).d( "sendUpdateSdp() called with: type = [%s], sdp = [%s]",
                type,
                LogSanitizer.redactSensitiveLog(sdpDescription));

        if (isEmpty(sdpDescription)) {
            Timber.tag(TAG).w( "sendUpdateSdp skipped: SDP is empty");
            return;
        }
        Common.RTCSessionDescription offerSdp = Common.RTCSessionDescription.newBuilder()
                .setType(type)
                .setSdp(sdpDescription).build();
        Signalingservice.UpdateSDPReq updateSdpReq = Signalingservice.UpdateSDPReq.newBuilder()
                .setOffer(offerSdp)
                .build();

        sendMessageSafely(Signalingservice.ESignaling.Proto.Proto_UPDATE_SDP, updateSdpReq.toByteString());
    }

    /**
     * 服务端更新SDP请求的回复
     */
    public void updateServerSdp(String sdp) {
        // Replies to a server-initiated SDP update. The local answer travels in the request's
        // offer field with type SDP_ANSWER, under the SERVER_UPDATE_SDP command.
        Timber.tag(TAG).d( "updateServerSdp() called with: sdp = [%s]",
                LogSanitizer.redactSensitiveLog(sdp));

        if (isEmpty(sdp)) {
            Timber.tag(TAG).w( "updateServerSdp skipped: SDP is empty");
            return;
        }

        Common.RTCSessionDescription offerSdp = Common.RTCSessionDescription.newBuilder()
                .setType(Common.EVoiceService.SDP.SDP_ANSWER)
                .setSdp(sdp).build();
        Signalingservice.UpdateSDPReq updateSdpReq = Signalingservice.UpdateSDPReq.newBuilder()
                .setOffer(offerSdp)
                .build();

        sendMessageSafely(Signalingservice.ESignaling.Proto.Proto_SERVER_UPDATE_SDP, updateSdpReq.toByteString());
    }

    /**
     * 退出房间
     */
    public void leaveRoom() {
        // The terminal flag is set first, so reads, heartbeats and reconnects already in flight
        // stop acting on the connection before it is torn down.
        beginTerminalDisconnect("leaveRoom");
        stopSchedulerTasks(); // 停止所有定时任务
        cleanUpAfterLeave(); // 清理连接和状态
    }

    /**
     * 清理连接
     */
    private void cleanUpAfterLeave() {
        // onLeave fires only after the socket is closed, and both steps run on the main thread,
        // not on the caller's thread.
        ThreadUtil.runOnMainThread(() -> {
            closeConnection();
            signalingCallback.onLeave();
        });
    }

    // ==========================================================
    // ---  发送 WebRTC 服务 消息 ---
    // ==========================================================
    /**
     * 收集并发送 ICE 候选给房间内的其他对等端。(带缓存机制)
     */
    public void sendIceCandidate(IceCandidate candidate) {
        // Invalid candidates are dropped before they reach the cache. Until the state reports
        // joined, candidates are held instead of sent. The state check and the add share cacheLock
        // with flushIceCandidatesCache, so a candidate is never added after the cache has been
        // drained.
        if (!isValidIceCandidate(candidate)) {
            Timber.tag(TAG).w( "Invalid ICE candidate, skip send");
            return;
        }

        synchronized (cacheLock) {
            if (!signalingState.isJoined()) {
                if (iceCandidatesCache.size() >= MAX_CACHED_ICE_CANDIDATES) {
                    // Drops the oldest entry so the cache never grows beyond
                    // MAX_CACHED_ICE_CANDIDATES.
                    iceCandidatesCache.remove(0);
                }
                iceCandidatesCache.add(candidate);
                Timber.tag(TAG).d( "Caching ICE candidate (Join response not ready). Cache size: %d",
                        iceCandidatesCache.size());
                return;
            }
        }

        // Sending happens outside cacheLock; sendMessageSafely hands the write to the network
        // thread.
        sendIceCandidateInternal(candidate);
    }

    /**
     * Copies and clears the cache under the lock, then sends the copies in their original order
     * outside it. Candidates that arrive meanwhile see the joined state and go straight out.
     */
    private void flushIceCandidatesCache() {
        Timber.tag(TAG).d( "Flushing ICE candidate cache (TCP is now ready).");
        List<IceCandidate> toSend;
        synchronized (cacheLock) {
            if (iceCandidatesCache.isEmpty()) return;
            toSend = new ArrayList<>(iceCandidatesCache);
            iceCandidatesCache.clear();
        }
        for (IceCandidate candidate : toSend) {
            sendIceCandidateInternal(candidate);
        }
    }

    /**
     * Builds a TrickleReq from the candidate's sdp, sdpMid and line index. serverUrl, or an empty
     * string when it is null, goes into the username-fragment field.
     */
    private void sendIceCandidateInternal(IceCandidate candidate) {
        if (!isValidIceCandidate(candidate)) return;

        Timber.tag(TAG).d( "Sending ICE candidate: %s, sdpMid: %s, sdpMLineIndex: %d, serverUrl: %s",
                LogSanitizer.redactSensitiveLog(candidate.sdp),
                candidate.sdpMid, candidate.sdpMLineIndex,
                LogSanitizer.redactSensitiveLog(candidate.serverUrl));

        Common.ICECandidateInit iceCandidateInit = Common.ICECandidateInit.newBuilder()
                .setCandidate(candidate.sdp)
                .setSdpMid(candidate.sdpMid)
                .setSdpMLineIndex(candidate.sdpMLineIndex)
                .setUsernameFragment(candidate.serverUrl == null ? "" : candidate.serverUrl)
                .build();
        Signalingservice.TrickleReq trickleReq = Signalingservice.TrickleReq.newBuilder()
                .setIceCandidateInit(iceCandidateInit)
                .build();

        sendMessageSafely(Signalingservice.ESignaling.Proto.Proto_TRICKLE, trickleReq.toByteString());
    }

    /**
     * Like the other notification senders below, this goes through sendMessageSafely and raises
     * onTcpError when the state is not ready.
     */
    public void sendMicrophoneState(boolean isMicrophoneOn) {
        Timber.tag(TAG).d( "sendMicrophoneState() called with: isMicrophoneOn = [%s]", isMicrophoneOn);
        Signalingservice.ChangeMicrophoneStatusReq changeMicrophoneStatusReq = Signalingservice.ChangeMicrophoneStatusReq.newBuilder()
                .setIsOpen(isMicrophoneOn).build();
        sendMessageSafely(Signalingservice.ESignaling.Proto.Proto_CHANGE_MICROPHONE_STATUS, changeMicrophoneStatusReq.toByteString());
    }

    public void sendSpeakerMuteState(boolean isMute) {
        Timber.tag(TAG).d( "sendSpeakerMuteState() called with: isMute = [%s]", isMute);
        Signalingservice.ChangeSpeakerMuteStatusReq changeSpeakerMuteStatusReq = Signalingservice.ChangeSpeakerMuteStatusReq.newBuilder()
                .setIsMute(isMute).build();
        sendMessageSafely(Signalingservice.ESignaling.Proto.Proto_CHANGE_SPEAKER_MUTE_STATUS, changeSpeakerMuteStatusReq.toByteString());
    }

    /**
     * onMute fires right after the request is handed to sendMessageSafely, with the sanitized
     * list. It does not wait for a server reply and fires even when the send was refused.
     */
    public void muteMember(List<String> userIds) {
        userIds = sanitizeUserIds(userIds);
        Signalingservice.ChannelMuteReq req = Signalingservice.ChannelMuteReq.newBuilder()
                .addAllAccountIds(userIds).build();
        sendMessageSafely(Signalingservice.ESignaling.Proto.Proto_MUTE, req.toByteString());
        signalingCallback.onMute(userIds);
    }

    /**
     * Mirrors muteMember: onUnMute fires immediately with the sanitized list, whatever the send
     * outcome.
     */
    public void unMuteMember(List<String> userIds) {
        userIds = sanitizeUserIds(userIds);
        Signalingservice.ChannelUnMuteReq req = Signalingservice.ChannelUnMuteReq.newBuilder()
                .addAllAccountIds(userIds).build();
        sendMessageSafely(Signalingservice.ESignaling.Proto.Proto_UNMUTE, req.toByteString());
        signalingCallback.onUnMute(userIds);
    }

    public void reportUser(List<String> userIds) {
        userIds = sanitizeUserIds(userIds);
        Signalingservice.ChannelReportReq req = Signalingservice.ChannelReportReq.newBuilder()
                .addAllAccountIds(userIds).build();
        sendMessageSafely(Signalingservice.ESignaling.Proto.Proto_REPORT, req.toByteString());
    }

    /**
     * isAll is sent together with the list. An empty list, or one whose ids were all blank, still
     * produces a request.
     */
    public void setVoiceReceivers(List<String> userIds, boolean isAll) {
        userIds = sanitizeUserIds(userIds);
        Signalingservice.SetReceiverReq req = Signalingservice.SetReceiverReq.newBuilder()
                .addAllAccountIds(userIds).setIsAll(isAll).build();
        sendMessageSafely(Signalingservice.ESignaling.Proto.Proto_SET_RECEIVER, req.toByteString());
    }

    /**
     * Null or empty input gives an empty list, and a single element is checked without looping.
     * Callers receive either the original list or a new one.
     */
    private static List<String> sanitizeUserIds(List<String> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return Collections.emptyList();
        }
        if (userIds.size() == 1) {
            String userId = userIds.get(0);
            return userId != null && !userId.isEmpty()
                    ? Collections.singletonList(userId)
                    : Collections.emptyList();
        }

        // Copying is lazy: nothing is allocated until the first null or empty id. For example, [a,
        // "", b] copies a when index 1 is reached, skips the blank and appends b, giving [a, b]. A
        // list with no blanks comes back as the same instance.
        List<String> sanitized = null;
        for (int i = 0; i < userIds.size(); i++) {
            String userId = userIds.get(i);
            if (userId == null || userId.isEmpty()) {
                if (sanitized == null) {
                    sanitized = new ArrayList<>(userIds.size());
                    for (int j = 0; j < i; j++) {
                        sanitized.add(userIds.get(j));
                    }
                }
                continue;
            }
            if (sanitized != null) {
                sanitized.add(userId);
            }
        }
        return sanitized != null ? sanitized : userIds;
    }

    /**
     * A null list is sent as empty. Unlike the user-id senders, channel mates are not sanitized.
     */
    public void syncSpeakingStatus(boolean isSpeaking, List<String> channelMates) {
        Timber.tag(TAG).d( "syncSpeakingStatus() called with: isSpeaking = [%s]", isSpeaking);
        Signalingservice.SyncSpeakingStatusReq req = Signalingservice.SyncSpeakingStatusReq.newBuilder()
                .setIsSpeaking(isSpeaking)
                .addAllChannelMates(channelMates == null ? Collections.emptyList() : channelMates)
                .build();
        sendMessageSafely(Signalingservice.ESignaling.Proto.Proto_SYNC_SPEAKING_STATUS, req.toByteString());
    }

    public void reportMetrics(float delay, float dropRate, float jitter) {
        Timber.tag(TAG).d( "reportMetrics() called with: delay = [%s], dropRate = [%s], jitter = [%s]", delay, dropRate, jitter);
        Signalingservice.ReportMetricsReq req = Signalingservice.ReportMetricsReq.newBuilder()
                .setDelay(delay).setDropRate(dropRate).setJitter(jitter).build();
        sendMessageSafely(Signalingservice.ESignaling.Proto.Proto_REPORT_METRICS, req.toByteString());
    }

    /**
     * 发送 TCP 消息（仅处理数据包发送逻辑）
     */
    private void sendMessage(Signalingservice.ESignaling.Proto proto, ByteString payloadBytes) throws Exception {
        // A null proto throws, a null payload is treated as empty, and a closed socket returns
        // silently. Otherwise the command and payload are wrapped in a ProtoReq, encrypted as a
        // whole and framed as a SIGNALING frame.
        if (proto == null) {
            throw new IllegalArgumentException("proto is null");
        }
        if (payloadBytes == null) {
            payloadBytes = ByteString.EMPTY;
        }

        Timber.tag(TAG).d( "sendMessage() called with: proto = [%s], payloadBytes = [%d]",
                proto.name(), payloadBytes.size());

        // Returns normally here, so callers see no error when the socket is down.
        if (!isSocketConnected()) {
            Timber.tag(TAG).w( "Socket is not connected, cannot send message: %s", proto.name());
            return;
        }

        // 构建请求和加密
        byte[] encryptedPayload = EncryptionUtil.encrypt(
                Common.ProtoReq.newBuilder()
                        .setCmd(proto.getNumber())
                        .setData(payloadBytes)
                        .build()
                        .toByteArray()
        );

        sendTcpFrame(Common.EProtocol.Proto.SIGNALING.getNumber(), encryptedPayload);
    }

    /**
     * Frame layout: one byte from protocolNumber (only its low 8 bits), then, for a non-empty
     * payload only, a 4-byte big-endian length and the payload. A heartbeat is therefore a single
     * byte, which is why the listen loop reads no length after HEARTBEAT.
     */
    private void sendTcpFrame(int protocolNumber, byte[] payload) throws IOException {
        synchronized (tcpWriteLock) {
            // The field is read once inside the lock, so closeConnection nulling it mid-frame
            // cannot cause a null dereference. A stream closed underneath throws IOException
            // instead.
            DataOutputStream currentOutputStream = outputStream;
            if (currentOutputStream == null) {
                Timber.tag(TAG).e(
                        "Output stream is null, skip tcp frame: protocol=%d, payloadBytes=%d",
                        protocolNumber, payload == null ? 0 : payload.length);
                // Returns without an exception, so a heartbeat sent with no stream neither fails
                // nor triggers a reconnect.
                return;
            }
            currentOutputStream.writeByte(protocolNumber);
            if (payload != null && payload.length > 0) {
                currentOutputStream.writeInt(payload.length);
                currentOutputStream.write(payload);
            }
            currentOutputStream.flush();
        }
    }

    /**
     * 安全发送消息到 Signaling 服务
     * 检查连接状态并在网络线程发送
     */
    private void sendMessageSafely(Signalingservice.ESignaling.Proto proto, ByteString payloadBytes) {
        // Checks run on the caller's thread. A null proto or a terminal state drops the message
        // silently, and a state that is not ready raises onTcpError at once. The write runs later
        // on the network thread, and failures there also become onTcpError unless a terminal
        // disconnect happened in the meantime.
        if (proto == null) {
            Timber.tag(TAG).e( "Cannot send null proto");
            return;
        }

        if (terminalDisconnect.get()) {
            Timber.tag(TAG).w( "Cannot send message after terminal disconnect: %s", proto.name());
            return;
        }

        if (!signalingState.isReady()) {
            String msg = "TCP connection is not established. Cannot send message:" + proto.name();
            Timber.tag(TAG).e( "%s", msg);
            signalingCallback.onTcpError(ErrorCode.TCP_MESSAGE_SEND_FAILED, msg);
            return;
        }

        ThreadUtil.runOnNetworkThread(() -> {
            // Rechecked because leaveRoom or shutdown may run between queuing and execution.
            if (terminalDisconnect.get()) {
                return;
            }
            try {
                sendMessage(proto, payloadBytes);
            } catch (Exception e) {
                if (terminalDisconnect.get()) {
                    return;
                }
                String errorMessage = (e.getMessage() != null) ? e.getMessage() : "Unknown error";
                Timber.tag(TAG).e( "Failed to send tcp message, proto = %s, error: %s",
                        proto.name(), LogSanitizer.redactSensitiveLog(errorMessage));
                signalingCallback.onTcpError(ErrorCode.TCP_MESSAGE_SEND_FAILED, "Failed to send tcp message, " +
                        "proto = " + proto.name() + ", error: " + errorMessage);
            }
        });
    }


    /**
     * 启动 TCP 消息监听线程，并进行异常处理。
     */
    private void startListenThread() {
        // Only one listener per connection: an older thread that is still alive is interrupted. It
        // also exits by itself once the socket and stream fields no longer match the copies it
        // captured.
        Thread existingThread = listenThread.get();
        if (existingThread != null && existingThread.isAlive()) {
            Timber.tag(TAG).w( "Replacing active TCP listen thread");
            existingThread.interrupt();
        }

        // The finally block clears the shared reference only if it still points at this thread, so
        // a replacement started meanwhile keeps its entry.
        Thread newListenThread = new Thread(() -> {
            try {
                listenForTcpMessages();
            } finally {
                clearListenThreadIfCurrent();
            }
        }, "VodkaTcpListen");
        // Daemon, so a read blocked on the socket cannot keep the JVM alive.
        newListenThread.setDaemon(true);
        listenThread.set(newListenThread);
        newListenThread.start();
    }

    /**
     * Clears the reference and interrupts the thread, except when the listen thread is closing its
     * own connection (join timeout, kick). The interrupt does not unblock a socket read; closing
     * the input stream in closeConnection is what makes a blocked read throw.
     */
    private void stopListenThread() {
        Thread current = listenThread.getAndSet(null);
        if (current != null && current != Thread.currentThread()) {
            current.interrupt();
        }
    }

    private void clearListenThreadIfCurrent() {
        listenThread.compareAndSet(Thread.currentThread(), null);
    }

    /**
     * 监听 TCP Socket 的输入流，接收来自信令服务器的响应。
     * 包含对JOIN响应和多种错误（超时、断连）的处理。
     */
    private void listenForTcpMessages() {
        // Captures the connection, so that a reconnect replacing socket and inputStream makes this
        // loop stop instead of reading from the new stream.
        Socket currentSocket = socket;
        DataInputStream currentInputStream = inputStream;
        if (currentSocket == null || currentInputStream == null) {
            Timber.tag(TAG).w( "listenForTcpMessages skipped: socket or inputStream is null");
            return;
        }

        Timber.d("listenForTcpMessages, Socket connected: %s", currentSocket.isConnected());
        try {
            // Loops while the client is not terminal, this listener is still current and the state
            // is one the listener serves. Each pass first checks the join timeout, then reads and
            // handles one frame.
            while (!terminalDisconnect.get() && isCurrentConnection(currentSocket, currentInputStream) && signalingState.isListening()) {
                SignalingState stateSnapshot = signalingState;
                if (stateSnapshot.isInJoinFlow()) {
                    long currentTime = System.currentTimeMillis();
                    long elapsed = currentTime - joinRequestTime;
                    // Example: a join is sent at time t and read timeouts wake the loop every
                    // connectTimeoutMs. At the first pass after t + 10000 ms with no TRICKLE
                    // received, the join fails. Once the state is JOINED the failure is reported
                    // as a missing remote candidate; before that, as a missing join response.
                    if (elapsed > 10000 && !hasReceivedIceCandidate) {
                        Timber.tag(TAG).d( "Waiting for ICE Candidate timeout: %d ms", elapsed);
                        if (stateSnapshot.isJoined()) {
                            handleJoinFlowFailure(ErrorCode.JOIN_CHANNEL_REMOTE_TRICKLE_NOT_RECEIVED,
                                    "Did not receive remote ICE Candidate in time.");
                        } else {
                            handleJoinFlowFailure(ErrorCode.JOIN_CHANNEL_REMOTE_SDP_NOT_RECEIVED,
                                    "Did not receive Join response in time.");
                        }
                        // The listener closes its own connection and exits. Any retry comes from
                        // the reconnect that handleJoinFlowFailure has just started or queued.
                        closeConnection();
                        return;
                    }
                }

                int protocolType;
                try {
                    protocolType = currentInputStream.read();
                } catch (SocketTimeoutException ignored) {
                    // A read timeout only means no data arrived within connectTimeoutMs. Looping
                    // back rechecks the exit conditions and the join timeout.
                    continue;
                }
                // A return value of -1 is an orderly close by the server. It leads to a reconnect
                // only if this listener is still the current one and the client is not terminal.
                if (protocolType == -1) {
                    Timber.tag(TAG).w( "End of stream reached, server closed connection.");
                    if (shouldHandleReadSideDisconnect(currentSocket, currentInputStream)) {
                        handleReadSideDisconnect();
                    }
                    return;
                }
                // Heartbeat frames carry no length or payload, and every reply restarts the
                // silence watchdog.
                if (protocolType == Common.EProtocol.Proto.HEARTBEAT.getNumber()) {
                    // 处理心跳包
                    Timber.tag(TAG).v( "Received heartbeat response.");
                    checkServerHeartbeatDelay();
                    // The first heartbeat reply while the state is not ready counts as the login
                    // acknowledgement. The state moves to READY, onTcpConnected fires, and a
                    // successful login event records the elapsed time and retry count.
                    if (!signalingState.isReady()) {
                        // Stops a heartbeat that races with a close or replacement from marking a
                        // dead connection ready.
                        if (terminalDisconnect.get() || !isCurrentConnection(currentSocket, currentInputStream)) {
                            Timber.tag(TAG).d( "Ignoring heartbeat from inactive TCP connection.");
                            return;
                        }
                        transitionTo(SignalingState.READY);
                        Timber.tag(TAG).d( "TCP connection established, notifying callback.");

                        signalingCallback.onTcpConnected();

                        long duration = System.currentTimeMillis() - startSignalingLoginTime;
                        if (eventReporter != null) {
                            eventReporter.logEventSignalingLogin(channelId, serverIP, serverPort, duration, currentRetryCount, true);
                        }
                    }
                    continue;
                }

                // Every non-heartbeat frame starts with a 4-byte big-endian length. A read timeout
                // thrown here is not covered by the inner catch; it reaches the IOException branch
                // below and is treated as a lost connection.
                int length = currentInputStream.readInt();
                Timber.tag(TAG).d( "Received message: protocol=%d, length=%d", protocolType, length);
                // Lengths outside 1 to 10 * 1024 * 1024 (10485760) bytes are rejected before any
                // buffer is allocated.
                if (length <= 0 || length > 10 * 1024 * 1024) {
                    Timber.tag(TAG).e( "Invalid message length: %d, skipping.", length);
                    continue;
                }

                byte[] payload = new byte[length];
                // readFully waits for the whole payload. A stream that ends partway through throws
                // EOFException.
                currentInputStream.readFully(payload);
                // Rechecked after the possibly long read, so a message from a connection that has
                // since been replaced or closed is not dispatched.
                if (terminalDisconnect.get() || !isCurrentConnection(currentSocket, currentInputStream)) {
                    Timber.tag(TAG).d( "Ignoring TCP message from inactive connection.");
                    return;
                }
                checkServerHeartbeatDelay();

                // 解析消息体。并处理（11：账号协议，40：信令协议）
                Common.MessageNotify message = Common.MessageNotify.parseFrom(EncryptionUtil.decrypt(payload));
                // Decryption and parsing run on this thread just above. A protobuf parse failure
                // is an IOException, so it ends the loop through the connection-lost branch rather
                // than the generic handler.
                if (protocolType == Common.EProtocol.Proto.ACCOUNT.getNumber()) {
                    handleAccountMessage(message);
                } else if (protocolType == Common.EProtocol.Proto.SIGNALING.getNumber()) {
                    handleSignalingMessage(message);
                } else {
                    Timber.e( "Received unexpected protocol byte: %d", protocolType);
                    Timber.e( "Received unexpected bytes: %s", Arrays.toString(payload));
                }
            }

            Timber.d("listenTcp- Exiting listen loop, state=%s", signalingState);

        } catch (EOFException e) {
            // A listener whose connection was closed on purpose or replaced only logs its
            // exception. Otherwise EOF and I/O errors start a reconnect cycle or count as a failed
            // attempt within one.
            if (!shouldHandleReadSideDisconnect(currentSocket, currentInputStream)) {
                Timber.tag(TAG).d("listenTcp- Stream closed due to active disconnect (EOFException).");
            } else {
                Timber.e("listenTcp- Unexpected end of stream (readFully): %s", redactedExceptionMessage(e));
                handleReadSideDisconnect();
            }
        } catch (IOException e) {
            if (!shouldHandleReadSideDisconnect(currentSocket, currentInputStream)) {
                Timber.tag(TAG).d("listenTcp- Stream closed due to active disconnect.");
            } else {
                Timber.e("listenTcp- Connection lost: %s", redactedExceptionMessage(e));
                handleReadSideDisconnect();
            }
        } catch (Exception e) {
            // Any other exception, for example a runtime failure in decryption or in a callback,
            // is reported through onTcpError. It ends this listener without a reconnect being
            // started from here.
            if (!shouldHandleReadSideDisconnect(currentSocket, currentInputStream)) {
                Timber.tag(TAG).d( "listenTcp- Exception after active disconnect: %s", redactedExceptionMessage(e));
            } else {
                Timber.e("listenTcp- Failed to process message: %s", redactedExceptionMessage(e));
                signalingCallback.onTcpError(ErrorCode.TCP_MESSAGE_RECEIVE_FAILED, "Failed to process message, " + e.getMessage());
            }
        }
    }

    /**
     * Identity comparison against the live fields. After closeConnection both fields are null, so
     * every earlier listener counts as stale.
     */
    private boolean isCurrentConnection(Socket currentSocket, DataInputStream currentInputStream) {
        return currentSocket == socket && currentInputStream == inputStream;
    }

    /**
     * A read-side failure is acted on only when the client is not terminal, the listener is still
     * current and the state is one the listener serves. Failures caused by a local close, which
     * nulls the socket and stream, are therefore ignored.
     */
    private boolean shouldHandleReadSideDisconnect(Socket currentSocket, DataInputStream currentInputStream) {
        if (terminalDisconnect.get()) {
            return false;
        }
        if (!isCurrentConnection(currentSocket, currentInputStream)) {
            Timber.tag(TAG).d( "Ignoring stale TCP listener disconnect.");
            return false;
        }
        return signalingState.isListening();
    }

    /**
     * Inside a reconnect cycle a lost connection counts as a failed attempt, which lengthens the
     * delay through onReconnectAgain. Outside a cycle it starts a new one.
     */
    private void handleReadSideDisconnect() {
        if (terminalDisconnect.get()) {
            Timber.tag(TAG).d( "Ignoring read-side disconnect after terminal disconnect.");
            return;
        }
        if (isReconnecting.get()) {
            onReconnectAgain();
        } else {
            triggerReconnect();
        }
    }

    /**
     * A join-flow failure does not reach the application as an error. Both paths call
     * onBeforeReconnectRetry and then retry, and the error code reaches only the log.
     */
    private void handleJoinFlowFailure(ErrorCode errorCode, String errorMessage) {
        if (terminalDisconnect.get()) {
            Timber.tag(TAG).d( "Ignoring join flow failure after terminal disconnect.");
            return;
        }
        if (isReconnecting.get()) {
            Timber.tag(TAG).w( "Reconnect flow failed during join stage: %s",
                    LogSanitizer.redactSensitiveLog(errorMessage));
            // reconnect 中只重试，不触发应用层 onError
            signalingCallback.onBeforeReconnectRetry();
            onReconnectAgain();
            return;
        }

        Timber.tag(TAG).w(
                "Initial join flow failed, triggering reconnect. code=%s, message=%s",
                errorCode, LogSanitizer.redactSensitiveLog(errorMessage)
        );
        signalingCallback.onBeforeReconnectRetry();
        // No socket is closed here. reconnectToServer closes the connection when the scheduled
        // attempt runs, unless the caller has already closed it.
        transitionTo(SignalingState.DISCONNECTED);
        triggerReconnect();
    }

    /**
     * Any frame on the ACCOUNT protocol is treated as a kick: the client goes terminal, closes and
     * reports onKickoff. Known kick commands map to SDK error codes with fixed messages; any other
     * command is passed on as its raw number, named by its enum or as "Unknown command".
     */
    private void handleAccountMessage(Common.MessageNotify message) {
        if (message == null) return;

        Timber.d("Received ACCOUNT protocol message: %s", message.getProtocol());

        // The terminal flag is set first, so the close below, run on the listen thread itself, is
        // not seen as a lost connection and starts no reconnect.
        beginTerminalDisconnect("account protocol");
        stopSchedulerTasks();
        closeConnection();
        Account.EAccount.Proto protoEnum = Account.EAccount.Proto.forNumber(message.getCmd());
        String protoName = protoEnum != null ? protoEnum.name() : "Unknown command";
        int errorCode = message.getCmd();
        if (errorCode == Account.EAccount.Proto.Proto_KICK_MULTI_LOGIN_VALUE) {
            errorCode = ErrorCode.ACCOUNT_MULTI_LOGIN.getCode();
            protoName = "Account multi login";
        } else if (errorCode == Account.EAccount.Proto.Proto_KICK_INVALID_CLIENT_VALUE) {
            errorCode = ErrorCode.ACCOUNT_INVALID_CLIENT.getCode();
            protoName = "Invalid client version";
        } else if (errorCode == Account.EAccount.Proto.Proto_KICK_IN_BLACKLIST_VALUE) {
            errorCode = ErrorCode.ACCOUNT_IN_BLACKLIST.getCode();
            protoName = "Account is in blacklist";
        } else if (errorCode == Account.EAccount.Proto.Proto_KICK_LEVEL_UP_VALUE) {
            errorCode = ErrorCode.ACCOUNT_LEVEL_UP.getCode();
            protoName = "Account level up";
        } else if (errorCode == Account.EAccount.Proto.Proto_KICK_ROLE_CHANGED_VALUE) {
            errorCode = ErrorCode.ACCOUNT_ROLE_CHANGED.getCode();
            protoName = "Account role changed";
        }
        signalingCallback.onKickoff(errorCode, protoName);
    }

    /**
     * Dispatches on cmd. ret is passed only to the join, trickle and update-SDP handlers;
     * notifications are parsed and forwarded whatever their ret. A content parse failure becomes
     * onTcpError with TCP_MESSAGE_PARSE_FAILED, and the listen loop carries on with the next
     * frame.
     */
    private void handleSignalingMessage(Common.MessageNotify message) {
        if (message == null) return;

        long accountId = message.getAccountId();
        int protocol = message.getProtocol();
        int ret = message.getRet();
        int cmd = message.getCmd();
        ByteString content = message.getContent();
        String proto = Signalingservice.ESignaling.Proto.forNumber(cmd) != null ? Signalingservice.ESignaling.Proto.forNumber(cmd).name() : "Unknown Command";

        Timber.tag(TAG).d( "Received tcp message:commandName=%s, accountId=%d, protocol=%d, ret=%d, cmd=%d, contentBytes=%d",
                proto, accountId, protocol, ret, cmd, content.size()
        );

        try {
            switch (cmd) {
                case Signalingservice.ESignaling.Proto.Proto_JOIN_Channel_VALUE:
                    onJoinChannelResponse(message, ret);
                    break;
                case Signalingservice.ESignaling.Proto.Proto_TRICKLE_VALUE:
                    onTrickleMessage(message, ret);
                    break;
                case Signalingservice.ESignaling.Proto.Proto_UPDATE_SDP_VALUE:
                    onUpdateSdpResponse(message, ret);
                    break;
                case Signalingservice.ESignaling.Proto.Proto_OTHER_MUTE_VALUE: {
                    Signalingservice.OtherMuteNfy muteNfy = Signalingservice.OtherMuteNfy.parseFrom(message.getContent());
                    signalingCallback.onMuted(muteNfy.getAccountId());
                    break;
                }
                case Signalingservice.ESignaling.Proto.Proto_OTHER_UNMUTE_VALUE: {
                    Signalingservice.OtherUnMuteNfy unMuteNfy = Signalingservice.OtherUnMuteNfy.parseFrom(message.getContent());
                    signalingCallback.onUnMuted(unMuteNfy.getAccountId());
                    break;
                }
                case Signalingservice.ESignaling.Proto.Proto_OTHER_JOIN_CHANNEL_VALUE: {
                    Signalingservice.OtherJoinChannelNty joinChannelNty = Signalingservice.OtherJoinChannelNty.parseFrom(message.getContent());
                    signalingCallback.onMemberJoin(joinChannelNty.getAccountId(), joinChannelNty.getPlatform());
                    break;
                }
                case Signalingservice.ESignaling.Proto.Proto_OTHER_SYNC_SPEAKING_STATUS_VALUE: {
                    Signalingservice.OtherSyncSpeakingStatusNty speakingStatusNty = Signalingservice.OtherSyncSpeakingStatusNty.parseFrom(message.getContent());
                    Timber.d("Member %s speaking status changed: isSpeaking=%s", speakingStatusNty.getAccountId(), speakingStatusNty.getIsSpeaking());
                    signalingCallback.onMemberSpeakingStatusChanged(speakingStatusNty.getAccountId(), speakingStatusNty.getIsSpeaking());
                    break;
                }
                case Signalingservice.ESignaling.Proto.Proto_OTHER_LEAVE_CHANNEL_VALUE: {
                    Signalingservice.OtherLeaveChannelNty leaveNty = Signalingservice.OtherLeaveChannelNty.parseFrom(message.getContent());
                    int reasonCode = leaveNty.getReason().getNumber(); // 获取枚举数字值
                    Timber.d("User %s left the channel, reason code: %d", leaveNty.getAccountId(), reasonCode);
                    signalingCallback.onMemberLeave(leaveNty.getAccountId(), reasonCode); // 传递原因码
                    break;
                }
                case Signalingservice.ESignaling.Proto.Proto_SERVER_UPDATE_SDP_VALUE: {
                    Signalingservice.UpdateSDPReq serverUpdateSDPReq = Signalingservice.UpdateSDPReq.parseFrom(message.getContent());
                    signalingCallback.onServerUpdatedSdpReq(serverUpdateSDPReq);
                    break;
                }
                case Signalingservice.ESignaling.Proto.Proto_REPORTED_VALUE:
                    onReportedNty(message);
                    break;
                default:
                    Timber.w("Unhandled command: %d", cmd);
            }
        } catch (InvalidProtocolBufferException e) {
            Timber.e( "Failed to parse message content: %s", redactedExceptionMessage(e));
            signalingCallback.onTcpError(ErrorCode.TCP_MESSAGE_PARSE_FAILED, "Failed to parse message content, " + e.getMessage());
        }
    }

    /**
     * Handles its own parse error and only logs it, so a malformed report notification raises no
     * onTcpError.
     */
    private void onReportedNty(Common.MessageNotify message) {
        try {
            Signalingservice.ReportedNty reportedNty = Signalingservice.ReportedNty.parseFrom(message.getContent());
            String reporter = reportedNty.getReporter();
            Timber.tag(TAG).d( "Report ED Nty received: reporter=%s", reporter);
            signalingCallback.onReported(reporter);
        } catch (InvalidProtocolBufferException e) {
            Timber.tag(TAG).e( "Failed to parse ReportEDNty: %s", redactedExceptionMessage(e));
        }
    }

    /**
     * The join event is logged with the raw ret before it is interpreted. On ret 0 the state
     * becomes JOINED and the cached candidates are flushed before onJoinResponse is called. ret 2
     * maps to JOIN_CHANNEL_FULL, and any other non-zero value to JOIN_CHANNEL_FAILED with the ret
     * in the message.
     */
    private void onJoinChannelResponse(Common.MessageNotify message, int ret) throws InvalidProtocolBufferException {
        Signalingservice.JoinChannelResp joinChannelResp = Signalingservice.JoinChannelResp.parseFrom(message.getContent());

        if (eventReporter != null) {
            eventReporter.logEventJoinChannel(joinChannelResp.getChannelId(), ret);
        }

        // A default BaseResult stands for success. The parsed response is passed to the callback
        // in every case, including failure.
        BaseResult baseResult = new BaseResult();
        // 加入房间成功
        if (ret == 0) {
            transitionTo(SignalingState.JOINED);
            flushIceCandidatesCache();
            Timber.tag(TAG).d( "Joined channel successfully: %s", joinChannelResp.getChannelId());
        } else {
            // 加入房间失败
            if (ret == 2) {
                baseResult = new BaseResult(ErrorCode.JOIN_CHANNEL_FULL.getCode(), "Channel is full.");
            } else {
                baseResult = new BaseResult(ErrorCode.JOIN_CHANNEL_FAILED.getCode(), "Failed to join channel, server ret= " + ret);
            }
        }

        signalingCallback.onJoinResponse(baseResult, joinChannelResp);
    }

    /**
     * The body is parsed before ret is checked, so a malformed body becomes a parse error even
     * when ret is non-zero. Any non-zero ret is reported as JOIN_CHANNEL_REMOTE_SDP_NOT_RECEIVED.
     */
    private void onUpdateSdpResponse(Common.MessageNotify message, int ret) throws InvalidProtocolBufferException {
        Signalingservice.UpdateSDPResp updateSDPResp = Signalingservice.UpdateSDPResp.parseFrom(message.getContent());
        if (ret == 0) {
            Timber.tag(TAG).d( "SDP updated successfully.");
            signalingCallback.onUpdateSdpResponse(updateSDPResp);
        } else {
            String errorMsg = "Failed to update SDP, server ret= " + ret;
            Timber.tag(TAG).e( "%s", errorMsg);
            signalingCallback.onUpdateSdpFailure(ErrorCode.JOIN_CHANNEL_REMOTE_SDP_NOT_RECEIVED, errorMsg);
        }

    }

    /**
     * Any TRICKLE frame, error or not, marks a remote candidate as received and so disarms the 10
     * s join timeout. On ret 0 the candidate is rebuilt from sdpMid, line index and candidate
     * string and passed on; otherwise the join flow fails and a reconnect follows.
     */
    private void onTrickleMessage(Common.MessageNotify message, int ret) throws InvalidProtocolBufferException {
        hasReceivedIceCandidate = true;

        if (ret == 0) {
            Signalingservice.TrickleReq trickleReq = Signalingservice.TrickleReq.parseFrom(message.getContent());
            IceCandidate candidate = new IceCandidate(
                    trickleReq.getIceCandidateInit().getSdpMid(),
                    trickleReq.getIceCandidateInit().getSdpMLineIndex(),
                    trickleReq.getIceCandidateInit().getCandidate()
            );
            Timber.tag(TAG).d( "Received ICE candidate: %s, sdpMid: %s, sdpMLineIndex: %d",
                    LogSanitizer.redactSensitiveLog(candidate.sdp), candidate.sdpMid, candidate.sdpMLineIndex);
            signalingCallback.onNewIceCandidate(candidate);
        } else {
            Timber.tag(TAG).e( "Received TRICKLE error: %d", ret);
            handleJoinFlowFailure(
                    ErrorCode.JOIN_CHANNEL_RECEIVED_TRICKLE_ERROR,
                    "Received TRICKLE error: ret= " + ret
            );
        }

    }

    /**
     * 关闭连接并清理资源。
     */
    private void closeConnection() {
        // Tears down in a fixed order: state first, so concurrent checks stop treating the
        // connection as live, then the heartbeat and silence-check futures, the listener
        // reference, the streams and the socket. Each close is tried on its own, so one failure
        // does not stop the rest. The scheduler and any queued reconnect are left to
        // stopSchedulerTasks.
        Timber.tag(TAG).d("Tcp Closing connection...");
        signalingState = SignalingState.DISCONNECTED;
        
        // 取消心跳相关任务
        if (heartbeatFuture != null) {
            heartbeatFuture.cancel(true);
            heartbeatFuture = null;
        }
        if (checkHeartbeatListenFuture != null) {
            checkHeartbeatListenFuture.cancel(true);
            checkHeartbeatListenFuture = null;
        }
        // Interrupting does not unblock a socket read. Closing the input stream next does, by
        // closing the socket under the blocked read.
        stopListenThread();

        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (IOException e) {
            Timber.tag(TAG).w( "Error closing inputStream: %s", redactedExceptionMessage(e));
        }

        try {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException e) {
            Timber.tag(TAG).w( "Error closing outputStream: %s", redactedExceptionMessage(e));
        }

        try {
            if (socket != null && !socket.isClosed()) {
                socket.close();
                Timber.tag(TAG).d( "Socket connection closed");
            }
            // Nulling the field makes every earlier listener fail isCurrentConnection.
            socket = null;
        } catch (IOException e) {
            String errorMessage = (e.getLocalizedMessage() != null) ? e.getLocalizedMessage() : "Unknown error";
            Timber.tag(TAG).e( "closeConnection failed: %s", redactedExceptionMessage(e));
            signalingCallback.onTcpError(ErrorCode.TCP_ClOSE_FAILED, errorMessage);
        }

        // 安全移除关闭钩子
        try {
            // The hook is removed on the first close. Removing it while the JVM is already
            // shutting down, including when the hook itself is running this method, throws
            // IllegalStateException, which is ignored.
            if (shutdownHook != null) {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
                shutdownHook = null;
            }
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Two threads let a heartbeat run alongside a reconnect or silence check. Remove-on-cancel
     * stops the queue from filling with silence checks, which are cancelled and rescheduled on
     * every received frame.
     */
    private ScheduledExecutorService createScheduler() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2);
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    /**
     * Public. shutdownNow interrupts running tasks and discards queued ones; the futures are then
     * forgotten and any pending reconnect is cancelled. The socket and listener stay open, and a
     * new scheduler exists only after the next connect.
     */
    public void stopSchedulerTasks() {
        if (scheduler != null && !scheduler.isShutdown()) {
            List<Runnable> pendingTasks = scheduler.shutdownNow();
            Timber.tag(TAG).w( "Cancelled %d pending tasks.", pendingTasks.size());
        }
        scheduler = null;
        heartbeatFuture = null;
        checkHeartbeatListenFuture = null;
        clearPendingReconnect();
    }

    // ==========================================================
    // --- 心跳 和 TCP监听重连  ---
    // ==========================================================

    private void sendHeartbeat() {
        // Writes a single HEARTBEAT byte. A write failure starts a reconnect, which
        // triggerReconnect drops if a cycle is already running. Catching here also keeps
        // scheduleWithFixedDelay running, since a periodic task that throws is not run again.
        if (terminalDisconnect.get()) {
            Timber.tag(TAG).d( "Heartbeat skipped after terminal disconnect.");
            return;
        }

        try {
            if (Thread.currentThread().isInterrupted()) {
                Timber.tag(TAG).w( "Heartbeat task interrupted before sending. Exiting...");
                return;
            }
            // 心跳包数据为空
            if (Thread.currentThread().isInterrupted()) {
                Timber.tag(TAG).w( "Heartbeat task interrupted during preparation. Exiting...");
                return;
            }
            // A null payload makes sendTcpFrame write only the type byte.
            sendTcpFrame(Common.EProtocol.Proto.HEARTBEAT.getNumber(), null);
            Timber.tag(TAG).v( "Heartbeat sent");
        } catch (IOException | RuntimeException e) {
            Timber.tag(TAG).e( "Failed to send heartbeat: %s", redactedExceptionMessage(e));
            if (terminalDisconnect.get()) {
                return;
            }
            // 网络故障或其他问题触发重连
            triggerReconnect();
        }
    }

    /**
     * Socket-level check used by sendMessage. Unlike isConnected, it ignores signalingState.
     */
    private boolean isSocketConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * 启动心跳任务。
     */
    private void startHeartbeatTask() {
        // Runs once immediately and then heartbeatIntervalMs after each previous run ends. The
        // server's replies both confirm login and feed the silence watchdog. If scheduling throws,
        // a reconnect starts.
        if (terminalDisconnect.get()) {
            Timber.tag(TAG).d( "Heartbeat task skipped after terminal disconnect.");
            return;
        }
        if (scheduler == null || scheduler.isShutdown()) {
            Timber.tag(TAG).w( "Cannot start heartbeat task because scheduler is unavailable");
            return;
        }

        // 发送心跳包
        try {
            heartbeatFuture = scheduler.scheduleWithFixedDelay(() -> {
                // shutdownNow and cancel(true) set the interrupt flag, so a run caught during
                // shutdown skips sending.
                if (Thread.currentThread().isInterrupted()) {
                    Timber.tag(TAG).w( "Heartbeat task interrupted. Exiting...");
                    return;
                }
                sendHeartbeat();
            }, 0, heartbeatIntervalMs, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            Timber.tag(TAG).e( "Failed to schedule heartbeat task: %s", redactedExceptionMessage(e));
            if (terminalDisconnect.get()) {
                return;
            }
            triggerReconnect();
        }
    }

    /**
     * 检测服务端是否已经连接
     */
    private void checkServerHeartbeatDelay() {
        // Watchdog reset, called for every heartbeat reply and every accepted message: the
        // previous check is cancelled and a new one is scheduled connectTimeoutMs later. Example
        // with 5000 ms: frames at 0 and 3000 ms leave only the check due at about 8000 ms, which
        // reconnects if nothing arrives in between.
        if (terminalDisconnect.get()) {
            return;
        }
        // 取消之前的检测任务，避免累积
        if (checkHeartbeatListenFuture != null && !checkHeartbeatListenFuture.isCancelled()) {
            checkHeartbeatListenFuture.cancel(true);
        }

        // 更新最后心跳时间并重新调度检测任务
        lastHeartbeatTime = System.currentTimeMillis();

        // Called from the listen thread, which can find the scheduler already shut down during a
        // close. No check is armed then.
        if (scheduler == null || scheduler.isShutdown()) {
            Timber.tag(TAG).w( "Cannot schedule heartbeat listener check because scheduler is unavailable");
            return;
        }
        try {
            checkHeartbeatListenFuture = scheduler.schedule(this::checkListenConnectStatus, connectTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            Timber.tag(TAG).e( "Failed to schedule heartbeat listener check: %s", redactedExceptionMessage(e));
            if (terminalDisconnect.get()) {
                return;
            }
            triggerReconnect();
        }

    }

    /**
     * 检测服务端是否已经连接
     */
    private void checkListenConnectStatus() {
        // Runs on a scheduler thread once per arming. It compares the time since the last received
        // frame with connectTimeoutMs and starts a reconnect when that is exceeded.
        if (terminalDisconnect.get()) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastHeartbeatTime) > connectTimeoutMs) {
            Timber.tag(TAG).w( "Listen heartbeat timeout detected. %s", lastHeartbeatTime);
            triggerReconnect();
        }
    }

    /**
     * 触发重连，防止并发重连。
     */
    public void triggerReconnect() {
        // Public start of a reconnect cycle. The compare-and-set on isReconnecting lets only the
        // first of concurrent triggers through, such as a heartbeat failure, a silence timeout or
        // a read-side loss. It zeroes the attempt count, calls onStartReconnect and schedules the
        // first attempt.
        if (terminalDisconnect.get()) {
            Timber.tag(TAG).d( "Reconnect ignored after terminal disconnect.");
            return;
        }
        if (!isReconnecting.compareAndSet(false, true)) {
            Timber.tag(TAG).w( "Reconnection is already in progress. Skipping...");
            return;
        }
        // retryDelayMs is not reset here. It keeps any growth from onReconnectAgain until
        // onReconnectSuccess restores the configured value.
        currentRetryCount = 0;
        Timber.tag(TAG).d( "Triggering reconnection...");

        signalingCallback.onStartReconnect();
        reconnectWithDynamicDelay();
    }

    /**
     * 动态延迟重连逻辑。
     */
    private void reconnectWithDynamicDelay() {
        // Schedules at most one attempt after a jittered delay; that attempt clears its own
        // future, counts itself and calls reconnectToServer. Without a usable scheduler the cycle
        // ends and isReconnecting is released, so a later trigger can start a new cycle.
        if (terminalDisconnect.get()) {
            isReconnecting.set(false);
            Timber.tag(TAG).d( "Reconnect scheduling skipped after terminal disconnect.");
            return;
        }
        if (scheduler == null || scheduler.isShutdown()) {
            Timber.tag(TAG).w( "Scheduler is not available or has been shut down. Cannot schedule reconnection.");
            isReconnecting.set(false);
            return;
        }

        // The base delay is captured so the attempt's log shows the value that produced this
        // delay, even if retryDelayMs changes first.
        int retryDelayForAttempt = retryDelayMs;
        int delayToApply = jitterDelayMs(retryDelayForAttempt);
        synchronized (reconnectScheduleLock) {
            // A second request while one is queued is coalesced, and isReconnecting stays set.
            if (pendingReconnectFuture != null && !pendingReconnectFuture.isDone()) {
                Timber.tag(TAG).d(
                        "Reconnect attempt already queued (delay=%d ms), coalescing duplicate signal.",
                        delayToApply
                );
                return;
            }
            try {
                pendingReconnectFuture = scheduler.schedule(() -> {
                    synchronized (reconnectScheduleLock) {
                        // Cleared first, under the lock, so a failure during this attempt can
                        // queue the next one through onReconnectAgain.
                        pendingReconnectFuture = null;
                    }
                    if (terminalDisconnect.get()) {
                        isReconnecting.set(false);
                        Timber.tag(TAG).d( "Reconnect attempt skipped after terminal disconnect.");
                        return;
                    }
                    currentRetryCount++;
                    Timber.tag(TAG).w(
                            "Attempting to reconnect, attempt %d, delay: %d ms, baseDelay: %d ms, retryLimit: %s",
                            currentRetryCount,
                            delayToApply,
                            retryDelayForAttempt,
                            "unlimited"
                    );
                    // reconnectToServer shuts down the scheduler this task runs on, and the
                    // connect creates a new one, so later attempts and heartbeats run on the new
                    // scheduler.
                    reconnectToServer();
                }, delayToApply, TimeUnit.MILLISECONDS);
            } catch (RuntimeException e) {
                Timber.tag(TAG).e( "Failed to schedule reconnect: %s", redactedExceptionMessage(e));
                isReconnecting.set(false);
                // The cycle ends here. The application hears of it through onTcpError with
                // TCP_RECONNECT_FAIL_AGAIN.
                pendingReconnectFuture = null;
                signalingCallback.onTcpError(
                        ErrorCode.TCP_RECONNECT_FAIL_AGAIN,
                        "Failed to schedule reconnect: " + e.getClass().getSimpleName()
                );
            }
        }
    }

    private boolean hasPendingReconnect() {
        synchronized (reconnectScheduleLock) {
            return pendingReconnectFuture != null && !pendingReconnectFuture.isDone();
        }
    }

    /**
     * cancel(false) lets an attempt that is already running finish; only a queued one is dropped.
     */
    private void clearPendingReconnect() {
        synchronized (reconnectScheduleLock) {
            ScheduledFuture<?> future = pendingReconnectFuture;
            pendingReconnectFuture = null;
            if (future != null && !future.isDone()) {
                future.cancel(false);
            }
        }
    }

    /**
     * Example with base 3000 and maxRetryDelayMs 10000: the window is 600, giving 2400 to 3600
     * inclusive. With base 10000 the upper bound is capped at 10000, giving 8000 to 10000. The
     * window is at least 1 ms, so a base of 0 gives 0 or 1 when the cap is at least 1.
     */
    private int jitterDelayMs(int baseDelayMs) {
        int jitterWindowMs = Math.max(1, Math.round(baseDelayMs * RETRY_JITTER_RATIO));
        int minDelayMs = Math.max(0, baseDelayMs - jitterWindowMs);
        int maxDelayMs = Math.min(maxRetryDelayMs, baseDelayMs + jitterWindowMs);
        // When the cap is at or below the lower bound, the lower bound is returned as is. Base
        // 20000 with cap 10000 returns 16000.
        if (minDelayMs >= maxDelayMs) {
            return minDelayMs;
        }
        // nextInt excludes its upper bound, hence the +1 to include maxDelayMs.
        return ThreadLocalRandom.current().nextInt(minDelayMs, maxDelayMs + 1);
    }

    /**
     * 查询当前是否处于重连状态。
     */
    public boolean isReconnecting() {
        return isReconnecting.get();
    }

    /**
     * 重连成功的逻辑后处理。
     */
    public void onReconnectSuccess() {
        // Public, and called by the owner; this class never calls it. It reports the attempt
        // count, ends the cycle by releasing isReconnecting, drops any queued attempt and restores
        // the configured base delay.
        if (terminalDisconnect.get()) {
            Timber.tag(TAG).d( "Reconnect success ignored after terminal disconnect.");
            return;
        }
        Timber.tag(TAG).i( "Reconnect successful!");

        // maxRetryCount is always the unlimited sentinel at this point.
        ReconnectResult reconnectResult = new ReconnectResult(currentRetryCount, maxRetryCount);
        signalingCallback.onReconnectResult(reconnectResult);

        isReconnecting.set(false); // 释放重连锁
        clearPendingReconnect();

        // 重连成功，重置重连间隔。
        retryDelayMs = netConfigs.getTcpRetryDelayMs();

    }

    /**
     * 重连失败，继续重连
     */
    public void onReconnectAgain() {
        // Public retry path for a failed attempt. While an attempt is queued, duplicate signals
        // are dropped. Otherwise the failure is reported with TCP_RECONNECT_FAIL_AGAIN, the base
        // delay grows by 1000 ms up to maxRetryDelayMs, and the next attempt is scheduled.
        if (terminalDisconnect.get()) {
            isReconnecting.set(false);
            Timber.tag(TAG).d( "Reconnect retry ignored after terminal disconnect.");
            return;
        }
        if (hasPendingReconnect()) {
            Timber.tag(TAG).d("Reconnect again: retry already queued, coalescing duplicate failure signal.");
            return;
        }
        Timber.tag(TAG).w( "Reconnect again, currentRetryCount=%d , will retry...", currentRetryCount);

        ReconnectResult reconnectResult = new ReconnectResult(currentRetryCount, maxRetryCount);
        reconnectResult.setErrorCode(ErrorCode.TCP_RECONNECT_FAIL_AGAIN);
        signalingCallback.onReconnectResult(reconnectResult);

        // 动态增加重连间隔
        retryDelayMs = Math.min(retryDelayMs + 1000, maxRetryDelayMs);
        // Example with a 1000 ms start and a 10000 ms cap: successive bases are 2000, 3000 and so
        // on up to 10000, where they stay; jitter is applied on top of each.
        reconnectWithDynamicDelay();
    }

    /**
     * Full teardown before reconnecting: the scheduler, then the connection, then a fresh connect
     * on this scheduler thread, which blocks it for up to connectTimeoutMs.
     */
    private void reconnectToServer() {
        if (terminalDisconnect.get()) {
            isReconnecting.set(false);
            Timber.tag(TAG).d( "reconnectToServer ignored after terminal disconnect.");
            return;
        }
        stopSchedulerTasks();
        closeConnection();
        connectToSignalingServer();
    }

    /**
     * Terminal like leaveRoom, but it closes on the calling thread and calls no onLeave.
     */
    public void shutdown(String reason) {
        beginTerminalDisconnect(reason);
        stopSchedulerTasks();
        closeConnection();
    }

    /**
     * Logs only on the first call. isReconnecting is cleared on every call, so no cycle stays
     * marked once the client is finished.
     */
    private void beginTerminalDisconnect(String reason) {
        if (terminalDisconnect.compareAndSet(false, true)) {
            Timber.tag(TAG).d( "Terminal disconnect: %s", LogSanitizer.redactSensitiveLog(reason));
        }
        isReconnecting.set(false);
    }

    /**
     * Gives the exception's class name plus its message passed through LogSanitizer, or just the
     * class name when the message is null.
     */
    private static String redactedExceptionMessage(Exception e) {
        String message = e.getMessage();
        if (message == null) {
            return e.getClass().getSimpleName();
        }
        return e.getClass().getSimpleName() + ": " + LogSanitizer.redactSensitiveLog(message);
    }

    /**
     * Requires a non-empty sdpMid, a non-negative line index and a non-empty sdp; serverUrl may be
     * null.
     */
    private static boolean isValidIceCandidate(IceCandidate candidate) {
        return candidate != null
                && !isEmpty(candidate.sdpMid)
                && candidate.sdpMLineIndex >= 0
                && !isEmpty(candidate.sdp);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }


    /**
     * Callbacks arrive on several threads: the listen thread for server frames and login,
     * scheduler threads for reconnect notices, the network thread for deferred send errors, the
     * main thread for onLeave, and the caller's thread for immediate validation failures.
     */
    public interface SignalingCallback {

        // 信令成功建立
        void onTcpConnected();

        // 执行完成断开信令的动作
        void onLeave();

        // 信令初始化失败
        void onInitFailed(ErrorCode errorCode, String errorMessage);

        // 信令流确认自己被服务器踢出
        void onKickoff(int code, String message);

        // JOIN:信令通知确认用户加入频道
        void onJoinResponse(BaseResult result, Signalingservice.JoinChannelResp joinResp);

        // 信令异常回调
        void onTcpError(ErrorCode errorCode, String errorMessage);

        // 更新SDP失败
        void onUpdateSdpFailure(ErrorCode errorCode, String errorMessage);

        // 接收到服务端返回的新的IceCandidate
        void onNewIceCandidate(IceCandidate iceCandidate);

        // 更新SDP
        void onUpdateSdpResponse(Signalingservice.UpdateSDPResp resp);

        // Server 发送的SDP更新请求
        void onServerUpdatedSdpReq(Signalingservice.UpdateSDPReq req);

        // 频道成员加入
        void onMemberJoin(String account, String platform);

        // 频道成员离开，附带离开原因码
        void onMemberLeave(String account, int reason);

        // 您被禁麦
        void onMuted(String operator);

        // 您被解除禁麦
        void onUnMuted(String operator);

        // 频道成员说话状态同步
        void onMemberSpeakingStatusChanged(String account, boolean isSpeaking);

        /**
         * Called once per reconnect cycle, from triggerReconnect, before the first attempt is
         * scheduled.
         */
        void onStartReconnect();

        /**
         * Called by onReconnectAgain with TCP_RECONNECT_FAIL_AGAIN set, and by onReconnectSuccess
         * with no error code set.
         */
        void onReconnectResult(ReconnectResult reconnectResult);

        /**
         * Called by a join-flow failure just before it retries, on both the initial and the
         * reconnect path.
         */
        void onBeforeReconnectRetry();

        // 服务端通知被举报
        void onReported(String reporter);

        /**
         * Called locally right after a mute request is handed off, with the sanitized id list, not
         * in response to a server reply.
         */
        void onMute(List<String> userIds);

        /**
         * Called locally right after an unmute request is handed off, with the sanitized id list.
         */
        void onUnMute(List<String> userIds);
    }

}
