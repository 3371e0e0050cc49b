/*
 * Names the event kinds, one for each reported stage of auth, login, join and voice.
 */
package com.ixtefen.android.vodka.model;

/**
 * Kinds of events EventReporter sends to the LogEvent endpoint.
 */
public enum EventType {
    VodkaAuth,
    VodkaSignalingLogin,
    VodkaJoin,
    VodkaVoiceConnect,
    VodkaVoiceQuality
}
