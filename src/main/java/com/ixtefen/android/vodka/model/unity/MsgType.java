package com.ixtefen.android.vodka.model.unity;

/**
 * Methods of the Unity "VodkaHandler" object that VodkaUnity calls; the constant name is the
 * method name.
 */
public enum MsgType {
    OnConfigResult,
    OnJoinResult,
    OnLeaveChannel,
    OnMemberChange,
    OnKickoff,
    OnStartReconnect,
    OnReconnectResult,
    OnChannelError,
    OnSpeakingStart,
    OnSpeakingStop
}
