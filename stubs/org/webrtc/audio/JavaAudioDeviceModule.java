// Stand-in for the WebRTC native build (not served): the Java audio device module.
//
// Capture: selfStartRecording runs a capture thread that delivers 10 ms chunks of 16-bit PCM in
// real time. The chunks are read from the file named by the system property
// "org.webrtc.audio.captureFile" (CAPTURE_FILE_PROPERTY): raw 16-bit little-endian PCM at the
// recording's sample rate and channel count. After the file's end, or throughout when the
// property is unset or empty, the capture is silence. Each chunk goes, after the initial capture
// mute, to the samples-ready callback, to the speaker detectors (a plain energy VAD) and to the
// engine attached as the audio transport (senders of connected PeerConnections, PCM dump).
//
// Playout: the engine starts playout while a connected PeerConnection plays audio. It goes
// through WebRtcAudioTrackManager, whose native-called methods (setNativeAudioTrack, initPlayout,
// startPlayout, stopPlayout) are invoked the way JNI invokes them, and whose WebRtcAudioTrack
// outputs pull the engine's mix through getPlayoutData. With the audio-track attribute cache on,
// the manager keeps a music and a speech output and switchPlayout moves between them.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Process;

import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.webrtc.Logging;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ThreadUtils;

public class JavaAudioDeviceModule {
  public static final String CAPTURE_FILE_PROPERTY = "org.webrtc.audio.captureFile";
  private static final String TAG = "JavaAudioDeviceModule";
  private static final AtomicLong NEXT_HANDLE = new AtomicLong();
  /** Native handles of live modules, as WebRtcAudioTrack's static native calls receive them. */
  static final Map<Long, JavaAudioDeviceModule> NATIVE = new ConcurrentHashMap<>();

  public interface AudioRecordStateCallback {
    void onWebRtcAudioRecordStart();

    void onWebRtcAudioRecordStop();
  }

