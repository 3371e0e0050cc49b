/*
 * Collects the callbacks WebRTCEngine makes toward the SDK: ICE state changes, remote stream
 * arrival and removal, local candidates and offers to send through signaling, failures while
 * creating or setting the local offer, and speaking changes. Speaking changes come in two pairs,
 * one for local state and one for telling other members.
 */
package com.ixtefen.android.vodka.engine;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * What WebRTCEngine reports to the SDK: connection state, local SDP and ICE candidates to signal,
 * remote streams and local speaking state.
 */
public interface WebRTCListener {
    void onStatusChanged(PeerConnection.IceConnectionState iceState);

    void onAddRemoteStream(MediaStream stream);

    void onRemoveRemoteStream();

    void onIceCandidate(IceCandidate candidate);

    /** The local offer is set and must be sent with the join request. */
    void onLocalSdpSetSuccess(SessionDescription sdp);

    void onLocalSdpCreateFailure(String error);

    void onLocalSdpSetFailure(String error);

    /** An ICE-restart offer is set and must be sent as an SDP update. */
    void onIceRestartSdpSetSuccess(SessionDescription sdp);

    void onSpeakingStart();

    void onSpeakingStop();

    /** Speaking started as far as the other members are to be told. */
    void onSignalingSpeakingStart();

    void onSignalingSpeakingStop();
}
