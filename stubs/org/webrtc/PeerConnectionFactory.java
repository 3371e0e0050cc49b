// Stand-in for the WebRTC native build (not served): the factory. Each factory has its own
// signaling thread, on which its PeerConnections call their observers. With an audio device
// module it is that device's audio transport: captured chunks go to its audio sources (PCM dump)
// and to the senders of its connected PeerConnections, and playout pulls the mix of what they
// receive. The stand-in build has none of the optional native modules (AECM, RNNoise, SpeexDSP,
// mic touch detector).
package org.webrtc;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Builds a factory only after initialize has run, and gives each factory its own single daemon
 * signaling thread. A factory given a JavaAudioDeviceModule installs itself as that module's audio
 * transport. Each captured chunk goes to its live audio sources and to every registered
 * PeerConnection, and playout buffers are filled with the clipped 16-bit little-endian sum of what
 * the connections mix in. Playout runs while any connection reports playsOut, and dispose detaches
 * the transport and refuses further work.
 */
public class PeerConnectionFactory {
  private static final String TAG = "PeerConnectionFactory";
  private static volatile boolean initialized;
  private static volatile String fieldTrials = "";

  public static class InitializationOptions {
    final String fieldTrials;
    final Loggable loggable;
    final Logging.Severity loggableSeverity;

    private InitializationOptions(
        String fieldTrials, Loggable loggable, Logging.Severity loggableSeverity) {
      this.fieldTrials = fieldTrials;
      this.loggable = loggable;
      this.loggableSeverity = loggableSeverity;
    }

    /**
     * The application context is ignored in this stub, unlike WebRTC, which keeps it in the
     * options and uses it in initialize.
     */
    public static Builder builder(Context applicationContext) {
      return new Builder();
    }

    public static class Builder {
      private String fieldTrials = "";
      private Loggable loggable;
      private Logging.Severity loggableSeverity;

      /** The stand-in has no internal tracer. */
      public Builder setEnableInternalTracer(boolean enableInternalTracer) {
        return this;
      }

      /** Field trials as "Name/Value/Name/Value/". */
      public Builder setFieldTrials(String fieldTrials) {
        this.fieldTrials = fieldTrials;
        return this;
      }

      public Builder setInjectableLogger(Loggable loggable, Logging.Severity severity) {
        this.loggable = loggable;
        this.loggableSeverity = severity;
        return this;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions(fieldTrials, loggable, loggableSeverity);
      }
    }
  }

  public static void initialize(InitializationOptions options) {
    fieldTrials = options.fieldTrials != null ? options.fieldTrials : "";
    if (options.loggable != null) {
      Logging.injectLoggable(options.loggable, options.loggableSeverity);
    }
    initialized = true;
  }

  /** The value of a field trial set at initialize, or "" when it is not set. */
  public static String fieldTrialsFindFullName(String name) {
    String[] parts = fieldTrials.split("/");
    for (int i = 0; i + 1 < parts.length; i += 2) {
      if (parts[i].equals(name)) {
        return parts[i + 1];
      }
    }
    return "";
  }

  public static boolean isMicTouchDetectorSupported() {
    return false;
  }

  public static boolean isAecmSupported() {
    return false;
  }

  public static boolean isRnnNoiseSuppressionSupported() {
    return false;
  }

  public static boolean isSpeexDspSupported() {
    return false;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private JavaAudioDeviceModule audioDeviceModule;

    public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
      this.audioDeviceModule = audioDeviceModule;
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) {
        throw new IllegalStateException("PeerConnectionFactory.initialize was not called before"
            + " creating a PeerConnectionFactory.");
      }
      return new PeerConnectionFactory(audioDeviceModule);
    }
  }

  private final JavaAudioDeviceModule audioDeviceModule;
  private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "signaling_thread");
    thread.setDaemon(true);
    return thread;
  });
  /** Guarded by PeerConnection.LOCK. */
  final List<PeerConnection> peerConnections = new ArrayList<>();
  private final List<AudioSource> audioSources = new CopyOnWriteArrayList<>();
  private volatile boolean disposed;

  private PeerConnectionFactory(JavaAudioDeviceModule audioDeviceModule) {
    this.audioDeviceModule = audioDeviceModule;
    if (audioDeviceModule != null) {
      audioDeviceModule.setAudioTransport(new Transport());
    }
  }

  public PeerConnection createPeerConnection(
      PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    checkNotDisposed();
    PeerConnection peerConnection = new PeerConnection(this, rtcConfig, observer);
    synchronized (PeerConnection.LOCK) {
      peerConnections.add(peerConnection);
    }
    return peerConnection;
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    checkNotDisposed();
    AudioSource source = new AudioSource(constraints);
    audioSources.add(source);
    return source;
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    checkNotDisposed();
    return new AudioTrack(id, source);
  }

  /** Ends the PCM dump of every audio source made by this factory. */
  public void stopAecDump() {
    for (AudioSource source : audioSources) {
      source.stopDump();
    }
  }

  public void dispose() {
    disposed = true;
    stopAecDump();
    if (audioDeviceModule != null) {
      audioDeviceModule.setAudioTransport(null);
      audioDeviceModule.stopPlayout();
    }
    signalingThread.shutdown();
  }

  /** Runs task on the signaling thread; false once the factory is disposed. */
  boolean post(Runnable task) {
    try {
      signalingThread.execute(task);
      return true;
    } catch (RejectedExecutionException e) {
      Logging.w(TAG, "Signaling thread has stopped; task dropped");
      return false;
    }
  }

  /** Plays out while a connected PeerConnection of this factory has audio playout on. */
  synchronized void updatePlayout() {
    if (audioDeviceModule == null) {
      return;
    }
    boolean wanted = false;
    synchronized (PeerConnection.LOCK) {
      for (PeerConnection peerConnection : peerConnections) {
        wanted |= !disposed && peerConnection.playsOut();
      }
    }
    if (wanted) {
      audioDeviceModule.startPlayout();
    } else {
      audioDeviceModule.stopPlayout();
    }
  }

  private void checkNotDisposed() {
    if (disposed) {
      throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }
  }

  private final class Transport implements JavaAudioDeviceModule.AudioTransport {
    @Override
    public void recordedDataIsAvailable(byte[] pcm, int sampleRate, int channels) {
      for (AudioSource source : audioSources) {
        if (source.isDisposed()) {
          audioSources.remove(source);
        } else {
          source.onCapturedFrame(pcm);
        }
      }
      synchronized (PeerConnection.LOCK) {
        for (PeerConnection peerConnection : peerConnections) {
          peerConnection.sendAudio(null, pcm, sampleRate, channels);
        }
      }
    }

    @Override
    public void needMorePlayData(ByteBuffer out, int bytes, int sampleRate, int channels) {
      int[] mix = new int[bytes / 2];
      synchronized (PeerConnection.LOCK) {
        for (PeerConnection peerConnection : peerConnections) {
          peerConnection.mixPlayout(mix, sampleRate, channels);
        }
      }
      ByteBuffer samples = out.duplicate().order(ByteOrder.LITTLE_ENDIAN);
      for (int i = 0; i < mix.length; i++) {
        int clipped = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mix[i]));
        samples.putShort(2 * i, (short) clipped);
      }
    }
  }
}
