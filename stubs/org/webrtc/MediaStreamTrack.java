// Stand-in for the WebRTC native build (not served): a media track.
package org.webrtc;

public class MediaStreamTrack {
  public enum MediaType { MEDIA_TYPE_AUDIO }

  private final String id;
  private volatile boolean enabled = true;
  private volatile boolean disposed;

  MediaStreamTrack(String id) {
    this.id = id;
  }

  public String id() {
    return id;
  }

  /**
   * Gives the last value even after dispose, where WebRTC throws IllegalStateException.
   */
  public boolean enabled() {
    return enabled;
  }

  public boolean setEnabled(boolean enable) {
    if (disposed) {
      throw new IllegalStateException("MediaStreamTrack has been disposed.");
    }
    enabled = enable;
    return true;
  }

  public void dispose() {
    disposed = true;
  }

  public boolean isDisposed() {
    return disposed;
  }
}
