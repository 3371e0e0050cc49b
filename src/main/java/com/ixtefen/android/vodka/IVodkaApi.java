package com.ixtefen.android.vodka;

import android.content.Context;

import com.ixtefen.android.vodka.model.TrafficStats;
import com.ixtefen.android.vodka.model.VodkaConfig;
import com.ixtefen.android.vodka.model.unity.ChannelEnvType;
import com.ixtefen.android.vodka.model.unity.ChannelType;

import java.util.List;

/**
 * Vodka SDK 对外能力接口.
 */
public interface IVodkaApi {

    /**
     * 初始化 SDK.
     */
    void init(Context context, VodkaConfig config);

    /**
     * 登录.
     */
    void login(String openID, InitCallback callback);

    /**
     * 加入语音频道.
     */
    void joinRoom(String roomID, ChannelType channelType, ChannelEnvType channelEnvType,
                   ChannelCallback callback);

    /** 离开频道. */
    void leaveRoom();

    /** 麦克风静音控制 — true=解除静音（unmute）, false=静音（mute）. */
    void micControl(boolean enable);

    /**
     * 麦克风静音时是否释放录音设备.
     *
     * @param release true=静音时释放录音设备
     */
    void setReleaseMicWhenMute(boolean release);

    /**
     * 是否支持麦克风触摸检测。
     */
    boolean isMicTouchDetectorSupported();

    /**
     * 麦克风当前是否打开。
     */
    boolean isMicrophoneEnabled();

    /**
     * 读取当前是否外放（扬声器路由）。
     */
    boolean isSpeakerphoneOn();

    /** 切换扬声器外放 — 由喇叭 ↔ 听筒. */
    void setSpeakerphoneOn(boolean useSpeaker);

    /** 全局播放音量. */
    void setPlayVolume(float volume);

    /** 指定用户音量. */
    void setUserVolume(String openID, float volume);

    /** 屏蔽用户 — true=屏蔽, false=解除屏蔽. */
    void muteUser(List<String> userOpenIds, boolean mute);

    /** 上报用户 — 上报违规/异常用户. */
    void reportUser(List<String> userOpenIds);

    /** 设置语音接收范围 — true=全部可听/false=仅 receiverList 用户可听. */
    void setVoiceReceivers(List<String> receiverList, boolean recvAll);

    /** 上传 PCM dump 文件，结果经回调返回. */
    boolean uploadPcmDumpFiles(PcmDumpUploadCallback callback);

    /** 取消 PCM dump 文件上传. */
    boolean cancelPcmDumpUploadFiles();

    /** 删除本地 PCM dump 文件. */
    boolean deletePcmDumpFiles();

    /** 是否已开启 PCM dump. */
    boolean isPcmDumpEnable();

    /** 是否存在 PCM dump 文件. */
    boolean isPcmDumpFilesExist();

    /** 获取当前 SDK 版本号. */
    String getSdkVersion();

    /**
     * 当前语音服务器 IP。
     */
    String getVoiceServerIp();

    /**
     * 当前语音服务器端口。
     */
    int getVoiceServerPort();

    /**
     * 返回平均上行/下行流量统计。
     */
    TrafficStats getAverageTrafficStats();

    /**
     * 转储线程状态。
     */
    boolean dumpThreadStates(String tag);

    /**
     * Pause the current channel.
     */
    int pauseChannel();

    /**
     * Resume the current channel.
     */
    int resumeChannel();
}
