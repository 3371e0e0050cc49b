// Stand-in for the WebRTC native build (not served): an audio track. A local track carries what
// its AudioSource captures; a remote track's volume scales its stream in the playout mix.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  /** Null for a remote track. */
  final AudioSource source;
  private volatile double volume = 1.0;

  AudioTrack(String id, AudioSource source) {
    super(id);
    this.source = source;
  }

  /** Playout gain of a remote track (1 is unchanged). */
  public void setVolume(double volume) {
    this.volume = volume;
  }

  double volume() {
    return volume;
  }
}
