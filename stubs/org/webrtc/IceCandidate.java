// Stand-in for the WebRTC native build (not served): an ICE candidate as signaled.
package org.webrtc;

public class IceCandidate {
  public final String sdpMid;
  public final int sdpMLineIndex;
  public final String sdp;
  /** Server URL for server-reflexive or relay candidates; empty for host candidates. */
  public final String serverUrl;

  public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
    this.sdpMid = sdpMid;
    this.sdpMLineIndex = sdpMLineIndex;
    this.sdp = sdp;
    this.serverUrl = "";
  }

  @Override
  public String toString() {
    // Unlike WebRTC's, this string ends with serverUrl and has no adapter type after it.
    return sdpMid + ":" + sdpMLineIndex + ":" + sdp + ":" + serverUrl;
  }
}
