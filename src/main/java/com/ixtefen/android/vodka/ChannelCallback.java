package com.ixtefen.android.vodka;

import com.ixtefen.android.vodka.model.VoiceAccountInfo;
import com.ixtefen.android.vodka.model.unity.MemberEventType;
import com.ixtefen.android.vodka.model.unity.ReconnectResult;

import java.util.List;

/**
 * 频道回调接口 — Channel/Session callback.
 */
public interface ChannelCallback {

    /**
     * 加入房间成功.
     *
     * @param channelId 频道 ID
     * @param memberIds 当前频道内成员
     */
    void onJoinSuccess(String channelId, List<String> memberIds);

    /**
     * 加入失败.
     *
     * @param errorCode 错误码
     * @param errorMsg  错误描述
     */
    void onJoinFailed(int errorCode, String errorMsg);

    /**
     * 错误信息推送

     * @param errorCode 错误码
     * @param errorMsg 错误描述
     */
    void onError(int errorCode, String errorMsg);

    /**
     * 当前用户被踢出频道.
     *
     * @param kickCode 踢出码
     * @param reason   踢出原因
     */
    void onKickoff(int kickCode, String reason);

    /**
     * 已离开频道.
     *
     * @param roomId 频道 ID
     */
    void onLeaveChannel(String roomId);

    /**
     * 频道成员事件.
     *
     * @param memberId 成员 ID
     * @param type 事件类型
     */
    void onMemberEvent(String memberId, MemberEventType type);

    /** 加入成功，附带成员语音账号信息。
     *
     * @param channelId 频道 ID
     * @param details 成员语音账号信息列表（无 platform 信息时 platform 为空字符串）
     */
    void onJoinSuccessDetail(String channelId, List<VoiceAccountInfo> details);

    /** 开始掉线重连 */
    void onStartReconnect();

    /**
     * 重连完成回调.
     *
     * @param result 重连是否成功
     */
    void onReconnectResult(ReconnectResult result);

    /** 开始讲话 */
    void onSpeakingStart();

    /** 停止讲话 */
    void onSpeakingStop();

    /**
     * 某个用户加入频道.
     *
     * @param memberId 刚加入成员的 ID
     * @param platform 刚加入成员的平台
     */
    void onMemberJoin(String memberId, String platform);
}
