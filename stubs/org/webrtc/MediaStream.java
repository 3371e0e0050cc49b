// Stand-in for the WebRTC native build (not served): a remote stream announced by an
// a=msid line, holding one audio track.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
  public final List<AudioTrack> audioTracks = new ArrayList<>();
  private final String id;

  MediaStream(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  @Override
  public String toString() {
    // Holds audio only: WebRTC's MediaStream also lists video tracks, and its string adds a V=
    // count.
    return "[" + id + ":A=" + audioTracks.size() + "]";
  }
}
