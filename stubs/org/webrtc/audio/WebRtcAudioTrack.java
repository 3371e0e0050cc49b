// Stand-in for the WebRTC native build (not served): one playout output. It plays through an
// android.media.AudioTrack built with its audio attributes and paces writes in real time, as a
// blocking device write would. The playout buffer is filled by the engine's mixer through
// getPlayoutData, the call the native side answers in the real build. Volume logging is not done.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Process;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

import org.webrtc.Logging;
import org.webrtc.ThreadUtils;

class WebRtcAudioTrack {
  private static final String TAG = "WebRtcAudioTrackExternal";
  private static final int BUFFERS_PER_SECOND = 100;
  /** How far ahead of real time writes may run, as the device buffer would allow. */
  private static final long WRITE_AHEAD_NS = 20_000_000L;

  private final AudioManager audioManager;
  @Nullable private final JavaAudioDeviceModule.AudioTrackErrorCallback errorCallback;
  @Nullable private final JavaAudioDeviceModule.AudioTrackStateCallback stateCallback;
  private final boolean useLowLatency;
  private final LowLatencyAudioBufferManager ownBufferManager = new LowLatencyAudioBufferManager();

  @Nullable private AudioAttributes audioAttributes;
  private long nativeAudioTrack;
  private ByteBuffer byteBuffer;
  @Nullable private android.media.AudioTrack audioTrack;
  private int sampleRate;
  private int channels;
  private double bufferSizeFactor = 1.0;
  private int initialBufferSizeInFrames = -1;
  private byte[] emptyBytes = new byte[0];
  private volatile boolean speakerMute;
  private volatile boolean delayEstimationEnabled;
  private long startNanos;
  private long framesWritten;
  @Nullable private PlayoutThread playoutThread;

  WebRtcAudioTrack(Context context, AudioManager audioManager,
      @Nullable AudioAttributes audioAttributes,
      @Nullable JavaAudioDeviceModule.AudioTrackErrorCallback errorCallback,
      @Nullable JavaAudioDeviceModule.AudioTrackStateCallback stateCallback, boolean useLowLatency,
      boolean enableVolumeLogger) {
    this.audioManager = audioManager;
    this.audioAttributes = audioAttributes;
    this.errorCallback = errorCallback;
    this.stateCallback = stateCallback;
    this.useLowLatency = useLowLatency;
  }

  // ---- the native side: the engine's mixer fills the cached buffer on request ----

  static void cacheDirectBufferAddress(long nativeAudioTrack, ByteBuffer buffer) {
    // When no module is registered for this address the buffer is silently dropped; in the WebRTC
    // build this is a native call that always caches the buffer address.
    JavaAudioDeviceModule module = JavaAudioDeviceModule.NATIVE.get(nativeAudioTrack);
    if (module != null) {
      module.playoutBuffer = buffer;
    }
  }

  static void getPlayoutData(long nativeAudioTrack, int sizeInBytes) {
    // An unregistered address leaves the buffer as it was, so the previous chunk, or zeros from a
    // fresh direct buffer, gets written again; the WebRTC build fills the buffer natively.
    JavaAudioDeviceModule module = JavaAudioDeviceModule.NATIVE.get(nativeAudioTrack);
    if (module != null) {
      module.fillPlayout(sizeInBytes);
    }
  }

  void setNativeAudioTrack(long nativeAudioTrack) {
    this.nativeAudioTrack = nativeAudioTrack;
  }

  // ---- single-output playout: this output owns the buffer and the thread ----

  int initPlayout(int sampleRate, int channels, double bufferSizeFactor) {
    ByteBuffer buffer =
        ByteBuffer.allocateDirect(2 * channels * (sampleRate / BUFFERS_PER_SECOND));
    cacheDirectBufferAddress(nativeAudioTrack, buffer);
    return initPlayout(sampleRate, channels, bufferSizeFactor, buffer);
  }

  boolean startPlayout() {
    if (!startAudioTrackForManager()) {
      return false;
    }
    playoutThread = new PlayoutThread();
    playoutThread.start();
    return true;
  }

  boolean stopPlayout() {
    PlayoutThread thread = playoutThread;
    playoutThread = null;
    if (thread != null) {
      thread.keepAlive = false;
      thread.interrupt();
      ThreadUtils.joinUninterruptibly(thread, 2000);
    }
    stopAudioTrackForManager();
    releaseAudioResourcesForManager();
    return true;
  }

