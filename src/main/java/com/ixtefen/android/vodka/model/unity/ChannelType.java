/*
 * Chooses per channel between forwarded member streams and one server-mixed stream.
 */
package com.ixtefen.android.vodka.model.unity;

/**
 * How the voice server mixes a channel: forwarding each member's stream (SFU) or one mixed stream
 * (MCU).
 */
public enum ChannelType {
    SFU,
    MCU
}
