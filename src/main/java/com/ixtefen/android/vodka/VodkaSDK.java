/*
 * Drives one voice-channel session by tying together an HTTP login client, a TCP signaling client
 * and a WebRTC engine, with channel-level state kept in a RoomSession. init builds the HTTP
 * client, log trees and engine; login stores the token and signaling address; joinRoom creates a
 * SignalingClient and connects it on the network thread. From there onTcpConnected builds the
 * PeerConnection and offer, onLocalSdpSetSuccess sends the join, onJoinResponse applies the server
 * answer, and an ICE CONNECTED report runs onConnectSuccess, which moves the channel to JOINED and
 * notifies the app on the main thread. ICE DISCONNECTED or FAILED starts a timer-driven recovery
 * that restarts ICE up to a configured number of attempts and then falls back to a full signaling
 * reconnect. The timer and attempt counter are guarded by iceRecoveryLock, while signalingClient
 * is often copied into a local because leave, kickoff and join rejection can null it.
 */
package com.ixtefen.android.vodka;

import android.content.Context;
import android.text.TextUtils;

import com.ixtefen.android.vodka.diagnostics.VodkaNativeDiagnostics;
import com.ixtefen.android.vodka.engine.MetricsReporter;
import com.ixtefen.android.vodka.engine.Uploader;
import com.ixtefen.android.vodka.engine.WebRTCEngine;
import com.ixtefen.android.vodka.engine.WebRTCListener;
import com.ixtefen.android.vodka.model.ChannelState;
import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.LoginResponseData;
import com.ixtefen.android.vodka.model.LoginResponseResult;
import com.ixtefen.android.vodka.model.TrafficStats;
import com.ixtefen.android.vodka.model.VodkaConfig;
import com.ixtefen.android.vodka.model.VodkaLogLevel;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.model.unity.BaseResult;
import com.ixtefen.android.vodka.model.unity.ChannelEnvType;
import com.ixtefen.android.vodka.model.unity.ChannelType;
import com.ixtefen.android.vodka.model.unity.MemberEventType;
import com.ixtefen.android.vodka.model.unity.MemberInfo;
import com.ixtefen.android.vodka.model.unity.ReconnectResult;
import com.ixtefen.android.vodka.network.EventReporter;
import com.ixtefen.android.vodka.network.HttpClient;
import com.ixtefen.android.vodka.network.SignalingClient;
import com.ixtefen.android.vodka.utils.FileLogTree;
import com.ixtefen.android.vodka.utils.LogSanitizer;
import com.ixtefen.android.vodka.utils.ThreadUtil;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

import prototcp.Signalingservice;

import timber.log.Timber;

/**
 * VodkaSDK 单例类
 * <p>
 * 创建rtcEngine，初始化、进频道、离开频道等，需要sdk业务代码调用
 */
public class VodkaSDK implements WebRTCListener, IVodkaApi, MetricsReporter {
    /**
     * Upper bound enforced by isInvalidVolumeGain for both setPlayVolume and setUserVolume; for
     * example 10.0f is accepted and 10.01f is rejected and only logged.
     */
    private static final float MAX_VOLUME_GAIN = 10.0f;

    /**
     * Created lazily by the synchronized getInstance and never cleared in this class, so every
     * caller shares one SDK object and its session state.
     */
    private static VodkaSDK instance;

    // 1. 网络客户端
    private HttpClient httpClient;              // 登录用
    /**
     * Built once by the first init whose engine constructor succeeds; it stays null if
     * construction throws, and the methods below check it for null before use.
     */
    private WebRTCEngine webRTCEngine;          // WebRTC Engine
    /**
     * Replaced on every joinRoom and set to null on leave, kickoff and a server-side join
     * rejection; several methods copy it into a local first because another path can null the
     * field between two reads.
     */
    private SignalingClient signalingClient;    // 信令Client
    /**
     * Only set when init planted the loggers, which happens only if Timber had no trees yet;
     * otherwise it stays null and log config updates and closing become no-ops.
     */
    private FileLogTree fileLogTree;            // 文件日志持久化
    /**
     * Only created when the config has debug enabled, and it follows the same log level as the
     * file tree in updateFileLogConfig.
     */
    private FileLogTree.FilteredDebugTree debugLogTree; // debug 全量 logcat 输出
    // 管理频道会话级状态（会随 joinChannel/leaveChannel 变化）
    private final RoomSession roomSession = new RoomSession();
    // SDK 配置
    private VodkaConfig vodkaConfig;
    // 保护 ICE 恢复状态和定时任务的并发访问
    private final Object iceRecoveryLock = new Object();
    // 记录用户是否主动打开麦克风，供重连成功后恢复
    private volatile boolean userMicrophoneEnabled = false;
    // 记录最近一次 ICE 连接状态，用于恢复失败后判断是否需要走完整重连。
    private volatile PeerConnection.IceConnectionState latestIceConnectionState;
    // ICE DISCONNECTED 恢复等待任务。
    private ScheduledFuture<?> iceDisconnectedRecoveryFuture;
    // 当前恢复周期内已经触发的 ICE restart 次数。
    private int iceRestartAttempts;

    /**
     * Set by pauseChannel only when the speaker was on, and consumed by resumeChannel;
     * setSpeakerphoneOn, leaveRoom and kickoff clear it so a later resume does not override an
     * explicit choice.
     */
    private boolean isSpeakerphonePaused = false;
    /**
     * Set by pauseChannel only when the microphone was on; cleared by micControl, resumeChannel,
     * leave, kickoff and a reconnect that restores outbound audio.
     */
    private boolean isMicrophonePaused = false;

