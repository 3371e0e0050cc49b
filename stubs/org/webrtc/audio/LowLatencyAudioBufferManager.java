// Stand-in for the WebRTC native build (not served): tunes the buffer of a low-latency
// AudioTrack. It grows the buffer by one 10 ms burst after each new underrun and, until the
// first underrun, shrinks it by one burst after every 100 writes (about a second).
package org.webrtc.audio;

import android.media.AudioTrack;

class LowLatencyAudioBufferManager {
  private static final int WRITES_BETWEEN_DECREASES = 100;

  private int prevUnderrunCount;
  private int writesUntilDecrease = WRITES_BETWEEN_DECREASES;
  private boolean keepLoweringBufferSize = true;

  void maybeAdjustBufferSize(AudioTrack audioTrack) {
    int burst = Math.max(1, audioTrack.getSampleRate() / 100);
    int underruns = audioTrack.getUnderrunCount();
    int size = audioTrack.getBufferSizeInFrames();
    if (underruns > prevUnderrunCount) {
      keepLoweringBufferSize = false;
      audioTrack.setBufferSizeInFrames(size + burst);
    } else if (keepLoweringBufferSize && --writesUntilDecrease <= 0) {
      writesUntilDecrease = WRITES_BETWEEN_DECREASES;
      if (size > 2 * burst) {
        audioTrack.setBufferSizeInFrames(size - burst);
      }
    }
    prevUnderrunCount = underruns;
  }
}
