// Stand-in for the WebRTC native build (not served): receives a getStats report.
package org.webrtc;

public interface RTCStatsCollectorCallback {
  void onStatsDelivered(RTCStatsReport report);
}
