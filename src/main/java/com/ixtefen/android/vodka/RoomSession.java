/*
 * Holds the state of one voice channel session: the channel's identity and type, its lifecycle
 * state, the join response, the member list, and the signaling login context. Member changes
 * through updateMemberList, addMemberIfAbsent and removeMember, and account changes through
 * updateLoginContext, each rebuild a cached unmodifiable list of non-local member IDs that the
 * speaking-status getters read without copying. Speaking-status targets are then filtered by the
 * set of members who muted the local user and by an optional receiver whitelist. The volatile sets
 * are always replaced with new collections rather than changed in place. reset clears per-channel
 * state but leaves login fields and the bound account in place for the next join.
 */
package com.ixtefen.android.vodka;

import com.ixtefen.android.vodka.model.ChannelState;
import com.ixtefen.android.vodka.model.LoginResponseData;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.model.VoiceAccountInfo;
import com.ixtefen.android.vodka.model.unity.ChannelEnvType;
import com.ixtefen.android.vodka.model.unity.ChannelType;
import com.ixtefen.android.vodka.model.unity.MemberInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import protocommon.Common;

import prototcp.Signalingservice;

/**
 * 单频道会话状态容器.
 *
 * <p>{@link #reset()} 清空会话，但保留登录上下文与 {@link #bindAccountId}.</p>
 */
class RoomSession {

    // —— 频道身份与类型 ——
    private String channelId;
    /**
     * These defaults are not restored by reset, which also leaves channelId unchanged, so they
     * keep the last values that were set.
     */
    private ChannelType channelType = ChannelType.SFU;
    private ChannelEnvType channelEnvType = ChannelEnvType.SIMPLE;

    // —— 会话生命周期状态 ——
    /** 任意线程可读写。 */
    private volatile ChannelState channelState = ChannelState.CHANNEL_STATE_IDLE;
    private boolean joinedTcpFlag = false;

    // —— 加入频道响应 ——
    private Signalingservice.JoinChannelResp joinResp;

    // —— 频道内成员列表 ——
    private final List<MemberInfo> memberList = new CopyOnWriteArrayList<>();

    /** 除本地账号外的成员列表（按 memberList 顺序），仅在成员表或绑定账号变更时重建；避免高频读时每次分配 List. */
    private volatile List<String> otherMemberIds = Collections.emptyList();
    /** 将当前用户静音的远端成员。 */
    private volatile Set<String> mutedByMemberIds = Collections.emptySet();
    /** true 表示默认接收所有远端讲话状态。 */
    private volatile boolean speakingStatusReceiverIsAll = true;
    /** false 时的显式接收白名单。 */
    private volatile Set<String> speakingStatusReceiverIds = Collections.emptySet();

    // —— 登录上下文 ——
    private String signalingIp;
    /**
     * Written only by updateLoginContext when its data is non-null; reset keeps these fields.
     */
    private int signalingPort;
    private String loginToken;
    private VodkaNetConfigs loginNetConfigs;
    /** 当前绑定账号 ID，{@link #reset} 不会清空 */
    private String bindAccountId = "";

    // —— 本频道实例回调 ——
    private ChannelCallback callback;

    String getChannelId() { return channelId; }
    void setChannelId(String channelId) { this.channelId = channelId; }

    ChannelType getChannelType() { return channelType; }
    void setChannelType(ChannelType channelType) { this.channelType = channelType; }

    ChannelEnvType getChannelEnvType() { return channelEnvType; }
    void setChannelEnvType(ChannelEnvType channelEnvType) {
        // A null argument falls back to SIMPLE, so getChannelEnvType never returns null.
        // setChannelType has no such fallback.
        this.channelEnvType = channelEnvType != null ? channelEnvType : ChannelEnvType.SIMPLE;
    }

    ChannelState getChannelState() { return channelState; }
    void setChannelState(ChannelState channelState) { this.channelState = channelState; }

    ChannelCallback getCallback() { return callback; }
    void setCallback(ChannelCallback callback) { this.callback = callback; }
    /**
     * Drops only the callback; reset also clears it along with the rest of the session state.
     */
    void clearCallback() { this.callback = null; }

    boolean isJoinedTcpFlag() { return joinedTcpFlag; }
    void setJoinedTcpFlag(boolean joinedTcpFlag) { this.joinedTcpFlag = joinedTcpFlag; }

    Signalingservice.JoinChannelResp getJoinResp() { return joinResp; }
    void setJoinResp(Signalingservice.JoinChannelResp joinResp) { this.joinResp = joinResp; }

    /** 直接返回内部列表. */
    List<MemberInfo> getMemberList() { return memberList; }

