// Stand-in for the WebRTC native build (not served): an audio transceiver; its direction goes
// into the m=audio section of the SDP.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RtpTransceiver {
  public enum RtpTransceiverDirection {
    SEND_RECV("sendrecv"), SEND_ONLY("sendonly"), RECV_ONLY("recvonly"), INACTIVE("inactive");

    final String sdp;

    RtpTransceiverDirection(String sdp) {
      this.sdp = sdp;
    }

    boolean sends() {
      return this == SEND_RECV || this == SEND_ONLY;
    }

    boolean receives() {
      return this == SEND_RECV || this == RECV_ONLY;
    }

    static RtpTransceiverDirection of(boolean send, boolean receive) {
      return send ? (receive ? SEND_RECV : SEND_ONLY) : (receive ? RECV_ONLY : INACTIVE);
    }

    static RtpTransceiverDirection fromSdp(String value) {
      for (RtpTransceiverDirection d : values()) {
        if (d.sdp.equals(value)) {
          return d;
        }
      }
      return SEND_RECV;
    }
  }

  public static final class RtpTransceiverInit {
    final RtpTransceiverDirection direction;
    final List<String> streamIds;

    public RtpTransceiverInit(RtpTransceiverDirection direction) {
      this(direction, Collections.emptyList());
    }

    /** streamIds go into a=msid lines while the transceiver sends. */
    public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
      this.direction = direction;
      this.streamIds = new ArrayList<>(streamIds);
    }
  }

  private final PeerConnection owner;
  private final RtpSender sender = new RtpSender();
  private final RtpReceiver receiver = new RtpReceiver();
  final List<String> streamIds;
  volatile RtpTransceiverDirection direction;
  /** Assigned when the transceiver first appears in an offer or a remote offer. */
  String mid;

  RtpTransceiver(PeerConnection owner, RtpTransceiverInit init) {
    this.owner = owner;
    this.direction = init.direction;
    this.streamIds = init.streamIds;
  }

  public RtpSender getSender() {
    return sender;
  }

  public RtpReceiver getReceiver() {
    return receiver;
  }

  public boolean setDirection(RtpTransceiverDirection newDirection) {
    if (owner.isClosed()) {
      return false;
    }
    if (direction != newDirection) {
      direction = newDirection;
      owner.renegotiationNeeded();
    }
    return true;
  }
}