    // 2. 信令回调（驱动状态机）
    private final SignalingClient.SignalingCallback signalingCallback = new SignalingClient.SignalingCallback() {
        // Runs each time TCP comes up, for both the first join and every reconnect; the three
        // engine calls must run in this order because the offer needs the PeerConnection and
        // DataChannel, and its result returns through onLocalSdpSetSuccess, which sends the join
        // message.
        @Override
        public void onTcpConnected() {
            // Without an engine no SDP can be produced; routing through onInitFailed with
            // ERROR_NOT_INIT gives a non-retryable failure, which ends the reconnect round with
            // onReconnectAgain or reports onJoinFailed.
            if (webRTCEngine == null) {
                Timber.e("WebRTCEngine is null when TCP connected, cannot create PeerConnection");
                onInitFailed(ErrorCode.ERROR_NOT_INIT, "VodkaSDK not initialized");
                return;
            }

            // 重连不能复用旧 PeerConnection：必须重新生成 local SDP 和 DataChannel。
            if (signalingClient != null && signalingClient.isReconnecting()) {
                // closePeerConnection also cancels any pending ICE recovery timer, so a watchdog
                // from the previous connection cannot fire against the new one.
                closePeerConnection();
            }

            // 1. 创建PeerConnection
            webRTCEngine.createPeerConnection();

            // 2. 创建DataChannel
            webRTCEngine.createDataChannel();

            // 3. 创建Offer，createOffer -> setLocalDescription
            webRTCEngine.createOffer();  // 成功后回调 onLocalSdpSetSuccess(sdp)
        }

        // Receives both real server answers and local precondition failures from joinRoom, which
        // pass a null resp; success applies the remote answer, and failure chooses between
        // reconnect retry, an initial-join retry or a reported failure.
        @Override
        public void onJoinResponse(BaseResult result, Signalingservice.JoinChannelResp resp) {
            // A missing result is treated as a generic JOIN_CHANNEL_FAILED, which is retryable, so
            // during the first join it leads to a reconnect rather than an immediate onJoinFailed.
            if (result == null) {
                result = new BaseResult(ErrorCode.JOIN_CHANNEL_FAILED.getCode(), "Join response is null");
            }

            int resultCode = result.getResultCode();
            Timber.i("Received join room response: %s", resultCode);

            if (resultCode == ErrorCode.SUCCESS.getCode()) {
                if (resp == null || TextUtils.isEmpty(resp.getAnswer().getSdp())) {
                    // Going through onUpdateSdpFailure means a first join (JOINING, no
                    // joinedTcpFlag yet) ends in onInitFailed, where the missing-SDP code can
                    // still trigger a retry.
                    signalingCallback.onUpdateSdpFailure(
                            ErrorCode.JOIN_CHANNEL_REMOTE_SDP_NOT_RECEIVED,
                            "Join response does not contain remote SDP"
                    );
                } else {
                    if (webRTCEngine == null) {
                        signalingCallback.onUpdateSdpFailure(
                                ErrorCode.ERROR_NOT_INIT,
                                "WebRTCEngine is null when handling join response"
                        );
                        return;
                    }
                    // The remote answer is applied asynchronously; only its success callback marks
                    // the join as answered, and the channel becomes JOINED later when ICE reports
                    // CONNECTED.
                    webRTCEngine.handleRemoteAnswer(resp.getAnswer().getSdp(), new WebRTCEngine.RemoteSdpCallback() {
                        @Override
                        public void onSuccess(String sdp) {
                            // joinedTcpFlag is what onConnectSuccess requires before it completes
                            // the join, and shouldRecoverDisconnectedIce also accepts it, so ICE
                            // recovery can run before the state reaches JOINED.
                            roomSession.setJoinedTcpFlag(true);
                            roomSession.setJoinResp(resp); // 也需要保存 resp，后面回调 Success callback 需要用到
                            roomSession.updateMemberList(resp.getChannelInfo());
                            // Keeps the engine's statistics member count in step with the member
                            // list rebuilt from the join response.
                            syncStatsMemberCount();
                            // 成功后，会触发 WebRTC status changed -> onConnectSuccess()
                        }

                        @Override
                        public void onFailure(String error) {
                            // A failure to apply the answer takes the same path as any other SDP
                            // failure during the join.
                            signalingCallback.onUpdateSdpFailure(
                                    ErrorCode.JOIN_CHANNEL_REMOTE_SDP_SET_FAILED,
                                    "Failed to set remote SDP: " + error
                            );
                        }
                    });
                }

            } else {
                // 重连中的加房失败需要留在重连流程内，主动重新走重连，不能直接抛到上层。
                if (signalingClient != null && signalingClient.isReconnecting()) {
                    // While reconnecting, the failed attempt's PeerConnection is closed and the
                    // signaling client is asked to run another round instead of reporting to the
                    // app.
                    closePeerConnection();
                    signalingClient.onReconnectAgain();
                    return;
                }
                // 首次加房失败且可重试时，退化成一次 reconnect
                if (retryInitialJoinFailureIfNeeded(resultCode, result.getMessage())) {
                    return;
                }
                // 已连接时保留当前频道状态，其余失败回到 IDLE
                if (resultCode != ErrorCode.JOIN_CHANNEL_ALREADY_CONNECTED.getCode()) {
                    roomSession.setChannelState(ChannelState.CHANNEL_STATE_IDLE);
                }
                // A non-null resp means the server itself rejected the join, so this client is
                // discarded; local precondition errors pass null and leave the existing client
                // running, which matters for the already-connected case.
                if (resp != null && signalingClient != null) {
                    signalingClient.shutdown("join rejected");
                    signalingClient = null;
                }
                // No reconnect is in progress here, so onConnectFailed posts onJoinFailed to the
                // callback on the main thread.
                onConnectFailed(resultCode, result.getMessage());
            }
        }

        // Handles the server answer to the ICE restart offer sent from onIceRestartSdpSetSuccess;
        // a missing engine drops it without reporting.
        @Override
        public void onUpdateSdpResponse(Signalingservice.UpdateSDPResp resp) {
            if (webRTCEngine == null) {
                Timber.w("WebRTCEngine is null, ignore update SDP response");
                return;
            }
            // An empty answer is counted as an SDP failure; after the join was answered this goes
            // to handleIceRestartFailure, which schedules another recovery attempt.
            if (resp == null || TextUtils.isEmpty(resp.getAnswer().getSdp())) {
                Timber.w("Update SDP response is empty, ignore");
                signalingCallback.onUpdateSdpFailure(
                        ErrorCode.JOIN_CHANNEL_REMOTE_SDP_NOT_RECEIVED,
                        "empty update SDP response"
                );
                return;
            }
            // Applying the answer does not end recovery; the timer set by
            // onIceDisconnectedRecoveryTimeout keeps running until onIceConnected cancels it.
            webRTCEngine.handleRemoteAnswer(resp.getAnswer().getSdp(), new WebRTCEngine.RemoteSdpCallback() {
                @Override
                public void onSuccess(String sdp) {
                    // SDK 只负责把服务端应答 SDP 应用到本端。ICE restart 是否真正恢复，
                    // 仍以 WebRTCListener#onStatusChanged() 收到 CONNECTED/COMPLETED 为准。
                    Timber.d("onUpdateSdpResponse: Handled remote SDP successfully");
                    Timber.d("ICE restart SDP exchange completed, waiting for ICE recovery");
                }

                @Override
                public void onFailure(String error) {
                    // A rejected answer is handled as a failed restart, so recovery is retried
                    // after the configured failure delay.
                    signalingCallback.onUpdateSdpFailure(
                            ErrorCode.JOIN_CHANNEL_REMOTE_SDP_SET_FAILED,
                            "Failed to set ICE restart remote SDP: " + error
                    );
                }
            });
        }

        // Shared failure sink for local SDP creation or setting, empty SDPs, remote answers and
        // ICE restart answers.
        @Override
        public void onUpdateSdpFailure(ErrorCode code, String message) {
            // A null code falls back to INTERNAL_ERROR, which is retryable during the first join.
            if (code == null) {
                code = ErrorCode.INTERNAL_ERROR;
            }
            // Every SDP failure lands here. Before the join has been answered it fails the join
            // as onInitFailed does; later, the scheduled retry only acts if
            // shouldRecoverDisconnectedIce() still passes when it fires.
            if (roomSession.getChannelState() == ChannelState.CHANNEL_STATE_JOINING
                    && !roomSession.isJoinedTcpFlag()) {
                // Example: local SDP creation fails on a first join, so the state is JOINING with
                // no joinedTcpFlag; onInitFailed receives JOIN_CHANNEL_LOCAL_SDP_CREATE_FAILED,
                // which is retryable, and triggers a reconnect.
                onInitFailed(code, message);
                return;
            }
            // handleIceRestartFailure cancels the current timer and schedules a new one after the
            // restart-failure retry delay.
            handleIceRestartFailure("ICE restart update SDP failed: code=" + code + ", message=" + message);
        }

        // Server-initiated renegotiation: the engine applies the server offer and produces a local
        // answer, which is then returned over signaling.
        @Override
        public void onServerUpdatedSdpReq(Signalingservice.UpdateSDPReq req) {
            if (webRTCEngine == null) {
                Timber.w("WebRTCEngine is null, ignore server update SDP request");
                return;
            }
            // An empty offer is only logged; no failure is reported to the server or the app.
            if (req == null || TextUtils.isEmpty(req.getOffer().getSdp())) {
                Timber.w("Server update SDP request is empty, ignore");
                return;
            }

            webRTCEngine.handleServerOffer(req.getOffer().getSdp(), new WebRTCEngine.RemoteSdpCallback() {
                @Override
                public void onSuccess(String sdp) {
                    Timber.d("onServerUpdatedSdpReq: Handled remote SDP successfully");

                    // 在网络线程上把本端 answer 发给信令服务
                    ThreadUtil.runOnNetworkThread(() -> {
                        if (signalingClient != null) {
                            // The field is read again inside the network-thread task because leave
                            // or kickoff may have nulled it after the offer was applied.
                            signalingClient.updateServerSdp(sdp);
                        }
                    });

                }

                @Override
                public void onFailure(String error) {
                    // On failure no answer is sent back; the error text is redacted before
                    // logging.
                    Timber.e("onServerUpdatedSdpReq: Failed to handle remote SDP: %s",
                            LogSanitizer.redactSensitiveLog(error));
                }
            });

        }

        // Entry point for failures before the join is answered, such as a missing engine or SDP
        // errors during JOINING.
        @Override
        public void onInitFailed(ErrorCode code, String message) {
            if (code == null) {
                code = ErrorCode.INTERNAL_ERROR;
            }
            // 初次进频道期间的可重试失败，退化成一次 reconnect
            if (retryInitialJoinFailureIfNeeded(code.getCode(), message)) {
                return;
            }
            // 重连中失败：不要重置 channelState，让 onReconnectAgain 在重连流程内继续
            if (signalingClient == null || !signalingClient.isReconnecting()) {
                roomSession.setChannelState(ChannelState.CHANNEL_STATE_IDLE);
            }
            onConnectFailed(code.getCode(), message);
        }

        // Completes a leave: state goes to IDLE, the remembered microphone intent is dropped and
        // the session is reset, then the app is told on the main thread.
        @Override
        public void onLeave() {
            Timber.i("Left the room");
            roomSession.setChannelState(ChannelState.CHANNEL_STATE_IDLE);
            userMicrophoneEnabled = false;

            // The callback is read before reset so the notification goes to the callback
            // registered for the channel being left.
            final ChannelCallback callback = roomSession.getCallback();
            roomSession.reset();
            if (callback != null) {
                final String channelId = roomSession.getChannelId();
                ThreadUtil.runOnMainThread(() -> {
                    // The finally block closes the file log and detaches the callback even if the
                    // app's onLeaveChannel throws; clearChannelCallback keeps any callback a new
                    // joinRoom registered in the meantime.
                    try {
                        Timber.i("[LeaveJoinTiming] leave complete");
                        callback.onLeaveChannel(channelId);
                    } finally {
                        closeFileLogTree();
                        clearChannelCallback(callback);
                    }
                });
            } else {
                // With no callback the file log is still closed, so both branches end the same
                // way.
                closeFileLogTree();
            }
        }

        // 被踢出房间时，跟用户主动 leaveRoom 走同一份清理
        @Override
        public void onKickoff(int errorCode, String message) {
            Timber.i("Kicked off from room, errorCode: %d, message: %s", errorCode,
                    LogSanitizer.redactSensitiveLog(message));

            // The ICE timer is cancelled first so a pending recovery cannot restart ICE or trigger
            // a reconnect on a session that is being torn down.
            cancelIceDisconnectedRecovery();
            roomSession.setChannelState(ChannelState.CHANNEL_STATE_IDLE);
            userMicrophoneEnabled = false;

            // The field is cleared before shutdown so callbacks raised during shutdown see no
            // client and skip reconnect or send paths.
            final SignalingClient signalingClientToShutdown = signalingClient;
            signalingClient = null;
            if (signalingClientToShutdown != null) {
                signalingClientToShutdown.shutdown("kickoff");
            }
            if (webRTCEngine != null) {
                // Releases the engine's channel resources, as leaveRoom does.
                webRTCEngine.onChannelLeft();
            }
            isMicrophonePaused = false;
            isSpeakerphonePaused = false;

            // Same pattern as onLeave: read the callback before reset, deliver on the main thread,
            // then close the log and detach the callback in a finally block.
            final ChannelCallback callback = roomSession.getCallback();
            roomSession.reset();
            if (callback != null) {
                ThreadUtil.runOnMainThread(() -> {
                    try {
                        callback.onKickoff(errorCode, message);
                    } finally {
                        closeFileLogTree();
                        clearChannelCallback(callback);
                    }
                });
            } else {
                closeFileLogTree();
            }
        }

        // A member announced by the server is added at most once, so a repeated join for the same
        // id does not inflate the stats count.
        @Override
        public void onMemberJoin(String memberId, String platform) {
            if (TextUtils.isEmpty(memberId)) {
                Timber.w("Ignore member join with empty memberId");
                return;
            }

            roomSession.addMemberIfAbsent(memberId);
            syncStatsMemberCount();

            final ChannelCallback callback = roomSession.getCallback();
            if (callback != null) {
                ThreadUtil.runOnMainThread(() -> {
                    // Both the per-member join callback and the generic member event are raised
                    // for every accepted join.
                    callback.onMemberJoin(memberId, platform);
                    callback.onMemberEvent(memberId, MemberEventType.JOIN);
                });
            }
        }

        // Removes the member, updates stats and drops the engine's per-member remote audio state
        // before the app is told.
        @Override
        public void onMemberLeave(String memberId, int reason) {
            if (TextUtils.isEmpty(memberId)) {
                Timber.w("Ignore member leave with empty memberId");
                return;
            }

            roomSession.removeMember(memberId);
            syncStatsMemberCount();
            if (webRTCEngine != null) {
                webRTCEngine.clearRemoteAudioTrackState(memberId);
            }
            // The callback is looked up when the task runs on the main thread, so a callback
            // cleared in between receives nothing.
            ThreadUtil.runOnMainThread(() -> {
                final ChannelCallback callback = roomSession.getCallback();
                if (callback != null) {
                    callback.onMemberEvent(memberId, MemberEventType.LEAVE);
                }
            });
        }

        // Maps the boolean to START_SPEAKING or STOP_SPEAKING and forwards it as a member event on
        // the main thread.
        @Override
        public void onMemberSpeakingStatusChanged(String memberId, boolean isSpeaking) {
            if (TextUtils.isEmpty(memberId)) {
                Timber.w("Ignore speaking status change with empty accountId");
                return;
            }

            final MemberEventType eventType = isSpeaking
                    ? MemberEventType.START_SPEAKING
                    : MemberEventType.STOP_SPEAKING;
            ThreadUtil.runOnMainThread(() -> {
                final ChannelCallback callback = roomSession.getCallback();
                if (callback != null) {
                    callback.onMemberEvent(memberId, eventType);
                }
            });
        }

        // handleTcpSignalingError returns true when a reconnect takes over the error; only when no
        // signaling client exists does the app get onError.
        @Override
        public void onTcpError(ErrorCode code, String message) {
            if (handleTcpSignalingError(code, message)) {
                return;
            }
            notifyChannelError(code, message);
        }

        // Forwards the reconnect start to the app on the main thread; the session state is not
        // changed here.
        @Override
        public void onStartReconnect() {
            final ChannelCallback callback = roomSession.getCallback();
            if (callback != null) {
                ThreadUtil.runOnMainThread(callback::onStartReconnect);
            }
        }

        // Forwards the reconnect outcome unchanged to the app on the main thread.
        @Override
        public void onReconnectResult(ReconnectResult result) {
            final ChannelCallback callback = roomSession.getCallback();
            if (callback != null) {
                ThreadUtil.runOnMainThread(() -> callback.onReconnectResult(result));
            }
        }

        @Override
        public void onBeforeReconnectRetry() {
            // 每一轮重连开始前先关掉上一轮留下的 PC，避免老 ICE 状态残留到新一轮 join。
            closePeerConnection();
        }

        @Override
        public void onMute(List<String> accountIds) {
        }

        @Override
        public void onUnMute(List<String> accountIds) {
        }

        // The session records who muted us; if our microphone is currently on, the server is also
        // told we are not speaking to that member.
        @Override
        public void onMuted(String memberId) {
            roomSession.onMutedByMember(memberId);
            if (!TextUtils.isEmpty(memberId) && signalingClient != null && isMicrophoneEnabled()) {
                signalingClient.syncSpeakingStatus(false, Collections.singletonList(memberId));
            }
        }

        // Only updates session bookkeeping; no signaling is sent on unmute.
        @Override
        public void onUnMuted(String memberId) {
            roomSession.onUnmutedByMember(memberId);
        }

        // Server request to upload the local recording under a tag; it is ignored unless reporting
        // is enabled for the session.
        @Override
        public void onReported(String tag) {
            if (!roomSession.isReportEnabled()) {
                Timber.i("Ignore reported message because REPORT_ENABLE is disabled.");
                return;
            }
            if (webRTCEngine == null) {
                Timber.w("WebRTCEngine is null, cannot export reported PCM file");
                return;
            }

            // The engine exports the recording asynchronously; missing, failed or zero-length
            // exports are logged and nothing is uploaded.
            webRTCEngine.onReported((success, pcmFile) -> {
                if (!success || pcmFile == null || !pcmFile.exists()) {
                    Timber.e("No recorded PCM file found to upload for reporting.");
                    return;
                }
                if (pcmFile.length() <= 0) {
                    Timber.i("Ignore reported upload because recorded file is empty.");
                    return;
                }

                // Only the primary report URL is used; with none configured the upload is skipped.
                String reportUrl = roomSession.getPrimaryReportUrl();
                if (TextUtils.isEmpty(reportUrl)) {
                    Timber.e("No report URLs configured.");
                    return;
                }
                // Upload name is channel id and tag joined by an underscore, for example channel
                // "room1" and tag "abc" give "room1_abc".
                String reportFilename = roomSession.getChannelId() + "_" + tag;
                // The upload is authorised with the login token, and its outcome is only logged
                // after redaction.
                Uploader.uploadReported(roomSession.getLoginToken(), reportUrl, reportFilename, pcmFile, new Uploader.UploadCallback() {
                    @Override
                    public void onSuccess(String response) {
                        Timber.d("Report File Upload response: %s", LogSanitizer.redactSensitiveLog(response));
                    }

                    @Override
                    public void onFailure(String message) {
                        Timber.e("Report File Upload failed: %s", LogSanitizer.redactSensitiveLog(message));
                    }
                });
            });
        }

        // Remote candidates from signaling are checked before being given to the engine: null,
        // empty mid or sdp, or a negative m-line index are dropped.
        @Override
        public void onNewIceCandidate(IceCandidate candidate) {
            if (candidate == null) {
                Timber.w("Ignore null ICE candidate from signaling");
                return;
            }
            if (TextUtils.isEmpty(candidate.sdpMid)
                    || candidate.sdpMLineIndex < 0
                    || TextUtils.isEmpty(candidate.sdp)) {
                Timber.e("Invalid ICE candidate received: sdpMid=%s, sdpMLineIndex=%d, sdp=%s",
                        candidate.sdpMid,
                        candidate.sdpMLineIndex,
                        LogSanitizer.redactSensitiveLog(candidate.sdp));
                return;
            }
            if (webRTCEngine == null) {
                Timber.w("WebRTCEngine is null, ignore remote ICE candidate");
                return;
            }
            // The candidate is passed on only when the engine exists; it is not queued for later.
            webRTCEngine.addIceCandidate(candidate);
        }
    };