    /** 写入绑定账号；登录响应非空时同时写入信令地址、{@code token} 与网络配置. */
    void updateLoginContext(String openID, LoginResponseData data) {
        // A null openID is stored as an empty string, so the equals checks against bindAccountId
        // never see null. The rebuild runs first because whether the local account is excluded
        // depends on this value.
        bindAccountId = openID != null ? openID : "";
        rebuildOtherMemberIds();
        // With null data the account changes but the earlier signaling IP, token and net configs
        // stay.
        if (data == null) {
            return;
        }
        signalingIp = data.signalingIP;
        signalingPort = data.signalingPort;
        loginToken = data.token;
        loginNetConfigs = data.netConfigs;
    }

    /**
     * 是否已由 {@link #updateLoginContext} 写入非空的信令地址与 login token.
     */
    boolean hasLoginCredentials() {
        // Both the IP and the token must be non-empty; the port is not checked.
        return signalingIp != null && !signalingIp.isEmpty()
            && loginToken != null && !loginToken.isEmpty();
    }

    /** 最近一次 {@link #updateLoginContext} 写入的账号 ID. */
    String getBindAccountId() { return bindAccountId; }

    /** Report switch — from login response. */
    boolean isReportEnabled() {
        VodkaNetConfigs nc = loginNetConfigs;
        return nc != null && nc.isReportEnable();
    }

    /** Event-report switch — from login response. */
    boolean isEventReportEnabled() {
        VodkaNetConfigs nc = loginNetConfigs;
        return nc != null && nc.isEventReportEnable();
    }

    /** Primary report base URL, or null if missing. */
    String getPrimaryReportUrl() {
        VodkaNetConfigs nc = loginNetConfigs;
        if (nc == null) {
            return null;
        }
        List<String> addrs = nc.getReportAddresses();
        // The first listed address is the primary one; an empty list gives null.
        return addrs.isEmpty() ? null : addrs.get(0);
    }

    String getSignalingIp() { return signalingIp; }
    int getSignalingPort() { return signalingPort; }
    String getLoginToken() { return loginToken; }

    /** Login response network configs; null before a login context is set. */
    VodkaNetConfigs getLoginNetConfigs() {
        return loginNetConfigs;
    }

    /** 仅 accountId 列表（与 memberList 一致）. */
    List<String> getMemberIds() {
        // Builds a new mutable list on every call, in member-list order, and includes the local
        // account, unlike getOtherMemberIds.
        List<String> ids = new ArrayList<>();
        for (MemberInfo m : memberList) {
            ids.add(m.getMemberID());
        }
        return ids;
    }

    /**
     * 除本地账号外的成员.
     * 成员表与绑定账号不变时始终返回同一实例.
     */
    List<String> getOtherMemberIds() {
        return otherMemberIds;
    }

    /** 讲话状态通知目标：除本地外的成员，排除将当前用户静音者，并按接收白名单过滤。 */
    List<String> getSpeakingStatusTargetMemberIds() {
        // Each volatile is read once into a local, so the whole filter runs against one snapshot
        // even if another thread replaces a set meanwhile.
        List<String> others = otherMemberIds;
        if (others.isEmpty()) {
            return others;
        }
        Set<String> muted = mutedByMemberIds;
        boolean receiverAll = speakingStatusReceiverIsAll;
        Set<String> receivers = speakingStatusReceiverIds;
        // Fast path that returns the cached list itself, with no allocation.
        if (muted.isEmpty() && receiverAll) {
            return others;
        }
        List<String> targets = new ArrayList<>(others.size());
        for (String memberId : others) {
            if (muted.contains(memberId)) {
                continue;
            }
            // Example: others [A,B,C], muted {B}, whitelist {A,B} with receiverAll false gives
            // [A]. B is skipped as muted and C as not whitelisted.
            if (!receiverAll && !receivers.contains(memberId)) {
                continue;
            }
            targets.add(memberId);
        }
        // An empty result is returned as the shared empty list.
        return targets.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(targets);
    }

    /** 远端成员将当前用户静音. */
    void onMutedByMember(String fromOpenId) {
        updateMutedByMemberIds(Collections.singletonList(fromOpenId), true);
    }

    void onUnmutedByMember(String fromOpenId) {
        updateMutedByMemberIds(Collections.singletonList(fromOpenId), false);
    }

    /** 更新讲话状态接收范围；白名单为空时视为全部接收。 */
    void updateSpeakingStatusReceivers(List<String> receivers, boolean recvAll) {
        if (recvAll) {
            speakingStatusReceiverIsAll = true;
            // Receive-all clears any earlier whitelist.
            speakingStatusReceiverIds = Collections.emptySet();
            return;
        }
        Set<String> next = new HashSet<>();
        if (receivers != null) {
            for (String accountId : receivers) {
                // Null IDs, empty IDs and the local account are dropped.
                if (accountId != null && !accountId.isEmpty() && !accountId.equals(bindAccountId)) {
                    next.add(accountId);
                }
            }
        }
        // Example: receivers ["me"] with bindAccountId "me" leaves nothing valid, so recvAll=false
        // still ends up as receive-all.
        if (next.isEmpty()) {
            speakingStatusReceiverIsAll = true;
            speakingStatusReceiverIds = Collections.emptySet();
            return;
        }
        speakingStatusReceiverIsAll = false;
        speakingStatusReceiverIds = Collections.unmodifiableSet(next);
    }

