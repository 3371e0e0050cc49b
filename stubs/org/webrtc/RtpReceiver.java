// Stand-in for the WebRTC native build (not served): the receiving half of a transceiver. Its
// remote audio track carries what arrives on the transceiver's m-line.
package org.webrtc;

import java.util.concurrent.ThreadLocalRandom;

public class RtpReceiver {
  private final AudioTrack track =
      new AudioTrack("receiver-" + ThreadLocalRandom.current().nextInt(1 << 30), null);

  RtpReceiver() {
  }

  public MediaStreamTrack track() {
    return track;
  }
}
