/*
 * Lists the four states a channel passes through between joining and leaving.
 */
package com.ixtefen.android.vodka.model;

/**
 * Channel lifecycle kept by the SDK: IDLE -> JOINING -> JOINED -> LEAVING -> IDLE.
 */
public enum ChannelState {
    CHANNEL_STATE_IDLE,
    CHANNEL_STATE_JOINING,
    CHANNEL_STATE_JOINED,
    CHANNEL_STATE_LEAVING
}
