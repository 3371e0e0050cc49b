/*
 * Holds the immutable result of a successful login: where to reach signaling, the token for later
 * requests, and the network configs.
 */
package com.ixtefen.android.vodka.model;

/**
 * What a successful MajorLogin gives: the signaling server address, the token and the configs.
 */
public class LoginResponseData {
    public final String signalingIP;
    public final int signalingPort;
    public final String token;
    public final VodkaNetConfigs netConfigs;

    public LoginResponseData(String signalingIP, int signalingPort, String token, VodkaNetConfigs netConfigs) {
        this.signalingIP = signalingIP;
        this.signalingPort = signalingPort;
        this.token = token;
        this.netConfigs = netConfigs;
    }
}
