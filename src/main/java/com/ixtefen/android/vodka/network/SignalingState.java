/*
 * Tracks the signaling connection's progress as ordered enum states. The query methods group
 * states by what is allowed, and transitionTo lets a state only advance by one, repeat, or drop to
 * DISCONNECTED.
 */
package com.ixtefen.android.vodka.network;

import timber.log.Timber;

/**
 * States of the signaling TCP connection: DISCONNECTED -> CONNECTING -> AUTHENTICATING (INIT
 * sent) -> READY (first heartbeat reply) -> JOINING (join request sent) -> JOINED (join accepted).
 * Any state may go to DISCONNECTED.
 */
enum SignalingState {
    DISCONNECTED,
    CONNECTING,
    AUTHENTICATING,
    READY,
    JOINING,
    JOINED;

    /** Messages may be sent: the server has answered a heartbeat. */
    boolean isReady() {
        return this == READY || this == JOINING || this == JOINED;
    }

    boolean isJoined() {
        return this == JOINED;
    }

    /** A join request is out or accepted, so the join watchdog applies. */
    boolean isInJoinFlow() {
        return this == JOINING || this == JOINED;
    }

    /** The listener thread runs: INIT has been sent and the connection is not closed. */
    boolean isListening() {
        return this == AUTHENTICATING || isReady();
    }

    /**
     * Returns next when the move is allowed (to DISCONNECTED, to the same state, or one step
     * forward), otherwise logs it and keeps current.
     */
    static SignalingState transitionTo(SignalingState current, SignalingState next) {
        // Relies on declaration order: from READY, JOINING is accepted but JOINED is refused, and
        // moving back from JOINED to READY is refused too; reordering the constants changes which
        // moves pass.
        if (next == DISCONNECTED || next == current || next.ordinal() == current.ordinal() + 1) {
            return next;
        }
        Timber.tag("SignalingState").w("Ignore signaling state change %s -> %s", current, next);
        return current;
    }
}
