// Stand-in for the WebRTC native build (not served): process-wide NetEq settings. The stand-in
// carries PCM instead of Opus and has no decoder to postpone, so the level changes nothing here.
package org.webrtc;

public class NetEqConfig {
  public static void setPostponeDecodingLevel(int level) {
  }
}