    // 私有构造函数（单例模式）
    // 初始化逻辑在 init() 方法中
    private VodkaSDK() {
    }

    /**
     * Lazily builds and stores a default config when init has not run, so callers never get null;
     * a later init replaces it.
     */
    public VodkaConfig getConfig() {
        if (vodkaConfig == null) {
            vodkaConfig = new VodkaConfig.Builder().build();
        }
        return vodkaConfig;
    }

    /**
     * 1. 获取单例实例
     * <p>
     * 调用方先 getInstance() 再 init(context, config)。单例持有 ApplicationContext，避免泄漏。
     */
    public synchronized static VodkaSDK getInstance() {
        // Synchronised so two threads racing on first use cannot create two instances.
        if (instance == null) {
            instance = new VodkaSDK();
        }
        return instance;
    }

    // ==================== SDK 身份级 API ====================

    /**
     * 2. 身份级初始化接口，不需要进频道也能调用
     */
    @Override
    public void init(Context context, VodkaConfig vodkaConfig) {
        // A null context leaves the SDK uninitialised: no HTTP client or engine is built, so login
        // and joinRoom report ERROR_NOT_INIT.
        if (context == null) {
            Timber.e("init failed: context is null");
            return;
        }
        // A null config is replaced by the builder defaults, which also become the stored config.
        if (vodkaConfig == null) {
            vodkaConfig = new VodkaConfig.Builder().build();
        }

        this.vodkaConfig = vodkaConfig;
        // The HTTP client is rebuilt on every init call, so a second init picks up the new config
        // for login.
        this.httpClient = new HttpClient(vodkaConfig, getSdkVersion());

        // Prefer application context — everything held by the singleton would otherwise
        // leak whatever Activity happens to be first passed in.
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }

        // Initialize Logger only once
        if (Timber.treeCount() == 0) {
            int androidLogLevel = VodkaLogLevel.Companion.mapVodkaLogLevelToAndroid(vodkaConfig.getLogLevel());
            try {
                fileLogTree = new FileLogTree(context, androidLogLevel);
                Timber.plant(fileLogTree);
                if (vodkaConfig.isDebug()) {
                    debugLogTree = new FileLogTree.FilteredDebugTree(androidLogLevel);
                    Timber.plant(debugLogTree);
                }
            } catch (RuntimeException e) {
                Timber.w(e, "Failed to initialize file logger");
            }
        }
        Timber.i("Init vodka(%s) with log level: %s", getSdkVersion(), vodkaConfig.getLogLevel());

