// Stand-in for the WebRTC native build (not served): the sending half of a transceiver. It
// also keeps the RTP counters of what it sent, which getStats reports as outbound-rtp.
package org.webrtc;

import java.util.concurrent.ThreadLocalRandom;

public class RtpSender {
  /** The a=msid track id while no track is set. */
  final String id = "sender-" + ThreadLocalRandom.current().nextInt(1 << 30);
  private volatile MediaStreamTrack track;
  private boolean ownsTrack;
  final long ssrc = ThreadLocalRandom.current().nextLong(1, 1L << 32);
  int sequenceNumber = ThreadLocalRandom.current().nextInt(1 << 16);
  long rtpTimestamp;
  long packetsSent;
  long bytesSent;
  long headerBytesSent;

  RtpSender() {
  }

  /** Replaces the sent track without renegotiation; a disposed track is refused. */
  public boolean setTrack(MediaStreamTrack newTrack, boolean takeOwnership) {
    // A disposed track makes this stub return false, while WebRTC throws IllegalStateException
    // when it reads that track's native pointer.
    if (newTrack != null && newTrack.isDisposed()) {
      return false;
    }
    MediaStreamTrack old = track;
    if (old != null && ownsTrack && old != newTrack) {
      old.dispose();
    }
    track = newTrack;
    ownsTrack = takeOwnership;
    return true;
  }

  MediaStreamTrack track() {
    return track;
  }
}