  // ---- steps the manager drives in dual-output mode (and the ones above reuse) ----

  synchronized int initPlayout(
      int sampleRate, int channels, double bufferSizeFactor, ByteBuffer sharedBuffer) {
    this.byteBuffer = sharedBuffer;
    this.sampleRate = sampleRate;
    this.channels = channels;
    this.bufferSizeFactor = bufferSizeFactor;
    emptyBytes = new byte[sharedBuffer.capacity()];
    // A second init without a release replaces the existing track here; the WebRTC class instead
    // reports an init error and returns -1.
    audioTrack = createAudioTrack(audioAttributes);
    if (audioTrack == null) {
      return -1;
    }
    initialBufferSizeInFrames = audioTrack.getBufferSizeInFrames();
    return initialBufferSizeInFrames;
  }

  synchronized boolean startAudioTrackForManager() {
    if (audioTrack == null) {
      return false;
    }
    try {
      audioTrack.play();
    } catch (IllegalStateException e) {
      // Start failures go to the general error callback here; the WebRTC class reports them
      // through onWebRtcAudioTrackStartError with a start error code.
      reportError("AudioTrack.play failed: " + e.getMessage());
      return false;
    }
    if (audioTrack.getPlayState() != android.media.AudioTrack.PLAYSTATE_PLAYING) {
      reportError("AudioTrack.play failed, play state " + audioTrack.getPlayState());
      return false;
    }
    startNanos = System.nanoTime();
    framesWritten = 0;
    if (stateCallback != null) {
      stateCallback.onWebRtcAudioTrackStart();
    }
    return true;
  }

  synchronized void stopAudioTrackForManager() {
    if (audioTrack != null
        && audioTrack.getPlayState() != android.media.AudioTrack.PLAYSTATE_STOPPED) {
      audioTrack.stop();
      if (stateCallback != null) {
        stateCallback.onWebRtcAudioTrackStop();
      }
    }
  }

  synchronized void flushAudioTrackForManager() {
    if (audioTrack != null) {
      audioTrack.flush();
    }
  }

  synchronized void releaseAudioResourcesForManager() {
    if (audioTrack != null) {
      audioTrack.release();
      audioTrack = null;
    }
  }