    void updateMemberList(Signalingservice.ChannelInfo channelInfo) {
        // Replaces the whole list with channelInfo's account IDs, in order and including any
        // duplicates; channelInfo must not be null.
        memberList.clear();
        for (String id : channelInfo.getAccountIdsList()) {
            memberList.add(new MemberInfo(id));
        }
        rebuildOtherMemberIds();
    }

    void addMemberIfAbsent(String openId) {
        // Linear scan by member ID, so a second add for the same ID is ignored and no rebuild
        // happens.
        for (MemberInfo m : memberList) {
            if (m.getMemberID().equals(openId)) return;
        }
        memberList.add(new MemberInfo(openId));
        rebuildOtherMemberIds();
    }

    void removeMember(String openId) {
        MemberInfo toRemove = null;
        // CopyOnWriteArrayList iterators do not support remove, so the first match is found here
        // and then removed through the list. Only that first matching entry goes.
        Iterator<MemberInfo> iterator = memberList.iterator();
        while (iterator.hasNext()) {
            MemberInfo m = iterator.next();
            if (m.getMemberID().equals(openId)) { toRemove = m; break; }
        }
        if (toRemove != null) {
            memberList.remove(toRemove);
            rebuildOtherMemberIds();
        }
    }

    /** 由频道信息构建成员语音账号列表；仅有 accountId 的成员 platform 为空字符串. */
    List<VoiceAccountInfo> buildJoinSuccessDetails(Signalingservice.ChannelInfo channelInfo) {
        List<VoiceAccountInfo> out = new ArrayList<>();
        // A null channelInfo gives an empty mutable list.
        if (channelInfo == null) {
            return out;
        }
        Set<String> seen = new HashSet<>();
        if (channelInfo.getAccountInfosCount() > 0) {
            // Entries with platform info come first, in their order. Account IDs not already seen
            // follow with an empty platform. Example: infos [(A,"ios")] and ids [A,B] give
            // [(A,"ios"),(B,"")].
            for (Common.VoiceAccountInfo info : channelInfo.getAccountInfosList()) {
                String id = info.getAccountId();
                out.add(new VoiceAccountInfo(id, info.getPlatform()));
                seen.add(id);
            }
        }
        for (String id : channelInfo.getAccountIdsList()) {
            if (!seen.contains(id)) {
                out.add(new VoiceAccountInfo(id, ""));
            }
        }
        return out;
    }

    /**
     * 清空当前频道会话.
     */
    void reset() {
        // Login fields, bindAccountId, channelId, channelType and channelEnvType are left as they
        // are.
        channelState = ChannelState.CHANNEL_STATE_IDLE;
        joinedTcpFlag = false;
        joinResp = null;
        memberList.clear();
        otherMemberIds = Collections.emptyList();
        mutedByMemberIds = Collections.emptySet();
        speakingStatusReceiverIsAll = true;
        speakingStatusReceiverIds = Collections.emptySet();
        callback = null;
    }

    private void updateMutedByMemberIds(List<String> accountIds, boolean muted) {
        if (accountIds == null || accountIds.isEmpty()) {
            return;
        }
        // Works on a copy of the current snapshot and publishes it only if something changed, so
        // no-op calls keep the same set instance.
        Set<String> next = new HashSet<>(mutedByMemberIds);
        boolean changed = false;
        for (String accountId : accountIds) {
            // The local account is never recorded as muting itself, and null or empty IDs are
            // skipped.
            if (accountId == null || accountId.isEmpty() || accountId.equals(bindAccountId)) {
                continue;
            }
            // Set.add and Set.remove return whether the set changed, which drives the publish
            // decision below.
            changed |= muted ? next.add(accountId) : next.remove(accountId);
        }
        if (!changed) {
            return;
        }
        mutedByMemberIds = next.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(next);
    }

    /**
     * 在 memberList 或 bindAccountId 变更后调用，重建 {@link #otherMemberIds}.
     */
    private void rebuildOtherMemberIds() {
        // An empty member list always yields the shared empty list.
        if (memberList.isEmpty()) {
            otherMemberIds = Collections.emptyList();
            return;
        }
        List<String> out = new ArrayList<>(memberList.size());
        for (MemberInfo m : memberList) {
            String id = m.getMemberID();
            // Example: members [me,A,B] with bindAccountId "me" give [A,B], while members [me]
            // give the empty list.
            if (!id.equals(bindAccountId)) {
                out.add(id);
            }
        }
        otherMemberIds = out.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(out);
    }

}
