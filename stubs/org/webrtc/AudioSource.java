// Stand-in for the WebRTC native build (not served): a local audio source. Its constraints
// would configure the audio processing module, which the stand-in does not have; the one it
// acts on is the PCM dump: with "googPcmDumpDir" naming a folder, every captured chunk is
// appended to <folder>/apm_13_send_fixed_gain.pcm until PeerConnectionFactory.stopAecDump or
// dispose.
package org.webrtc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioSource {
  static final String PCM_DUMP_DIR_KEY = "googPcmDumpDir";
  static final String PCM_DUMP_FILE = "apm_13_send_fixed_gain.pcm";
  private static final String TAG = "AudioSource";

  private MediaConstraints constraints;
  private volatile boolean disposed;
  private FileOutputStream dump;
  private boolean dumpStopped;

  AudioSource(MediaConstraints constraints) {
    this.constraints = constraints != null ? constraints : new MediaConstraints();
  }

  public synchronized void updateConstraints(MediaConstraints newConstraints) {
    if (disposed) {
      throw new IllegalStateException("AudioSource has been disposed.");
    }
    constraints = newConstraints != null ? newConstraints : new MediaConstraints();
    closeDump();
    dumpStopped = false;
  }

  public synchronized void dispose() {
    disposed = true;
    closeDump();
  }

  public boolean isDisposed() {
    return disposed;
  }

  synchronized void onCapturedFrame(byte[] pcm) {
    String dir = constraints.find(PCM_DUMP_DIR_KEY);
    if (disposed || dumpStopped || dir == null || dir.isEmpty()) {
      return;
    }
    try {
      if (dump == null) {
        File folder = new File(dir);
        folder.mkdirs();
        dump = new FileOutputStream(new File(folder, PCM_DUMP_FILE), true);
      }
      dump.write(pcm);
    } catch (IOException e) {
      Logging.e(TAG, "PCM dump failed: " + e.getMessage());
      stopDump();
    }
  }

  synchronized void stopDump() {
    dumpStopped = true;
    closeDump();
  }

  private void closeDump() {
    if (dump != null) {
      try {
        dump.close();
      } catch (IOException e) {
        Logging.w(TAG, "PCM dump close failed: " + e.getMessage());
      }
      dump = null;
    }
  }
}