  /** Writes one chunk (zeros while the speaker is muted); returns bytes written or < 0. */
  int writePlayoutDataForManager(
      ByteBuffer buffer, int sizeInBytes, LowLatencyAudioBufferManager bufferManager) {
    long due;
    int written;
    synchronized (this) {
      if (audioTrack == null) {
        return -1;
      }
      if (speakerMute) {
        written = audioTrack.write(emptyBytes, 0, sizeInBytes,
            android.media.AudioTrack.WRITE_BLOCKING);
      } else {
        ByteBuffer data = buffer.duplicate();
        data.position(0).limit(sizeInBytes);
        written = audioTrack.write(data, sizeInBytes, android.media.AudioTrack.WRITE_BLOCKING);
      }
      if (written < 0) {
        reportError("AudioTrack.write failed: " + written);
        return written;
      }
      if (useLowLatency) {
        bufferManager.maybeAdjustBufferSize(audioTrack);
      }
      framesWritten += written / (2 * channels);
      due = startNanos + framesWritten * 1_000_000_000L / sampleRate - WRITE_AHEAD_NS;
    }
    long waitNs = due - System.nanoTime();
    if (waitNs > 0) {
      try {
        Thread.sleep(waitNs / 1_000_000L, (int) (waitNs % 1_000_000L));
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    return written;
  }

  /** Single-output switch: rebuilds the AudioTrack with the music or speech attributes. */
  synchronized boolean switchPlayout(boolean isMusic) {
    AudioAttributes target = playoutAttributes(isMusic);
    if (usage(audioAttributes) == target.getUsage()) {
      return true;
    }
    if (audioTrack == null) {
      audioAttributes = target;
      return true;
    }
    android.media.AudioTrack replacement = createAudioTrack(target);
    if (replacement == null) {
      return false;
    }
    boolean playing = audioTrack.getPlayState() == android.media.AudioTrack.PLAYSTATE_PLAYING;
    audioTrack.stop();
    audioTrack.release();
    audioTrack = replacement;
    audioAttributes = target;
    return !playing || startAudioTrackForManager();
  }

  void setSpeakerMute(boolean mute) {
    Logging.d(TAG, "setSpeakerMute(" + mute + ")");
    speakerMute = mute;
  }

  void setDelayEstimationEnabled(boolean enabled) {
    delayEstimationEnabled = enabled;
  }

  /** Written but not yet played audio, from the real-time clock the writes are paced by. */
  synchronized int getEstimatedPlayoutPendingDelayMs() {
    if (!delayEstimationEnabled || audioTrack == null || sampleRate == 0) {
      return 0;
    }
    long playedFrames = (System.nanoTime() - startNanos) * sampleRate / 1_000_000_000L;
    return (int) (Math.max(0, framesWritten - playedFrames) * 1000 / sampleRate);
  }

  synchronized int getBufferSizeInFrames() {
    return audioTrack != null ? audioTrack.getBufferSizeInFrames() : -1;
  }

  int getInitialBufferSizeInFrames() {
    return initialBufferSizeInFrames;
  }

  boolean setStreamVolume(int volume) {
    if (audioManager.isVolumeFixed()) {
      return false;
    }
    audioManager.setStreamVolume(streamType(), volume, 0);
    return true;
  }

  int getStreamMaxVolume() {
    return audioManager.getStreamMaxVolume(streamType());
  }

  int getStreamVolume() {
    return audioManager.getStreamVolume(streamType());
  }

  synchronized int GetPlayoutUnderrunCount() {
    return audioTrack != null ? audioTrack.getUnderrunCount() : -1;
  }

  /**
   * Unlike the WebRTC class, which always uses the voice call stream for volume, the stream here
   * follows the current usage: music for media, voice call otherwise.
   */
  private int streamType() {
    return usage(audioAttributes) == AudioAttributes.USAGE_MEDIA
        ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
  }

  /** Null attributes play as voice communication, as the real default does. */
  private static int usage(@Nullable AudioAttributes attributes) {
    return attributes != null ? attributes.getUsage() : AudioAttributes.USAGE_VOICE_COMMUNICATION;
  }

  private static AudioAttributes playoutAttributes(boolean isMusic) {
    return new AudioAttributes.Builder()
        .setUsage(isMusic ? AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_VOICE_COMMUNICATION)
        .setContentType(
            isMusic ? AudioAttributes.CONTENT_TYPE_MUSIC : AudioAttributes.CONTENT_TYPE_SPEECH)
        .build();
  }

  @Nullable
  private android.media.AudioTrack createAudioTrack(@Nullable AudioAttributes attributes) {
    int channelMask =
        channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
    int minBuffer = android.media.AudioTrack.getMinBufferSize(
        sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
    // This stub only rejects a non-positive size; the WebRTC class also fails init when the scaled
    // minimum is smaller than the playout buffer.
    if (minBuffer <= 0) {
      reportInitError("AudioTrack.getMinBufferSize returned " + minBuffer);
      return null;
    }
    try {
      android.media.AudioTrack track = new android.media.AudioTrack.Builder()
          .setAudioAttributes(attributes != null ? attributes : playoutAttributes(false))
          .setAudioFormat(new AudioFormat.Builder()
              .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
              .setSampleRate(sampleRate)
              .setChannelMask(channelMask)
              .build())
          .setBufferSizeInBytes((int) Math.max(minBuffer * bufferSizeFactor, 2 * channels))
          .setTransferMode(android.media.AudioTrack.MODE_STREAM)
          .build();
      if (track.getState() != android.media.AudioTrack.STATE_INITIALIZED) {
        track.release();
        reportInitError("AudioTrack was not initialized");
        return null;
      }
      return track;
    } catch (IllegalArgumentException | UnsupportedOperationException e) {
      reportInitError(e.getMessage());
      return null;
    }
  }

  private void reportInitError(String message) {
    Logging.e(TAG, "Init playout error: " + message);
    if (errorCallback != null) {
      errorCallback.onWebRtcAudioTrackInitError(message);
    }
  }

  private void reportError(String message) {
    Logging.e(TAG, "Playout error: " + message);
    if (errorCallback != null) {
      errorCallback.onWebRtcAudioTrackError(message);
    }
  }

  private class PlayoutThread extends Thread {
    volatile boolean keepAlive = true;

    PlayoutThread() {
      super("AudioTrackJavaThread");
    }

    @Override
    public void run() {
      Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
      int sizeInBytes = byteBuffer.capacity();
      while (keepAlive) {
        getPlayoutData(nativeAudioTrack, sizeInBytes);
        if (writePlayoutDataForManager(byteBuffer, sizeInBytes, ownBufferManager) < 0) {
          return;
        }
      }
    }
  }
}