        // 安全兜底：防止 init 重复调用导致泄漏
        if (webRTCEngine == null) {
            try {
                webRTCEngine = new WebRTCEngine(context);
                webRTCEngine.setRtcListener(this);
                webRTCEngine.setMetricsReporter(this);
            } catch (RuntimeException e) {
                // Engine creation failure leaves the SDK uninitialized instead of crashing;
                // joinRoom() then reports ERROR_NOT_INIT.
                Timber.e(e, "Failed to initialize WebRTCEngine");
                webRTCEngine = null;
            }
        }
        // The id suppliers are set on every init with a live engine, so the engine reads channel
        // and account ids from the current session on demand.
        if (webRTCEngine != null) {
            webRTCEngine.setChannelIdSupplier(this::getCurrentChannelId);
            webRTCEngine.setAccountIdSupplier(this::getBindAccountId);
        }
    }

    /**
     * 3. 登录，拿 token 写进 session。需要成功后才能加房
     * onResult()回调在主线程
     */
    @Override
    public void login(String accountId, InitCallback callback) {
        // Both early failures are delivered through notifyInitCallback, which posts to the main
        // thread, so the callback never runs on the caller's stack.
        if (httpClient == null) {
            Timber.w("login failed: SDK not initialized");
            notifyInitCallback(callback, ErrorCode.ERROR_NOT_INIT.getCode(), "VodkaSDK not initialized");
            return;
        }
        if (TextUtils.isEmpty(accountId)) {
            Timber.w("login failed: accountId is empty");
            notifyInitCallback(callback, ErrorCode.INVALID_PARAMETER.getCode(), "accountId is empty");
            return;
        }

        // The blocking login runs on the network thread and its result is handled on the main
        // thread.
        ThreadUtil.runOnNetworkThread(() -> {
            LoginResponseResult loginResponseResult;
            try {
                loginResponseResult = httpClient.majorLogin(accountId);
            } catch (RuntimeException e) {
                // Convert unchecked runtime exceptions into the same failure shape
                // used by business failures.
                Timber.e(e, "Major login crashed");
                // An unchecked exception becomes a MAJOR_LOGIN_FAILED result, so the main-thread
                // handler sees one shape for all failures.
                loginResponseResult = new LoginResponseResult(ErrorCode.MAJOR_LOGIN_FAILED, e.getMessage());
            }
            final LoginResponseResult finalResponse = loginResponseResult;

            ThreadUtil.runOnMainThread(() -> {
                // Success needs a success result, data, a token and a signaling IP; a response
                // missing either string goes to the failure branch.
                if (finalResponse != null && finalResponse.isSuccess()
                        && finalResponse.data != null
                        && !TextUtils.isEmpty(finalResponse.data.token)
                        && !TextUtils.isEmpty(finalResponse.data.signalingIP)) {
                    LoginResponseData data = finalResponse.data;

                    // 更新 token 到会话状态
                    roomSession.updateLoginContext(accountId, data);

                    // The engine receives the server net configs and identity so later joins and
                    // reports use them; the auth timing event is logged when an event reporter
                    // exists.
                    if (webRTCEngine != null) {
                        webRTCEngine.onLogin(
                                data.netConfigs,
                                data.token,
                                accountId,
                                vodkaConfig.getRegion(),
                                vodkaConfig.getAppKey(),
                                getSdkVersion(),
                                vodkaConfig.getServerUrl()
                        );
                        EventReporter eventReporter = webRTCEngine.getEventReporter();
                        if (eventReporter != null) {
                            eventReporter.logEventVodkaAuth(finalResponse.responseCode, finalResponse.durationTime);
                        }
                    }

                    // Apply server log config (level, name, max file size) from netConfigs.
                    updateFileLogConfig(data.netConfigs);

                    notifyInitCallback(callback, ErrorCode.SUCCESS.getCode(), "Init successful");
                } else {
                    // The server's error code is used when present; otherwise MAJOR_LOGIN_FAILED
                    // is reported along with the response message.
                    ErrorCode errCode = (finalResponse != null && finalResponse.code != null)
                            ? finalResponse.code : ErrorCode.MAJOR_LOGIN_FAILED;
                    String msg = (finalResponse != null) ? finalResponse.msg : "Login response is null";
                    Timber.e("Init failed: %s", LogSanitizer.redactSensitiveLog(msg));
                    notifyInitCallback(callback, errCode.getCode(), "Init failed: " + msg);
                }
            });
        });
    }

    // ==================== TCP + WebRTC 业务方法 ====================

    /**
     * 6. 加房间，需要用到登录返回的 signalingIP 和 signalingPort、分配的Token，需要指定 channelType
     */
    @Override
    public void joinRoom(String channelId,
                         ChannelType channelType,
                         ChannelEnvType channelEnvType,
                         ChannelCallback callback) {
        // A null environment type defaults to SIMPLE and is what gets stored in the session.
        ChannelEnvType envType = channelEnvType != null ? channelEnvType : ChannelEnvType.SIMPLE;
        Timber.i("[LeaveJoinTiming] join begin, channelId=%s", channelId);
        Timber.i("Joining room: %s, channelType: %s, channelEnvType: %s", channelId, channelType, envType);

        // 1. 更新register的回调
        roomSession.setCallback(callback);

        // 2. 校验状态
        if (httpClient == null || webRTCEngine == null || !webRTCEngine.isAudioRouteReady()) {
            // Every precondition failure goes through onJoinResponse with a null resp, so it
            // reaches the new callback as onJoinFailed without shutting down any existing
            // signaling client.
            Timber.e("VodkaSDK is not fully initialized, cannot join room.");
            // 即使没初始化，也回调一下错误，防止上层一直等
            BaseResult errorResult = new BaseResult(ErrorCode.ERROR_NOT_INIT.getCode(), "VodkaSDK not initialized.");
            signalingCallback.onJoinResponse(errorResult, null);
            return;
        }
        if (TextUtils.isEmpty(channelId)) {
            Timber.e("Room ID is empty, cannot join room.");
            BaseResult errorResult = new BaseResult(ErrorCode.INVALID_PARAMETER.getCode(), "Room ID is empty.");
            signalingCallback.onJoinResponse(errorResult, null);
            return;
        }
        if (!roomSession.hasLoginCredentials()) {
            Timber.e("Signaling parameters are not set. Please login first before joining a room.");
            BaseResult errorResult = new BaseResult(ErrorCode.ERROR_NOT_INIT.getCode(), "Signaling parameters are not set. Please login first.");
            signalingCallback.onJoinResponse(errorResult, null);
            return;
        }
        // A connected client produces JOIN_CHANNEL_ALREADY_CONNECTED, which onJoinResponse reports
        // without touching the channel state.
        if (signalingClient != null && signalingClient.isConnected()) {
            Timber.w("Already connected to a room, please leave the current room before joining a new one.");
            BaseResult errorResult = new BaseResult(ErrorCode.JOIN_CHANNEL_ALREADY_CONNECTED.getCode(), "Signaling service is already connected and ready.");
            signalingCallback.onJoinResponse(errorResult, null);
            return;
        }
        ChannelState channelState = roomSession.getChannelState();
        // A join while another leave or join is in flight, or while joined, is dropped with only a
        // log; the new callback receives nothing.
        if (channelState == ChannelState.CHANNEL_STATE_LEAVING
                || channelState == ChannelState.CHANNEL_STATE_JOINING
                || channelState == ChannelState.CHANNEL_STATE_JOINED) {
            Timber.w("Multiple join room requests are not allowed. current channelState: %s", channelState);
            return;
        }

        // 切到 JOINING 并把房间级参数写进 session
        roomSession.setChannelState(ChannelState.CHANNEL_STATE_JOINING);
        // Resolves the channel-level net configs and initialises the PeerConnectionFactory with
        // them before any signaling starts.
        VodkaNetConfigs channelNetConfigs = prepareNetConfigsForChannelEnv(envType);

        // 3. 清理旧的SignalingClient
        if (signalingClient != null) {
            // Any leftover client that is not connected is shut down before being replaced.
            signalingClient.shutdown("replace before join");
        }

        // 创建信令客户端，注入 WebRTCEngine 提供的 eventReporter
        signalingClient = new SignalingClient(
                roomSession.getSignalingIp(),
                roomSession.getSignalingPort(),
                roomSession.getLoginToken(),
                channelNetConfigs,
                signalingCallback,
                channelId,
                webRTCEngine.getEventReporter()
        );
        // The channel id, type and environment are stored after the client is built;
        // onLocalSdpSetSuccess and resolveNetConfigsForCurrentChannel read them later.
        roomSession.setChannelId(channelId);
        roomSession.setChannelType(channelType);
        roomSession.setChannelEnvType(envType);

        // 4. 连接信令服务器
        ThreadUtil.runOnNetworkThread(signalingClient::connectToSignalingServer);
    }

    /**
     * Runs only at join time, so the factory reflects the environment of the channel being joined.
     */
    private VodkaNetConfigs prepareNetConfigsForChannelEnv(ChannelEnvType channelEnvType) {
        VodkaNetConfigs channelNetConfigs = resolveNetConfigsForChannelEnv(channelEnvType);
        // 加房前按频道环境配置初始化 PeerConnectionFactory
        if (webRTCEngine != null) {
            webRTCEngine.initializePeerConnectionFactory(channelNetConfigs);
        }
        return channelNetConfigs;
    }

    private VodkaNetConfigs resolveNetConfigsForCurrentChannel() {
        return resolveNetConfigsForChannelEnv(roomSession.getChannelEnvType());
    }

    /**
     * Applies the environment to a copy so the login-level configs stay unchanged for the next
     * channel; it dereferences the login configs without a null check, which
     * getCurrentIceNetConfigs does first.
     */
    private VodkaNetConfigs resolveNetConfigsForChannelEnv(ChannelEnvType channelEnvType) {
        VodkaNetConfigs loginNetConfigs = roomSession.getLoginNetConfigs();
        VodkaNetConfigs channelNetConfigs = loginNetConfigs.copy();
        // 在登录级 netConfigs 的副本上应用频道环境类型
        channelNetConfigs.applyChannelEnvType(channelEnvType);
        return channelNetConfigs;
    }

    /**
     * Lookup order for ICE timing values: session login configs resolved for the current channel,
     * then the engine's configs, then a fresh default object.
     */
    private VodkaNetConfigs getCurrentIceNetConfigs() {
        if (roomSession.getLoginNetConfigs() != null) {
            return resolveNetConfigsForCurrentChannel();
        }
        if (webRTCEngine != null && webRTCEngine.getNetConfigs() != null) {
            return webRTCEngine.getNetConfigs();
        }
        return new VodkaNetConfigs();
    }

    /**
     * 7. 离开房间
     */
    @Override
    public void leaveRoom() {
        // Idempotent while LEAVING; any other non-IDLE state starts a leave, and IDLE only sends
        // the leave notification.
        ChannelState channelState = roomSession.getChannelState();
        if (channelState == ChannelState.CHANNEL_STATE_LEAVING) {
            Timber.d("leaveRoom called while leave is already in progress");
            return;
        }
        if (channelState != ChannelState.CHANNEL_STATE_IDLE) {
            Timber.i("[LeaveJoinTiming] leave begin, channelId=%s", roomSession.getChannelId());
            // The field is cleared and the state set to LEAVING before teardown, so concurrent
            // paths see no client and joinRoom refuses to start until onLeave sets IDLE.
            final SignalingClient signalingClientToLeave = signalingClient;
            signalingClient = null;
            roomSession.setChannelState(ChannelState.CHANNEL_STATE_LEAVING);
            if (webRTCEngine != null) {
                try {
                    // Engine cleanup is wrapped so a failure there does not stop the signaling
                    // leave below.
                    webRTCEngine.onChannelLeft();
                } catch (RuntimeException e) {
                    Timber.w(e, "leaveRoom WebRTC/audio cleanup failed");
                }
            }

            if (signalingClientToLeave != null) {
                try {
                    // On the normal path completion is left to the signaling client; if the call
                    // throws, the client is shut down and onLeave runs here so the app still gets
                    // onLeaveChannel.
                    signalingClientToLeave.leaveRoom();
                } catch (RuntimeException e) {
                    Timber.w(e, "leaveRoom signaling failed");
                    signalingClientToLeave.shutdown("leaveRoom signaling failed");
                    signalingCallback.onLeave();
                }
            } else {
                // With no client there is nothing to tell the server, so the leave completes at
                // once.
                signalingCallback.onLeave();
            }
            // Pause flags are cleared so a resumeChannel in a later channel cannot restore devices
            // paused in this one.
            isMicrophonePaused = false;
            isSpeakerphonePaused = false;
        } else {
            // Even when idle, the callback is notified and detached and the file log closed, so a
            // caller waiting for onLeaveChannel is not left hanging.
            Timber.d("leaveRoom called but channelState is IDLE, just callback onLeaveChannel");
            final ChannelCallback callback = roomSession.getCallback();
            if (callback != null) {
                final String channelId = roomSession.getChannelId();
                ThreadUtil.runOnMainThread(() -> {
                    try {
                        callback.onLeaveChannel(channelId);
                    } finally {
                        closeFileLogTree();
                        clearChannelCallback(callback);
                    }
                });
            } else {
                closeFileLogTree();
            }
        }
    }

    /**
     * 8. 麦克风控制
     */
    @Override
    public void micControl(boolean on) {
        // Records the user's intent, then applies it only when JOINED.
        Timber.d("VodkaSdk MicControl: microphone enable=%s", on);
        // JOINED 正常路径生效；重连中也要记录意图，否则 onChannelReconnected 恢复不了真实用户意图
        if (roomSession.getChannelState() == ChannelState.CHANNEL_STATE_JOINED || isReconnectInProgress()) {
            userMicrophoneEnabled = on;
        }
        if (roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINED) {
            Timber.w("Channel is not connected, cannot micControl to %s", on);
            return;
        }
        Timber.d("Set microphone enabled: %b", on);
        // An explicit mic choice cancels any pending pause restore, so a later resumeChannel will
        // not reopen a microphone the user turned off.
        isMicrophonePaused = false;
        applyMicrophoneStateToPeerConnection(on);
    }

    /**
     * pauseChannel，暂停麦克风 和 扬声器
     * 会记录当前状态，调用后resumeChannel可以恢复
     */
    @Override
    public int pauseChannel() {
        // Returns INVALID_STATE outside JOINED; otherwise pauses only devices that are currently
        // on and reports SUCCESS.
        if (roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINED) {
            Timber.w("Channel is not connected, cannot pauseChannel");
            return ErrorCode.INVALID_STATE.getCode();
        }

        // 记录麦克风状态并暂停
        if (isMicrophoneEnabled()) {
            // Turning the microphone off this way also sends the mic state and the speaking-stop
            // events over signaling.
            applyMicrophoneStateToPeerConnection(false);
            isMicrophonePaused = true;
        }

        // 记录扬声器状态并暂停
        if (isSpeakerphoneOn()) {
            // The flag is set after setSpeakerphoneOn because that method clears
            // isSpeakerphonePaused; reversing the two lines would lose the pause.
            setSpeakerphoneOn(false);
            isSpeakerphonePaused = true;
        }
        return ErrorCode.SUCCESS.getCode();
    }

    /**
     * resumeChannel，恢复麦克风和扬声器状态
     * 根据 pauseChannel 时记录的状态恢复设备
     */
    @Override
    public int resumeChannel() {
        // Mirrors pauseChannel: returns INVALID_STATE outside JOINED and restores only devices
        // that pauseChannel marked.
        if (roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINED) {
            Timber.w("Channel is not connected, cannot resumeChannel");
            return ErrorCode.INVALID_STATE.getCode();
        }

        // 恢复麦克风（如果之前被暂停）
        if (isMicrophonePaused) {
            applyMicrophoneStateToPeerConnection(true);
            isMicrophonePaused = false;
        }

        // 恢复扬声器（如果之前被暂停）
        if (isSpeakerphonePaused) {
            setSpeakerphoneOn(true);
            isSpeakerphonePaused = false;
        }
        return ErrorCode.SUCCESS.getCode();
    }

    /**
     * Speaker on means engine speaker mute off; the new state is also sent to the server, and any
     * explicit call drops a pending pause restore.
     */
    @Override
    public void setSpeakerphoneOn(boolean on) {
        Timber.d("Set speakerphone on: %b", on);
        isSpeakerphonePaused = false;
        if (webRTCEngine != null) {
            webRTCEngine.setSpeakerMuteOn(!on);
        }
        // A local copy is used because the field can be nulled by leave or kickoff on another
        // thread between the check and the send.
        SignalingClient signalingClientSnapshot = signalingClient;
        if (signalingClientSnapshot != null) {
            try {
                signalingClientSnapshot.sendSpeakerMuteState(!on);
            } catch (RuntimeException e) {
                Timber.w(e, "Failed to send speaker mute state");
            }
        }
    }

    /**
     * 9. 查状态，给 SDK 方用，UI 显示、按按钮显示就是靠这两个状态
     */
    @Override
    public boolean isMicrophoneEnabled() {
        // Reports the engine's live microphone state rather than the stored user intent; false
        // when there is no engine.
        return webRTCEngine != null && webRTCEngine.isMicrophoneEnabled();
    }

    @Override
    public boolean isSpeakerphoneOn() {
        // Inverse of the engine's speaker mute flag; false when there is no engine.
        return webRTCEngine != null && !webRTCEngine.isSpeakerMuteOn();
    }

    /**
     * 获取版本号
     */
    @Override
    public String getSdkVersion() {
        return BuildConfig.SDK_VERSION_NAME;
    }

    // ==================== 内部核心回调实现 ====================

    /**
     * 检查是否开启了 PCM dump
     **/
    @Override
    public boolean isPcmDumpEnable() {
        return webRTCEngine != null && webRTCEngine.isPcmDumpEnable();
    }

    /**
     * Check whether the current device/build supports Mic Touch Detector.
     * This only checks platform capability and linked native/JNI entry point.
     */
    @Override
    public boolean isMicTouchDetectorSupported() {
        // UnsatisfiedLinkError is caught as well so a native library without this entry point
        // yields false instead of crashing.
        try {
            return PeerConnectionFactory.isMicTouchDetectorSupported();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Timber.w(e, "Failed to query Mic Touch Detector support");
            return false;
        }
    }

    /**
     * 检查是否有audio dump 文件了
     */
    @Override
    public boolean isPcmDumpFilesExist() {
        // False when no engine exists, as with the other PCM dump queries.
        return webRTCEngine != null && webRTCEngine.isPcmDumpFilesExist();
    }

    /**
     * 删除当前累积的 PCM dump 文件。
     */
    @Override
    public boolean deletePcmDumpFiles() {
        // Returns false without an engine; otherwise returns the engine's result.
        if (webRTCEngine == null) {
            Timber.w("WebRTCEngine is null, cannot delete PCM dump files");
            return false;
        }
        return webRTCEngine.deletePcmDumpFiles();
    }

    /**
     * 上传 PCM dump 文件到上报地址。
     */
    @Override
    public boolean uploadPcmDumpFiles(PcmDumpUploadCallback callback) {
        // With no report URL or no engine, the callback receives FAILED on the main thread and
        // false is returned synchronously.
        String reportUrl = roomSession.getPrimaryReportUrl();
        if (TextUtils.isEmpty(reportUrl)) {
            Timber.w("getReportUrls empty");
            notifyPcmDumpUploadStatus(callback, PcmDumpUploadCallback.Status.FAILED, "Report URL is empty");
            return false;
        }
        if (webRTCEngine == null) {
            Timber.w("WebRTCEngine is null, cannot upload PCM dump files");
            notifyPcmDumpUploadStatus(callback, PcmDumpUploadCallback.Status.FAILED, "VodkaSDK not initialized");
            return false;
        }
        // The engine uploads with the login token and bound account id; its return value is passed
        // through.
        return webRTCEngine.uploadPcmDumpFiles(
                roomSession.getLoginToken(),
                reportUrl,
                roomSession.getBindAccountId(),
                callback
        );
    }

    /**
     * 取消正在进行的 PCM dump 上传。
     */
    @Override
    public boolean cancelPcmDumpUploadFiles() {
        // Returns false when no engine exists, otherwise whatever the engine reports for the
        // cancel.
        if (webRTCEngine == null) {
            Timber.w("WebRTCEngine is null, cannot cancel PCM dump upload");
            return false;
        }
        return webRTCEngine.cancelPcmDumpUploadFiles();
    }

    /**
     * Posts the status to the main thread and ignores a null callback.
     */
    private void notifyPcmDumpUploadStatus(
            PcmDumpUploadCallback callback,
            PcmDumpUploadCallback.Status status,
            String message
    ) {
        if (callback == null) {
            return;
        }
        ThreadUtil.runOnMainThread(() -> callback.onStatus(status, message));
    }

    // 远端音量
    @Override
    public void setPlayVolume(float volume) {
        // Rejected values are only logged; the previous volume stays in effect.
        if (isInvalidVolumeGain(volume)) {
            Timber.w("Invalid play volume: %s", volume);
            return;
        }
        if (webRTCEngine != null) {
            webRTCEngine.setVolume(volume);
        }
    }

    // 给单个玩家设置音量；volume 范围 0.0 - MAX_VOLUME_GAIN
    @Override
    public void setUserVolume(String userId, float volume) {
        // An empty user id or an out-of-range gain is logged and ignored.
        if (TextUtils.isEmpty(userId)) {
            Timber.w("Invalid user volume target: userId is empty");
            return;
        }
        if (isInvalidVolumeGain(volume)) {
            Timber.w("Invalid user volume for %s: %s", userId, volume);
            return;
        }
        if (webRTCEngine != null) {
            webRTCEngine.setUserVolume(userId, volume);
        }
    }

    /**
     * Rejects NaN, infinities and anything outside 0 to MAX_VOLUME_GAIN; for example -0.1f and
     * 10.5f are rejected while 0.0f and 10.0f pass.
     */
    private static boolean isInvalidVolumeGain(float volume) {
        return Float.isNaN(volume)
                || Float.isInfinite(volume)
                || volume < 0.0f
                || volume > MAX_VOLUME_GAIN;
    }

    /**
     * 4. WebRTC状态回调注册
     *
     * @param iceState ice连接状态
     */
    @Override
    public void onStatusChanged(final PeerConnection.IceConnectionState iceState) {
        // Drives ICE recovery from the engine's ICE state reports; NEW and CHECKING are only
        // recorded.
        Timber.i("WebRTC status changed: %s", iceState);
        // Stored before dispatch so shouldRecoverDisconnectedIce, including inside a timer task,
        // judges against the newest state.
        latestIceConnectionState = iceState;
        // CONNECTED clears recovery state and then completes a pending join or reconnect through
        // onConnectSuccess.
        if (iceState == PeerConnection.IceConnectionState.CONNECTED) {
            onIceConnected();
            onConnectSuccess();
        } else if (iceState == PeerConnection.IceConnectionState.COMPLETED) {
            // COMPLETED 只清理恢复任务；channelState/joinedTcpFlag 仅在 CONNECTED 时推进。
            onIceConnected();
        } else if (iceState == PeerConnection.IceConnectionState.FAILED) {
            // FAILED tries an immediate ICE restart; only when recovery is not allowed does it
            // fall through to terminal handling, which may trigger a full reconnect.
            if (!startIceRecoveryImmediately()) {
                cancelIceDisconnectedRecovery();
                handleIceTerminalState(iceState);
            }
        } else if (iceState == PeerConnection.IceConnectionState.DISCONNECTED) {
            Timber.d("ICE DISCONNECTED is transient, schedule recovery watchdog.");
            // DISCONNECTED waits for the configured grace period; if ICE returns to CONNECTED or
            // COMPLETED first, onIceConnected cancels the watchdog.
            scheduleIceDisconnectedRecovery(getCurrentIceNetConfigs().getAudioIceDisconnectedGracePeriodMs());
        } else if (iceState == PeerConnection.IceConnectionState.CLOSED) {
            // CLOSED is terminal: the timer is cancelled and the reconnect rules in
            // handleIceTerminalState apply.
            cancelIceDisconnectedRecovery();
            handleIceTerminalState(iceState);
        }
    }

    @Override
    public void onAddRemoteStream(MediaStream stream) {
    }

    @Override
    public void onRemoveRemoteStream() {

    }

    /**
     * 5. WebRTC IceCandidate 回调注册，和 offer、answer、ice 流程串联，这个事件event是异步的
     */
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        // Local candidates are sent over signaling as they arrive; with no client they are
        // dropped, not buffered.
        if (candidate == null) {
            Timber.w("Ignore null local ICE candidate");
            return;
        }

        if (signalingClient == null) {
            Timber.w("Signaling client is null, cannot send ICE candidate");
            return;
        }
        signalingClient.sendIceCandidate(candidate);
    }

    @Override
    public void onLocalSdpSetSuccess(SessionDescription sdp) {
        // The join message is sent on the network thread with the channel id and type stored by
        // joinRoom; the server's reply arrives in onJoinResponse.
        if (sdp != null && !TextUtils.isEmpty(sdp.description)) {
            ThreadUtil.runOnNetworkThread(() -> {
                SignalingClient signalingClientSnapshot = signalingClient;
                if (signalingClientSnapshot == null) {
                    Timber.w("Signaling client is null, cannot send local SDP");
                    return;
                }
                signalingClientSnapshot.sendJoinRoomMessage(
                        roomSession.getChannelId(),
                        sdp,
                        true,
                        roomSession.getChannelType()
                );
                // 发送 joinRoom 后，等待 onJoinResponse() 回调
            });
        } else {
            // A set-success with empty SDP is treated as a local SDP set failure.
            signalingCallback.onUpdateSdpFailure(
                    ErrorCode.JOIN_CHANNEL_LOCAL_SDP_SET_FAILED,
                    "Local SDP is empty after set success"
            );
        }
    }

    @Override
    public void onLocalSdpCreateFailure(String error) {
        // Offer creation failure goes through the shared SDP failure path, which retries or fails
        // the join depending on state.
        signalingCallback.onUpdateSdpFailure(
                ErrorCode.JOIN_CHANNEL_LOCAL_SDP_CREATE_FAILED,
                "Failed to create local SDP: " + error
        );
    }

    @Override
    public void onLocalSdpSetFailure(String error) {
        // Same handling as a creation failure, with the set-failure code.
        signalingCallback.onUpdateSdpFailure(
                ErrorCode.JOIN_CHANNEL_LOCAL_SDP_SET_FAILED,
                "Failed to set local SDP: " + error
        );
    }

    /**
     * Sends the new offer produced by restartIce; the server answer returns through
     * onUpdateSdpResponse.
     */
    @Override
    public void onIceRestartSdpSetSuccess(SessionDescription sdp) {
        if (sdp != null && !TextUtils.isEmpty(sdp.description)) {
            ThreadUtil.runOnNetworkThread(() -> {
                SignalingClient signalingClientSnapshot = signalingClient;
                if (signalingClientSnapshot == null) {
                    // Counts as a failed restart and schedules a retry; that retry then stops in
                    // shouldRecoverDisconnectedIce because there is no signaling client.
                    handleIceRestartFailure("Signaling client is null when sending ICE restart SDP");
                    return;
                }
                signalingClientSnapshot.updateIceRestartSdp(sdp);
            });
        } else {
            handleIceRestartFailure("ICE restart SDP is empty after set success");
        }
    }

    // ==================== 内部辅助方法 ====================

    /**
     * Update log tree config from login netConfigs (log level, log name, max file size).
     */
    private void updateFileLogConfig(VodkaNetConfigs netConfigs) {
        // No-op when the SDK did not plant its own file tree.
        if (fileLogTree == null) {
            return;
        }
        // The server's log level replaces the one from init for both the file tree and the debug
        // tree.
        int androidLogLevel = VodkaLogLevel.Companion.mapVodkaLogLevelToAndroid(netConfigs.getLogLevel());
        fileLogTree.setLogLevel(androidLogLevel);
        if (debugLogTree != null) {
            debugLogTree.setLogLevel(androidLogLevel);
        }

        fileLogTree.setLogName(netConfigs.getLogName());
        fileLogTree.setMaxFileMb(netConfigs.getLogMaxFileMb());
        Timber.d("File log config: name=%s, max MB=%d, logLevel=%d",
                netConfigs.getLogName(), netConfigs.getLogMaxFileMb(), netConfigs.getLogLevel());
    }

    /**
     * Closes the file tree but does not remove it from Timber.
     */
    private void closeFileLogTree() {
        if (fileLogTree != null) {
            fileLogTree.close();
        }
    }

    /**
     * Identity comparison, so a callback registered by a newer joinRoom is not cleared by an older
     * session's teardown.
     */
    private void clearChannelCallback(ChannelCallback callback) {
        if (callback != null && roomSession.getCallback() == callback) {
            roomSession.clearCallback();
        }
    }

    /**
     * A null code is reported as INTERNAL_ERROR, and delivery is posted to the main thread.
     */
    private void notifyChannelError(ErrorCode errCode, String message) {
        final ChannelCallback callback = roomSession.getCallback();
        if (callback != null) {
            ErrorCode safeCode = errCode != null ? errCode : ErrorCode.INTERNAL_ERROR;
            ThreadUtil.runOnMainThread(() -> callback.onError(safeCode.getCode(), message));
        }
    }

    /**
     * Returns true when a reconnect owns the error and false when the caller must report it; every
     * branch cancels the ICE timer first because the transport is going away.
     */
    private boolean handleTcpSignalingError(ErrorCode errCode, String message) {
        final ErrorCode safeCode = errCode != null ? errCode : ErrorCode.INTERNAL_ERROR;
        cancelIceDisconnectedRecovery();
        final SignalingClient signalingClientSnapshot = signalingClient;
        final String safeMessage = LogSanitizer.redactSensitiveLog(message);
        if (signalingClientSnapshot == null) {
            // 没有可用的信令客户端，无法自动重连；返回 false，由调用方回调 onError。
            Timber.w("TCP signaling failed but signaling client is null: code=%s, message=%s",
                    safeCode, safeMessage);
            return false;
        } else if (signalingClientSnapshot.isReconnecting()) {
            // 已经在 reconnect 流程里：这里不再调 triggerReconnect，避免重复触发。
            Timber.w("TCP signaling failed while reconnecting (reconnect already in flight, swallowing duplicate): code=%s, message=%s",
                    safeCode, safeMessage);
            // The reconnect already running will rebuild the PeerConnection in onTcpConnected, so
            // only the old one is closed.
            closePeerConnection();  // 旧 PC 关掉，等重连后底层 onTcpConnected 再建新的
            return true;
        } else {
            Timber.w("TCP signaling failed, triggering reconnect: code=%s, message=%s", safeCode, safeMessage);
            closePeerConnection();
            // The PeerConnection is closed before the reconnect starts so the next join begins
            // from a fresh one.
            signalingClientSnapshot.triggerReconnect();
            return true;
        }
    }

    /**
     * Ends the current recovery cycle: the timer is cancelled and the attempt counter reset, so a
     * later drop gets the full number of restarts again.
     */
    private void onIceConnected() {
        cancelIceDisconnectedRecovery();
        synchronized (iceRecoveryLock) {
            iceRestartAttempts = 0;
        }
    }

    /**
     * Keeps at most one pending timer; for example two DISCONNECTED reports inside the grace
     * period schedule only one recovery.
     */
    private void scheduleIceDisconnectedRecovery(long delayMs) {
        synchronized (iceRecoveryLock) {
            if (iceDisconnectedRecoveryFuture != null && !iceDisconnectedRecoveryFuture.isDone()) {
                return;
            }
            iceDisconnectedRecoveryFuture = ThreadUtil.scheduleOnce(
                    this::onIceDisconnectedRecoveryTimeout,
                    delayMs,
                    TimeUnit.MILLISECONDS
            );
        }
    }

    /**
     * Cancels any waiting timer and runs the timeout handler synchronously when recovery is
     * allowed; returns false otherwise so the caller can treat FAILED as terminal.
     */
    private boolean startIceRecoveryImmediately() {
        cancelIceDisconnectedRecovery();
        if (!shouldRecoverDisconnectedIce()) {
            return false;
        }
        // 传输通道已经明确失败，不再等待 DISCONNECTED grace period，直接进入 ICE restart 流程。
        onIceDisconnectedRecoveryTimeout();
        return true;
    }

    /**
     * Runs on the timer thread or synchronously from the FAILED path; the future reference is
     * cleared first because the running future is not done yet, and the reschedule below would
     * otherwise be skipped.
     */
    private void onIceDisconnectedRecoveryTimeout() {
        synchronized (iceRecoveryLock) {
            iceDisconnectedRecoveryFuture = null;
        }

        if (!shouldRecoverDisconnectedIce()) {
            return;
        }

        // Example with a maximum of 3: successive timeouts without reconnecting run restarts 1/3,
        // 2/3 and 3/3; the fourth finds 3 >= 3 and falls back to a full reconnect; a maximum of 0
        // reconnects at once.
        VodkaNetConfigs netConfigs = getCurrentIceNetConfigs();
        int maxRestartAttempts = netConfigs.getAudioIceMaxRestartAttempts();
        boolean exhausted;
        int currentAttempt;
        synchronized (iceRecoveryLock) {
            currentAttempt = iceRestartAttempts;
            exhausted = currentAttempt >= maxRestartAttempts;
            if (!exhausted) {
                iceRestartAttempts += 1;
                currentAttempt = iceRestartAttempts;
            }
        }

        if (exhausted) {
            triggerReconnectAfterIceRestartFailure("ICE restart attempts exhausted");
            return;
        }

        Timber.w("ICE still not connected after grace period, state=%s, starting ICE restart attempt %d/%d",
                latestIceConnectionState, currentAttempt, maxRestartAttempts);
        // After asking the engine to restart ICE, another watchdog is armed with the restart
        // recovery timeout, so an unanswered restart leads to the next attempt.
        webRTCEngine.restartIce();
        scheduleIceDisconnectedRecovery(netConfigs.getAudioIceRestartRecoveryTimeoutMs());
    }

    /**
     * Recovery is allowed only for an unrecovered ICE state, a joined or answered channel, a
     * signaling client that is not reconnecting, and an existing engine.
     */
    private boolean shouldRecoverDisconnectedIce() {
        PeerConnection.IceConnectionState iceState = latestIceConnectionState;
        // CHECKING is included so ICE that is still checking when a timer fires after a restart
        // counts as not yet recovered.
        if (iceState != PeerConnection.IceConnectionState.DISCONNECTED
                && iceState != PeerConnection.IceConnectionState.CHECKING
                && iceState != PeerConnection.IceConnectionState.FAILED) {
            Timber.d("Skip ICE disconnected recovery, current ICE state is %s", iceState);
            return false;
        }

        ChannelState channelState = roomSession.getChannelState();
        // joinedTcpFlag lets recovery run in the window after the join answer but before the first
        // CONNECTED moved the state to JOINED.
        if (channelState != ChannelState.CHANNEL_STATE_JOINED && !roomSession.isJoinedTcpFlag()) {
            Timber.d("Skip ICE disconnected recovery, channel state is %s, joinedTcpFlag=%s",
                    channelState, roomSession.isJoinedTcpFlag());
            return false;
        }
        SignalingClient signalingClientSnapshot = signalingClient;
        if (signalingClientSnapshot == null) {
            Timber.w("Skip ICE disconnected recovery, signaling client is null");
            return false;
        }
        // A full reconnect rebuilds the PeerConnection itself, so ICE restarts would only compete
        // with it.
        if (signalingClientSnapshot.isReconnecting()) {
            Timber.d("Skip ICE disconnected recovery, reconnect is already running");
            return false;
        }
        if (webRTCEngine == null) {
            Timber.w("Skip ICE disconnected recovery, WebRTCEngine is null");
            return false;
        }
        return true;
    }

    /**
     * Restarts the recovery timer with the failure retry delay instead of counting an attempt
     * here; the next timeout decides between another restart and a full reconnect.
     */
    private void handleIceRestartFailure(String reason) {
        Timber.w("ICE restart failed: %s", LogSanitizer.redactSensitiveLog(reason));
        cancelIceDisconnectedRecovery();
        long retryDelayMs = getCurrentIceNetConfigs().getAudioIceRestartFailureRetryDelayMs();
        scheduleIceDisconnectedRecovery(retryDelayMs);
    }

    /**
     * Closes the PeerConnection before triggering the reconnect; without a signaling client the
     * fallback is only logged.
     */
    private void triggerReconnectAfterIceRestartFailure(String reason) {
        SignalingClient signalingClientSnapshot = signalingClient;
        if (signalingClientSnapshot == null) {
            Timber.w("Cannot fallback to full reconnect because signaling client is null, reason=%s", reason);
            return;
        }
        Timber.w("Triggering full reconnect, reason=%s", reason);
        closePeerConnection();
        signalingClientSnapshot.triggerReconnect();
    }

    /**
     * cancel(false) does not interrupt a timeout handler that is already running; it only prevents
     * one that has not started.
     */
    private void cancelIceDisconnectedRecovery() {
        synchronized (iceRecoveryLock) {
            if (iceDisconnectedRecoveryFuture != null) {
                iceDisconnectedRecoveryFuture.cancel(false);
                iceDisconnectedRecoveryFuture = null;
            }
        }
    }

    /**
     * The join branch runs only when joinedTcpFlag is set, that is after a join answer was
     * applied; a CONNECTED that follows an ICE restart skips it.
     */
    private void onConnectSuccess() {
        Signalingservice.JoinChannelResp resp = roomSession.getJoinResp();
        if (roomSession.isJoinedTcpFlag()) {
            // A flag without a stored response cannot produce the success callback, so the flag is
            // cleared and the case is handled as a join failure.
            if (resp == null) {
                Timber.e("Join TCP flag is set but join response is null");
                roomSession.setJoinedTcpFlag(false);
                signalingCallback.onUpdateSdpFailure(
                        ErrorCode.JOIN_CHANNEL_FAILED,
                        "Join response is null"
                );
                return;
            }
            Timber.i("Joined room successfully, channelId: %s, members: %s", resp.getChannelId(),
                    resp.getChannelInfo().getAccountIdsList());

            // 切到 JOINED
            roomSession.setChannelState(ChannelState.CHANNEL_STATE_JOINED);

            // 启动音频采集（编码+发送）
            if (webRTCEngine != null) {
                // Whether this is a reconnect is read from the signaling client before
                // onReconnectSuccess is called below.
                boolean isReconnect = signalingClient != null && signalingClient.isReconnecting();
                boolean restoreMicrophone = userMicrophoneEnabled;
                boolean restoreOutbound = false;
                // On a reconnect the engine restores outbound audio according to the remembered
                // intent; when it does, the server is told the microphone is on and the speaker
                // mute state is sent again.
                if (isReconnect) {
                    // 重连时按当前频道配置和用户麦克风意图决定是否恢复发送
                    restoreOutbound = webRTCEngine.onChannelReconnected(
                            resolveNetConfigsForCurrentChannel(),
                            restoreMicrophone
                    );
                }
                if (!isReconnect) {
                    // A first join only starts the engine's channel with the current channel
                    // configs; microphone and speaker states are not sent here.
                    webRTCEngine.onChannelJoined(resolveNetConfigsForCurrentChannel());
                }
                if (isReconnect && restoreOutbound) {
                    isMicrophonePaused = false;
                    notifyMicrophoneStateToSignaling(true);
                }
                if (isReconnect) {
                    notifySpeakerMuteStateToSignaling();
                }
            }

            // 重置 join 标志
            roomSession.setJoinedTcpFlag(false);

            // 回调 join 成功
            final ChannelCallback callback = roomSession.getCallback();
            // The callback captured above gets both success forms on the main thread; this also
            // runs after each successful reconnect.
            ThreadUtil.runOnMainThread(() -> {
                if (callback != null) {
                    Timber.i("[LeaveJoinTiming] join complete");
                    callback.onJoinSuccess(resp.getChannelId(),
                            resp.getChannelInfo().getAccountIdsList());
                    callback.onJoinSuccessDetail(resp.getChannelId(), roomSession.buildJoinSuccessDetails(resp.getChannelInfo()));
                }
            });
        }

        // 重连中则通知信令客户端重连成功
        if (signalingClient != null && signalingClient.isReconnecting()) {
            // Runs after the join branch, including when joinedTcpFlag was not set.
            signalingClient.onReconnectSuccess();
        }
    }

    /**
     * Inside a reconnect a failure starts another round with a fresh PeerConnection; otherwise the
     * app receives onJoinFailed on the main thread.
     */
    private void onConnectFailed(int resultCode, String message) {
        if (signalingClient != null && signalingClient.isReconnecting()) {
            closePeerConnection();
            signalingClient.onReconnectAgain();
            return;
        }

        ThreadUtil.runOnMainThread(() -> {
            final ChannelCallback callback = roomSession.getCallback();
            if (callback != null) {
                callback.onJoinFailed(resultCode, message);
            }
        });
    }

    /**
     * Example: a generic JOIN_CHANNEL_FAILED during a first join triggers a reconnect and returns
     * true, while JOIN_CHANNEL_FULL returns false so the app receives onJoinFailed.
     */
    private boolean retryInitialJoinFailureIfNeeded(int resultCode, String message) {
        if (signalingClient == null
                || signalingClient.isReconnecting()
                || roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINING
                || !isRetryableInitialJoinFailure(resultCode)) {
            return false;
        }

        Timber.w("Initial join failed, triggering reconnect. resultCode=%d, message=%s",
                resultCode, LogSanitizer.redactSensitiveLog(message));
        // 清理上一轮失败留下的 PC，避免重连 join 和初次 join 的旧 ICE/DTLS 状态混在一起。
        closePeerConnection();
        signalingClient.triggerReconnect();
        return true;
    }

    /**
     * Parameter, initialisation, full-channel and already-connected errors would fail again on
     * retry, so they are reported directly.
     */
    private boolean isRetryableInitialJoinFailure(int resultCode) {
        return resultCode != ErrorCode.INVALID_PARAMETER.getCode()
                && resultCode != ErrorCode.ERROR_NOT_INIT.getCode()
                && resultCode != ErrorCode.JOIN_CHANNEL_FULL.getCode()
                && resultCode != ErrorCode.JOIN_CHANNEL_ALREADY_CONNECTED.getCode();
    }

    /**
     * Uses a local copy so the null check and the isReconnecting call see the same client.
     */
    private boolean isReconnectInProgress() {
        SignalingClient signalingClientSnapshot = signalingClient;
        return signalingClientSnapshot != null && signalingClientSnapshot.isReconnecting();
    }

    /**
     * Handles CLOSED, or FAILED when recovery was not allowed: while reconnecting it starts
     * another round, when joined it triggers a reconnect, otherwise it only logs.
     */
    private void handleIceTerminalState(PeerConnection.IceConnectionState iceState) {
        cancelIceDisconnectedRecovery();
        SignalingClient signalingClientSnapshot = signalingClient;
        if (signalingClientSnapshot == null) {
            Timber.w("ICE %s unexpectedly but signalingClient is null, skip reconnect.", iceState);
            return;
        }
        if (signalingClientSnapshot.isReconnecting()) {
            Timber.w("ICE %s while reconnecting, retrying reconnect.", iceState);
            closePeerConnection();
            signalingClientSnapshot.onReconnectAgain();
            return;
        }
        if (roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINED) {
            Timber.d("ICE %s while channel state is %s, skip reconnect.", iceState, roomSession.getChannelState());
            return;
        }
        Timber.w("ICE %s unexpectedly while joined, triggering reconnect.", iceState);
        signalingClientSnapshot.triggerReconnect();
    }


    /**
     * Pushes the current member count into the engine's statistics after each change to the member
     * list.
     */
    private void syncStatsMemberCount() {
        if (webRTCEngine != null) {
            webRTCEngine.updateStatsMemberCount(roomSession.getMemberList().size());
        }
    }

    /**
     * Closes only the PeerConnection and keeps the engine; the ICE timer is cancelled even when
     * there is no engine.
     */
    private void closePeerConnection() {
        cancelIceDisconnectedRecovery();
        if (webRTCEngine == null) {
            return;
        }

        webRTCEngine.closePeerConnectionOnly();
    }

    /**
     * Posts the result to the main thread and ignores a null callback.
     */
    private void notifyInitCallback(InitCallback callback, int code, String message) {
        if (callback == null) {
            return;
        }
        ThreadUtil.runOnMainThread(() -> callback.onResult(code, message));
    }

    /**
     * 10. 本地开始说话
     * 在主线程回调 ChannelCallback 的 onSpeakingStart()
     */
    @Override
    public void onSpeakingStart() {
        // Local speaking start from the engine, forwarded to the app on the main thread.
        final ChannelCallback callback = roomSession.getCallback();
        if (callback != null) {
            ThreadUtil.runOnMainThread(callback::onSpeakingStart);
        }

    }

    /**
     * 11. 本地停止说话
     * 在主线程回调 ChannelCallback 的 onSpeakingStop()
     */
    @Override
    public void onSpeakingStop() {
        // Also called by notifyMicrophoneStateToSignaling when the microphone is turned off.
        final ChannelCallback callback = roomSession.getCallback();
        if (callback != null) {
            ThreadUtil.runOnMainThread(callback::onSpeakingStop);
        }
    }

    /**
     * The targets come from the session, which setVoiceReceivers and mute notifications update.
     */
    @Override
    public void onSignalingSpeakingStart() {
        if (signalingClient != null) {
            signalingClient.syncSpeakingStatus(true, roomSession.getSpeakingStatusTargetMemberIds());
        }
    }

    @Override
    public void onSignalingSpeakingStop() {
        if (signalingClient != null) {
            signalingClient.syncSpeakingStatus(false, roomSession.getSpeakingStatusTargetMemberIds());
        }
    }

    /**
     * 12. 禁麦和解禁
     */
    @Override
    public void muteUser(List<String> accountIds, boolean isMute) {
        // Only acts when JOINED with a signaling client; the mute or unmute request is sent as
        // given.
        if (roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINED) {
            Timber.w("Channel is not connected, cannot mute/unmute users");
            return;
        }

        if (signalingClient == null) {
            Timber.w("Signaling client is null, cannot mute/unmute users");
            return;
        }

        if (isMute) {
            signalingClient.muteMember(accountIds);
        } else {
            signalingClient.unMuteMember(accountIds);
        }
    }

    /**
     * 13. 举报用户
     */
    @Override
    public void reportUser(List<String> toAccountIds) {
        // Send failures are logged and not reported to the caller.
        if (roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINED) {
            Timber.w("Channel is not connected, cannot reportUser");
            return;
        }

        if (signalingClient == null) {
            Timber.w("Signaling client is null, cannot reportUser");
            return;
        }

        try {
            signalingClient.reportUser(toAccountIds);
        } catch (RuntimeException e) {
            Timber.w(e, "Failed to report user");
        }
    }

    /**
     * 指定目标用户可以听到我说话，也就是允许我说话的发送给这些用户
     */
    @Override
    public void setVoiceReceivers(List<String> accountIds, boolean all) {
        // The session receivers are updated before the signaling call so later speaking status
        // updates go to the same set.
        if (roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINED) {
            Timber.w("Channel is not connected, cannot setVoiceReceivers");
            return;
        }

        Timber.d("setVoiceReceivers() called with: userIds = [" + accountIds + "], isAll = [" + all + "]");
        if (signalingClient == null) {
            Timber.w("Signaling client is null, cannot setVoiceReceivers");
            return;
        }
        roomSession.updateSpeakingStatusReceivers(accountIds, all);
        signalingClient.setVoiceReceivers(accountIds, all);
    }

    // 查看 Report 是否开启
    @Override
    public boolean isReportEnabled() {
        // Reads the session flag used to gate onReported.
        return roomSession.isReportEnabled();
    }

    // 查看 Event Report 是否开启
    @Override
    public boolean isEventReportEnabled() {
        return roomSession.isEventReportEnabled();
    }

    @Override
    public String getBindAccountId() {
        return roomSession.getBindAccountId();
    }

    /**
     * WebRTCEngine会调用，仅在麦克风开启时上报
     */
    @Override
    public void reportMetrics(float volume, float noise, float cpuUsage) {
        // Metrics from the engine are forwarded only while the microphone is on and a client
        // exists; send failures are logged.
        if (signalingClient == null || !isMicrophoneEnabled()) {
            return;
        }

        try {
            signalingClient.reportMetrics(volume, noise, cpuUsage);
        } catch (RuntimeException e) {
            Timber.w(e, "Failed to report metrics");
        }
    }

    /**
     * Combines SDK runtime info with the engine's algorithm info, omitting the engine part when it
     * is empty.
     */
    public String getAlgorithmInfo() {
        if (webRTCEngine != null) {
            String runtimeInfo = buildSdkRuntimeInfo();
            String engineInfo = webRTCEngine.getAlgorithmInfo();
            if (TextUtils.isEmpty(engineInfo)) {
                return runtimeInfo;
            }
            return runtimeInfo + "\n" + engineInfo;
        } else {
            return "VodkaSDK not initialized.";
        }
    }

    /**
     * Takes net configs from the session login first, then the engine; without either, only the
     * log level from the local config is shown.
     */
    private String buildSdkRuntimeInfo() {
        VodkaNetConfigs netConfigs = roomSession.getLoginNetConfigs();
        if (netConfigs == null && webRTCEngine != null) {
            netConfigs = webRTCEngine.getNetConfigs();
        }

        StringBuilder sb = new StringBuilder();
        // The voice server IP is passed through redaction before it enters the text.
        sb.append("=== Vodka SDK Info ===\n")
                .append("Mic Enabled: ").append(isMicrophoneEnabled()).append('\n')
                .append("Speaker On: ").append(isSpeakerphoneOn()).append('\n')
                .append("Channel ID: ").append(valueOrEmpty(roomSession.getChannelId())).append('\n')
                .append("SDK Version: ").append(getSdkVersion()).append('\n')
                .append("PCM Dump Enabled: ").append(isPcmDumpEnable()).append('\n')
                .append("PCM Dump Exist: ").append(isPcmDumpFilesExist()).append('\n')
                .append("Voice Server IP: ")
                .append(LogSanitizer.redactSensitiveLog(valueOrEmpty(getVoiceServerIp())))
                .append('\n')
                .append("Voice Server Port: ").append(getVoiceServerPort()).append('\n')
                .append("Report Enabled: ").append(roomSession.isReportEnabled()).append('\n');

        if (netConfigs != null) {
            sb.append("Report Config Enabled: ").append(netConfigs.isReportEnable()).append('\n')
                    .append("Report Address Configured: ").append(!netConfigs.getReportAddresses().isEmpty()).append('\n')
                    .append("Event Report Enabled: ").append(netConfigs.isEventReportEnable()).append('\n')
                    .append("Event Report Address Configured: ").append(!netConfigs.getEventReportAddresses().isEmpty()).append('\n')
                    .append("Event Report Interval: ").append(netConfigs.getEventReportInterval()).append(" ms\n")
                    .append("Log Level: ").append(formatVodkaLogLevel(netConfigs.getLogLevel()))
                    .append(" (").append(netConfigs.getLogLevel()).append(")\n")
                    .append("Log File: ").append(netConfigs.getLogName()).append(".log\n")
                    .append("Log Max File MB: ").append(netConfigs.getLogMaxFileMb()).append('\n');
        } else {
            // Without server configs the level comes from the local config and is shown both named
            // and normalised.
            int configLogLevel = getConfig().getLogLevel();
            sb.append("Log Level: ").append(formatVodkaLogLevel(configLogLevel))
                    .append(" (").append(VodkaLogLevel.Companion.normalize(configLogLevel)).append(")\n");
        }
        sb.append('\n');
        return sb.toString();
    }

    private static String valueOrEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * Normalises the level and maps it to a name; a normalised value that matches none of the
     * listed levels is shown as Warning.
     */
    private static String formatVodkaLogLevel(int logLevel) {
        int normalizedLogLevel = VodkaLogLevel.Companion.normalize(logLevel);
        if (normalizedLogLevel == VodkaLogLevel.Fatal.getValue()) return "Fatal";
        if (normalizedLogLevel == VodkaLogLevel.Error.getValue()) return "Error";
        if (normalizedLogLevel == VodkaLogLevel.Warning.getValue()) return "Warning";
        if (normalizedLogLevel == VodkaLogLevel.Info.getValue()) return "Info";
        if (normalizedLogLevel == VodkaLogLevel.Debug.getValue()) return "Debug";
        if (normalizedLogLevel == VodkaLogLevel.Verbose.getValue()) return "Verbose";
        return "Warning";
    }

    /**
     * Only logs the value; no state in this class changes.
     */
    @Override
    public void setReleaseMicWhenMute(boolean releaseMicWhenMute) {
        Timber.d("setReleaseMicWhenMute: %s", releaseMicWhenMute);
    }

    /**
     * No-op outside JOINED; otherwise it changes the engine microphone and sends the new state
     * over signaling even when there is no engine.
     */
    private void applyMicrophoneStateToPeerConnection(boolean enabled) {
        if (roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINED) {
            Timber.w("Channel is not connected, skip micControl to %s", enabled);
            return;
        }
        if (webRTCEngine != null) {
            webRTCEngine.micControl(enabled);
        } else {
            Timber.w("WebRTCEngine is null, cannot change microphone state");
        }
        notifyMicrophoneStateToSignaling(enabled);
    }

    /**
     * Send failures are logged; turning the microphone off also emits the local and signaling
     * speaking-stop events when a client exists.
     */
    private void notifyMicrophoneStateToSignaling(boolean enabled) {
        if (signalingClient != null) {
            try {
                signalingClient.sendMicrophoneState(enabled);
            } catch (RuntimeException e) {
                Timber.w(e, "Failed to send microphone state");
            }
            // 关麦时立即发出停止说话事件，让 UI 和信令同步。
            if (!enabled) {
                onSpeakingStop();
                onSignalingSpeakingStop();
            }
        }
    }

    /**
     * Sends the engine's current speaker mute flag; it needs both a client and an engine.
     */
    private void notifySpeakerMuteStateToSignaling() {
        if (signalingClient == null || webRTCEngine == null) {
            return;
        }
        try {
            signalingClient.sendSpeakerMuteState(webRTCEngine.isSpeakerMuteOn());
        } catch (RuntimeException e) {
            Timber.w(e, "Failed to send speaker mute state");
        }
    }

    /**
     * Returns what the session holds for the current channel's member list.
     */
    public List<MemberInfo> getCurrentMemberList() {
        return roomSession.getMemberList();
    }

    /**
     * Member ids as held by the session.
     */
    public List<String> getCurrentMemberIds() {
        return roomSession.getMemberIds();
    }

    /**
     * 当前所在的频道 ID。
     */
    public String getCurrentChannelId() {
        // Also supplied to the engine through setChannelIdSupplier in init.
        return roomSession.getChannelId();
    }

    /**
     * 语音服务器 IP
     */
    @Override
    public String getVoiceServerIp() {
        // Null when the SDK has no engine.
        return webRTCEngine != null ? webRTCEngine.getVoiceServerIp() : null;
    }

    /**
     * 语音服务器端口
     */
    @Override
    public int getVoiceServerPort() {
        // 0 when the SDK has no engine.
        return webRTCEngine != null ? webRTCEngine.getVoiceServerPort() : 0;
    }

    /**
     * 查询本局最近平均流量
     */
    @Override
    public TrafficStats getAverageTrafficStats() {
        // Without an engine both averages are reported as zero.
        if (webRTCEngine == null) {
            return new TrafficStats(0L, 0L);
        }
        return new TrafficStats(
                webRTCEngine.getAvgSendBytesPerSecond(),
                webRTCEngine.getAvgReceiveBytesPerSecond()
        );
    }

    /**
     * 保存当前进程所有线程的线程状态到 {@code dumpPath} 指向的文件。
     */
    @Override
    public boolean dumpThreadStates(String dumpPath) {
        // Delegates directly to the native diagnostics helper and returns its result.
        return VodkaNativeDiagnostics.dumpThreadStates(dumpPath);
    }
}