  /**
   * Only AUDIO_RECORD_START_EXCEPTION exists here; WebRTC also defines
   * AUDIO_RECORD_START_STATE_MISMATCH.
   */
  public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION }

  public interface AudioRecordErrorCallback {
    void onWebRtcAudioRecordInitError(String errorMessage);

    void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

    void onWebRtcAudioRecordError(String errorMessage);
  }

  /**
   * This stub has no start-error method; WebRTC's AudioTrackErrorCallback also declares
   * onWebRtcAudioTrackStartError with an AudioTrackStartErrorCode.
   */
  public interface AudioTrackErrorCallback {
    void onWebRtcAudioTrackInitError(String errorMessage);

    void onWebRtcAudioTrackError(String errorMessage);
  }

  public interface AudioTrackStateCallback {
    void onWebRtcAudioTrackStart();

    void onWebRtcAudioTrackStop();
  }

  /** Captured audio, one 10 ms chunk at a time, on the capture thread. */
  public interface SamplesReadyCallback {
    void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
  }

  public static class AudioSamples {
    private final int audioFormat;
    private final int channelCount;
    private final int sampleRate;
    private final byte[] data;

    public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
      this.audioFormat = audioFormat;
      this.channelCount = channelCount;
      this.sampleRate = sampleRate;
      this.data = data;
    }

    public int getAudioFormat() {
      return audioFormat;
    }

    public int getChannelCount() {
      return channelCount;
    }

    public int getSampleRate() {
      return sampleRate;
    }

    public byte[] getData() {
      return data;
    }
  }

  public interface SpeakerDetectorCallback {
    void onSpeakingStateChanged(boolean speaking);
  }

  /**
   * Speaking starts after speechThreshold voiced VAD frames in a row and stops after
   * silenceThreshold unvoiced ones in a row; the callback runs on the capture thread.
   */
  public static class SpeakerDetectorConfig {
    final int speechThreshold;
    final int silenceThreshold;
    final SpeakerDetectorCallback callback;

    public SpeakerDetectorConfig(
        int speechThreshold, int silenceThreshold, SpeakerDetectorCallback callback) {
      this.speechThreshold = speechThreshold;
      this.silenceThreshold = silenceThreshold;
      this.callback = callback;
    }
  }

  /** The voice engine attached to this device (org.webrtc), as the native AudioTransport is. */
  public interface AudioTransport {
    void recordedDataIsAvailable(byte[] pcm, int sampleRate, int channels);

    /** Fills bytes of out (16-bit PCM, little-endian) with the playout mix. */
    void needMorePlayData(ByteBuffer out, int bytes, int sampleRate, int channels);
  }

  public static Builder builder(Context context) {
    return new Builder(context);
  }

  public static class Builder {
    private final Context context;
    /**
     * The default here is a fixed 48000; WebRTC's builder starts from the output sample rate that
     * AudioManager reports for the device.
     */
    private int sampleRate = 48000;
    private boolean useStereoOutput;
    @Nullable private AudioAttributes audioAttributes;
    private boolean audioTrackAttributeCacheEnabled;
    private boolean delayEstimationEnabled;
    private int initialCaptureMuteMs;
    @Nullable private AudioRecordStateCallback audioRecordStateCallback;
    @Nullable private AudioRecordErrorCallback audioRecordErrorCallback;

    private Builder(Context context) {
      this.context = context;
    }

    /** Sets the capture and the playout sample rate. */
    public Builder setSampleRate(int sampleRate) {
      this.sampleRate = sampleRate;
      return this;
    }

    /** The channel count of a recording is given to selfStartRecording. */
    public Builder setUseStereoInput(boolean useStereoInput) {
      // The flag is dropped here, while WebRTC's builder keeps it and records in stereo when it is
      // set.
      return this;
    }

    public Builder setUseStereoOutput(boolean useStereoOutput) {
      this.useStereoOutput = useStereoOutput;
      return this;
    }

    /** Chooses the output that plays first; null plays as voice communication. */
    public Builder setAudioAttributes(AudioAttributes audioAttributes) {
      this.audioAttributes = audioAttributes;
      return this;
    }

    /** Dual output: a music and a speech WebRtcAudioTrack, switched by switchPlayout. */
    public Builder setAudioTrackAttributeCacheEnabled(boolean enabled) {
      this.audioTrackAttributeCacheEnabled = enabled;
      return this;
    }

    public Builder setAudioRecordStateCallback(AudioRecordStateCallback callback) {
      this.audioRecordStateCallback = callback;
      return this;
    }

    public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
      this.audioRecordErrorCallback = callback;
      return this;
    }

    /** The stand-in device has no OpenSL ES path; playout always uses AudioTrack. */
    public Builder setOpenSLESMode(int mode) {
      return this;
    }

    public Builder setOpenSLESPerformanceMode(int performanceMode) {
      return this;
    }

    public Builder setDelayEstimationEnabled(boolean enabled) {
      this.delayEstimationEnabled = enabled;
      return this;
    }

    /** The stand-in device has no hardware effects to attach. */
    public Builder setUseHardwareAcousticEchoCanceler(boolean useHardware) {
      return this;
    }

    /**
     * Ignored here, while WebRTC's builder uses it to turn on the platform noise suppressor where
     * the device supports one.
     */
    public Builder setUseHardwareNoiseSuppressor(boolean useHardware) {
      return this;
    }

    /** The capture comes from the capture file, whatever the MediaRecorder source. */
    public Builder setAudioSource(int audioSource) {
      return this;
    }

    /** The first ms of every recording are captured as silence. */
    public Builder setInitialCaptureMuteMs(int initialCaptureMuteMs) {
      this.initialCaptureMuteMs = Math.max(0, initialCaptureMuteMs);
      return this;
    }

    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule(this);
    }
  }

  private final int sampleRate;
  private final int outputChannels;
  private final int initialCaptureMuteMs;
  @Nullable private final AudioRecordStateCallback recordStateCallback;
  @Nullable private final AudioRecordErrorCallback recordErrorCallback;
  private final WebRtcAudioTrackManager trackManager;
  private final long nativeHandle;

  /** Set through WebRtcAudioTrack.cacheDirectBufferAddress. */
  volatile ByteBuffer playoutBuffer;
  @Nullable private volatile AudioTransport transport;
  @Nullable private volatile SamplesReadyCallback samplesReadyCallback;
  @Nullable private volatile EnergyVad speakerDetector;
  @Nullable private CaptureThread captureThread;
  private boolean playoutStarted;
  private boolean released;

  private JavaAudioDeviceModule(Builder builder) {
    AudioManager audioManager =
        (AudioManager) builder.context.getSystemService(Context.AUDIO_SERVICE);
    sampleRate = builder.sampleRate;
    outputChannels = builder.useStereoOutput ? 2 : 1;
    initialCaptureMuteMs = builder.initialCaptureMuteMs;
    recordStateCallback = builder.audioRecordStateCallback;
    recordErrorCallback = builder.audioRecordErrorCallback;
    trackManager = new WebRtcAudioTrackManager(builder.context, audioManager,
        builder.audioAttributes, null, null, false, false,
        builder.audioTrackAttributeCacheEnabled);
    trackManager.setDelayEstimationEnabled(builder.delayEstimationEnabled);
    nativeHandle = NEXT_HANDLE.incrementAndGet();
    NATIVE.put(nativeHandle, this);
    callManager("setNativeAudioTrack", new Class<?>[] {long.class}, nativeHandle);
  }

  public void setSpeakerMute(boolean mute) {
    trackManager.setSpeakerMute(mute);
  }

  /** true plays as music (USAGE_MEDIA), false as speech (USAGE_VOICE_COMMUNICATION). */
  public boolean switchPlayout(boolean isMusic) {
    return trackManager.switchPlayout(isMusic);
  }

  public void setSamplesReadyCallback(@Nullable SamplesReadyCallback callback) {
    samplesReadyCallback = callback;
  }

  /**
   * Installs (or with enabled false removes) the energy VAD. A VAD frame lasts vadFrameMs and
   * counts as voiced when its level exceeds -50 dBFS + 5 dB per vadMode step (0 to 3). Energy
   * does not depend on the rate, so sampleRate and inputFrameMs, which size the native
   * resampler's frames, change nothing here.
   */
  public void setSpeakerDetector(boolean enabled, int sampleRate, int vadFrameMs,
      int inputFrameMs, int vadMode, @Nullable SpeakerDetectorConfig[] configs) {
    if (!enabled) {
      speakerDetector = null;
      return;
    }
    if (vadFrameMs <= 0 || configs == null) {
      throw new IllegalArgumentException("vadFrameMs=" + vadFrameMs + ", configs=" + configs);
    }
    speakerDetector = new EnergyVad(vadFrameMs, vadMode, configs);
  }

  public synchronized void selfStartRecording(int sampleRate, int channels) {
    if (released) {
      throw new IllegalStateException("JavaAudioDeviceModule has been released");
    }
    if (sampleRate < 100 || channels < 1 || channels > 2) {
      throw new IllegalArgumentException("sampleRate=" + sampleRate + ", channels=" + channels);
    }
    if (captureThread != null) {
      Logging.w(TAG, "selfStartRecording: already recording");
      return;
    }
    String path = System.getProperty(CAPTURE_FILE_PROPERTY, "");
    InputStream input = null;
    if (!path.isEmpty()) {
      try {
        input = new BufferedInputStream(new FileInputStream(path));
      } catch (IOException e) {
        String message = "Cannot open capture file " + path + ": " + e.getMessage();
        Logging.e(TAG, message);
        if (recordErrorCallback != null) {
          recordErrorCallback.onWebRtcAudioRecordStartError(
              AudioRecordStartErrorCode.AUDIO_RECORD_START_EXCEPTION, message);
        }
        throw new IllegalStateException(message, e);
      }
    }
    captureThread = new CaptureThread(sampleRate, channels, input);
    captureThread.start();
  }

  public void selfStopRecording() {
    CaptureThread thread;
    synchronized (this) {
      thread = captureThread;
      captureThread = null;
    }
    if (thread == null) {
      return;
    }
    thread.keepAlive = false;
    if (thread != Thread.currentThread()) {
      thread.interrupt();
      if (!ThreadUtils.joinUninterruptibly(thread, 2000)) {
        Logging.e(TAG, "Capture thread did not stop within 2000 ms");
      }
    }
  }

  public void release() {
    selfStopRecording();
    stopPlayout();
    synchronized (this) {
      released = true;
    }
    NATIVE.remove(nativeHandle);
  }

  /** Called by the engine (PeerConnectionFactory) that uses this device. */
  public void setAudioTransport(@Nullable AudioTransport audioTransport) {
    transport = audioTransport;
  }

  /** Called by the engine while a connected PeerConnection plays audio. */
  public synchronized void startPlayout() {
    if (playoutStarted || released) {
      return;
    }
    double factor = 1.0;
    String trial =
        PeerConnectionFactory.fieldTrialsFindFullName("WebRTC-AudioDevicePlayoutBufferSizeFactor");
    try {
      factor = trial.isEmpty() ? 1.0 : Double.parseDouble(trial);
    } catch (NumberFormatException e) {
      Logging.w(TAG, "Bad playout buffer size factor: " + trial);
    }
    int frames = (Integer) callManager("initPlayout",
        new Class<?>[] {int.class, int.class, double.class}, sampleRate, outputChannels, factor);
    if (frames < 0) {
      Logging.e(TAG, "initPlayout failed");
      return;
    }
    if (!(Boolean) callManager("startPlayout", new Class<?>[0])) {
      Logging.e(TAG, "startPlayout failed");
      callManager("stopPlayout", new Class<?>[0]);
      return;
    }
    playoutStarted = true;
  }

  /** Called by the engine when no connected PeerConnection plays audio any more. */
  public synchronized void stopPlayout() {
    if (!playoutStarted) {
      return;
    }
    playoutStarted = false;
    callManager("stopPlayout", new Class<?>[0]);
  }

  /** The native side of WebRtcAudioTrack.getPlayoutData. */
  void fillPlayout(int sizeInBytes) {
    ByteBuffer buffer = playoutBuffer;
    if (buffer == null) {
      return;
    }
    AudioTransport engine = transport;
    if (engine != null) {
      engine.needMorePlayData(buffer, sizeInBytes, sampleRate, outputChannels);
    } else {
      for (int i = 0; i < sizeInBytes; i++) {
        buffer.put(i, (byte) 0);
      }
    }
  }

  /** Invokes a native-called manager method the way JNI does, regardless of Java access. */
  private Object callManager(String name, Class<?>[] types, Object... args) {
    try {
      Method method = WebRtcAudioTrackManager.class.getDeclaredMethod(name, types);
      method.setAccessible(true);
      return method.invoke(trackManager, args);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      throw cause instanceof RuntimeException ? (RuntimeException) cause
          : new IllegalStateException(cause);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private void deliver(byte[] pcm, int sampleRate, int channels) {
    SamplesReadyCallback sink = samplesReadyCallback;
    if (sink != null) {
      sink.onWebRtcAudioRecordSamplesReady(
          new AudioSamples(AudioFormat.ENCODING_PCM_16BIT, channels, sampleRate, pcm));
    }
    EnergyVad vad = speakerDetector;
    if (vad != null) {
      vad.process(pcm, sampleRate, channels);
    }
    AudioTransport engine = transport;
    if (engine != null) {
      engine.recordedDataIsAvailable(pcm, sampleRate, channels);
    }
  }

  private class CaptureThread extends Thread {
    private final int sampleRate;
    private final int channels;
    @Nullable private InputStream input;
    volatile boolean keepAlive = true;

    CaptureThread(int sampleRate, int channels, @Nullable InputStream input) {
      super("AudioRecordJavaThread");
      this.sampleRate = sampleRate;
      this.channels = channels;
      this.input = input;
    }

    @Override
    public void run() {
      Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
      if (recordStateCallback != null) {
        recordStateCallback.onWebRtcAudioRecordStart();
      }
      int chunkBytes = sampleRate / 100 * channels * 2;
      long muteChunks = initialCaptureMuteMs / 10;
      long start = System.nanoTime();
      for (long n = 0; keepAlive; n++) {
        byte[] pcm = new byte[chunkBytes];
        readChunk(pcm);
        if (n < muteChunks) {
          Arrays.fill(pcm, (byte) 0);
        }
        deliver(pcm, sampleRate, channels);
        long waitNs = start + (n + 1) * 10_000_000L - System.nanoTime();
        if (waitNs > 0) {
          try {
            Thread.sleep(waitNs / 1_000_000L, (int) (waitNs % 1_000_000L));
          } catch (InterruptedException e) {
            break;
          }
        }
      }
      closeInput();
      EnergyVad vad = speakerDetector;
      if (vad != null) {
        vad.endOfCapture();
      }
      if (recordStateCallback != null) {
        recordStateCallback.onWebRtcAudioRecordStop();
      }
    }

    /** Fills pcm from the capture file; what the file lacks stays silence. */
    private void readChunk(byte[] pcm) {
      int filled = 0;
      try {
        while (input != null && filled < pcm.length) {
          int read = input.read(pcm, filled, pcm.length - filled);
          if (read < 0) {
            closeInput();
          } else {
            filled += read;
          }
        }
      } catch (IOException e) {
        Logging.e(TAG, "Capture file read failed: " + e.getMessage());
        if (recordErrorCallback != null) {
          recordErrorCallback.onWebRtcAudioRecordError(e.getMessage());
        }
        closeInput();
      }
    }

    private void closeInput() {
      if (input != null) {
        try {
          input.close();
        } catch (IOException ignored) {
          // Nothing more is read from it.
        }
        input = null;
      }
    }
  }

  private static final class EnergyVad {
    private final int vadFrameMs;
    private final double thresholdDbfs;
    private final SpeakerDetectorConfig[] configs;
    private final int[] speechRun;
    private final int[] silenceRun;
    private final boolean[] speaking;
    private double energy;
    private int samplesInFrame;

    EnergyVad(int vadFrameMs, int vadMode, SpeakerDetectorConfig[] configs) {
      this.vadFrameMs = vadFrameMs;
      this.thresholdDbfs = -50 + 5 * Math.max(0, Math.min(3, vadMode));
      this.configs = configs;
      speechRun = new int[configs.length];
      silenceRun = new int[configs.length];
      speaking = new boolean[configs.length];
    }

    synchronized void process(byte[] pcm, int sampleRate, int channels) {
      int frameSamples = Math.max(1, sampleRate * vadFrameMs / 1000 * channels);
      ShortBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
      while (samples.hasRemaining()) {
        double sample = samples.get();
        energy += sample * sample;
        if (++samplesInFrame == frameSamples) {
          double rms = Math.sqrt(energy / frameSamples) / 32768.0;
          onFrame(20 * Math.log10(rms + 1e-12) > thresholdDbfs);
          energy = 0;
          samplesInFrame = 0;
        }
      }
    }

    private void onFrame(boolean voiced) {
      for (int i = 0; i < configs.length; i++) {
        SpeakerDetectorConfig config = configs[i];
        if (config == null) {
          continue;
        }
        if (voiced) {
          silenceRun[i] = 0;
          if (++speechRun[i] >= config.speechThreshold && !speaking[i]) {
            notify(i, true);
          }
        } else {
          speechRun[i] = 0;
          if (++silenceRun[i] >= config.silenceThreshold && speaking[i]) {
            notify(i, false);
          }
        }
      }
    }

    /** A recording that stops while someone speaks ends that speech. */
    synchronized void endOfCapture() {
      for (int i = 0; i < configs.length; i++) {
        if (speaking[i]) {
          notify(i, false);
        }
        speechRun[i] = 0;
        silenceRun[i] = 0;
      }
      energy = 0;
      samplesInFrame = 0;
    }

    private void notify(int index, boolean nowSpeaking) {
      speaking[index] = nowSpeaking;
      if (configs[index].callback != null) {
        configs[index].callback.onSpeakingStateChanged(nowSpeaking);
      }
    }
  }
}
