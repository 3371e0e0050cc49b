// Stand-in for the WebRTC native build (not served): a data channel. Once both ends of an
// in-process connection are connected and have negotiated m=application, each channel gets a
// twin on the far end (announced by onDataChannel) and send() reaches the twin's observer.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
  public static class Init {
    public boolean ordered = true;
    public int maxRetransmits = -1;
  }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);

    void onStateChange();

    void onMessage(Buffer buffer);
  }

  public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

  final PeerConnection owner;
  private final String label;
  private volatile Observer observer;
  private volatile State state;
  /** The far end's twin; guarded by PeerConnection.LOCK like the counters. */
  DataChannel twin;
  long messagesSent;
  long bytesSent;
  long messagesReceived;
  long bytesReceived;

  DataChannel(PeerConnection owner, String label, State state) {
    this.owner = owner;
    this.label = label;
    this.state = state;
  }

  public void registerObserver(Observer observer) {
    this.observer = observer;
  }

  public void unregisterObserver() {
    observer = null;
  }

  public String label() {
    return label;
  }

  public State state() {
    return state;
  }

  /** Delivers a copy of the buffer's remaining bytes to the twin; false unless open. */
  public boolean send(Buffer buffer) {
    byte[] bytes = new byte[buffer.data.remaining()];
    buffer.data.duplicate().get(bytes);
    DataChannel far;
    synchronized (PeerConnection.LOCK) {
      far = twin;
      if (state != State.OPEN || far == null) {
        return false;
      }
      messagesSent++;
      bytesSent += bytes.length;
      owner.bytesSent += bytes.length;
      far.messagesReceived++;
      far.bytesReceived += bytes.length;
      far.owner.bytesReceived += bytes.length;
    }
    // Delivery is never buffered, so onBufferedAmountChange is never called here, unlike WebRTC,
    // which calls it as queued outgoing data drains.
    far.owner.factory.post(() -> {
      Observer target = far.observer;
      if (target != null) {
        target.onMessage(new Buffer(ByteBuffer.wrap(bytes), buffer.binary));
      }
    });
    return true;
  }

  public void close() {
    synchronized (PeerConnection.LOCK) {
      closeLocked();
    }
  }

  public void dispose() {
    close();
    observer = null;
  }

  void closeLocked() {
    if (state == State.CLOSED) {
      return;
    }
    // Goes straight to CLOSED on both ends, without the CLOSING state that a WebRTC channel passes
    // through first.
    setStateLocked(State.CLOSED);
    DataChannel far = twin;
    twin = null;
    if (far != null) {
      far.twin = null;
      far.closeLocked();
    }
  }

  void setStateLocked(State newState) {
    state = newState;
    owner.factory.post(() -> {
      Observer target = observer;
      if (target != null) {
        target.onStateChange();
      }
    });
  }
}
