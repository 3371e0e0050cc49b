/*
 * Sends WebRTC playout audio to Android AudioTrack outputs. Without dual output, calls go straight
 * to one WebRtcAudioTrack. With dual output, a music-usage track and a speech-usage track share
 * one direct buffer, and either can be swapped in while playing. The expected order is
 * setNativeAudioTrack, then initPlayout, then startPlayout, then stopPlayout; startPlayout
 * launches a thread that pulls 10 ms chunks from native code and writes each to whichever output
 * is active at that moment. audioOutputLock guards the active-output flag, the started and
 * initialized flags, the buffer and the thread reference.
 */
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Process;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

import org.webrtc.Logging;
import org.webrtc.ThreadUtils;

class WebRtcAudioTrackManager {
  private static final String TAG = "WebRtcAudioTrackManager";
  private static final int CALLBACK_BUFFER_SIZE_MS = 10;
  /**
   * Works out to 100 chunks per second, so a 48000 Hz stream gets 480 frames per chunk.
   */
  private static final int BUFFERS_PER_SECOND = 1000 / CALLBACK_BUFFER_SIZE_MS;
  /**
   * A single write that blocks longer than this is logged as slow.
   */
  private static final long SLOW_WRITE_LOG_THRESHOLD_MS = 200;
  /**
   * stopAudioThread waits at most this long for the playout thread to exit.
   */
  private static final long AUDIO_TRACK_THREAD_JOIN_TIMEOUT_MS = 2000;
  private static final int BITS_PER_SAMPLE = 16;

  /**
   * Held by switches, start, stop and each loop cycle of the playout thread, so the active output
   * cannot change while one of them reads it.
   */
  private final Object audioOutputLock = new Object();
  private final Context context;
  private final AudioManager audioManager;
  private final boolean dualAudioOutputEnabled;

  @Nullable
  private final WebRtcAudioTrack musicAudioOutput;
  @Nullable
  private final WebRtcAudioTrack speechAudioOutput;
  /**
   * In dual mode this is only the output chosen at construction; getActiveAudioOutput reads
   * musicPlayoutActive instead, and switches never update this field.
   */
  private final WebRtcAudioTrack audioOutput;

  /**
   * Picks between the two outputs in dual mode; it is changed only after a switch fully succeeds
   * or while playout is not started.
   */
  private boolean musicPlayoutActive;
  /**
   * Native handle passed to each track and to the static native calls; it must be set before
   * initPlayout caches the buffer address against it.
   */
  private long nativeAudioTrack;
  @Nullable
  private ByteBuffer playoutByteBuffer;
  @Nullable
  private AudioTrackThread audioThread;
  private boolean playoutInitialized;
  private boolean playoutStarted;

  WebRtcAudioTrackManager(Context context, AudioManager audioManager,
      @Nullable AudioAttributes audioAttributes,
      @Nullable JavaAudioDeviceModule.AudioTrackErrorCallback errorCallback,
      @Nullable JavaAudioDeviceModule.AudioTrackStateCallback stateCallback, boolean useLowLatency,
      boolean enableVolumeLogger, boolean dualAudioOutputEnabled) {
    this.context = context;
    this.audioManager = audioManager;
    this.dualAudioOutputEnabled = dualAudioOutputEnabled;
    // Only a non-null attribute set with USAGE_MEDIA counts as music, so null attributes start on
    // the speech output.
    musicPlayoutActive = isMusicAudioAttributes(audioAttributes);

    if (dualAudioOutputEnabled) {
      // Both dual tracks use fixed attributes; the caller's audioAttributes only decide which of
      // them starts active.
      musicAudioOutput = new WebRtcAudioTrack(context, audioManager,
          createMusicPlayoutAudioAttributes(), errorCallback, stateCallback, useLowLatency,
          enableVolumeLogger);
      speechAudioOutput = new WebRtcAudioTrack(context, audioManager,
          createSpeechPlayoutAudioAttributes(), errorCallback, stateCallback, useLowLatency,
          enableVolumeLogger);
      audioOutput = musicPlayoutActive ? musicAudioOutput : speechAudioOutput;
    } else {
      audioOutput = new WebRtcAudioTrack(context, audioManager, audioAttributes, errorCallback,
          stateCallback, useLowLatency, enableVolumeLogger);
      musicAudioOutput = null;
      speechAudioOutput = null;
    }
  }

  int getEstimatedPlayoutPendingDelayMs() {
    synchronized (audioOutputLock) {
      return getActiveAudioOutput().getEstimatedPlayoutPendingDelayMs();
    }
  }

  void setSpeakerMute(boolean mute) {
    // Both tracks get the same setting so a later switch keeps the mute state.
    if (dualAudioOutputEnabled) {
      musicAudioOutput.setSpeakerMute(mute);
      speechAudioOutput.setSpeakerMute(mute);
    } else {
      audioOutput.setSpeakerMute(mute);
    }
  }

  void setDelayEstimationEnabled(boolean enabled) {
    if (dualAudioOutputEnabled) {
      musicAudioOutput.setDelayEstimationEnabled(enabled);
      speechAudioOutput.setDelayEstimationEnabled(enabled);
    } else {
      audioOutput.setDelayEstimationEnabled(enabled);
    }
  }

  boolean switchPlayout(boolean isMusic) {
    Logging.d(TAG, "switchPlayout: isMusic=" + isMusic);
    if (dualAudioOutputEnabled) {
      return switchDualAudioOutput(isMusic);
    }
    return audioOutput.switchPlayout(isMusic);
  }

  /**
   * Returns true without work when the requested output is already active. Before playout starts
   * it only flips the flag, so startPlayout later starts the chosen track. While playing it stops
   * the old track, flushes and starts the new one, and on failure tries to restart the old one.
   */
  private boolean switchDualAudioOutput(boolean isMusic) {
    synchronized (audioOutputLock) {
      if (musicPlayoutActive == isMusic) {
        Logging.d(TAG, "switchPlayout noop: unchanged active output.");
        return true;
      }

      WebRtcAudioTrack previousOutput = getActiveAudioOutput();
      WebRtcAudioTrack targetOutput = isMusic ? musicAudioOutput : speechAudioOutput;

      if (!playoutStarted) {
        musicPlayoutActive = isMusic;
        return true;
      }

      long startTimestamp = SystemClock.elapsedRealtime();
      // The previous track is stopped before the target starts, so the two never play at once.
      previousOutput.stopAudioTrackForManager();
      targetOutput.flushAudioTrackForManager();
      if (!targetOutput.startAudioTrackForManager()) {
        Logging.w(TAG, "switchPlayout failed to start target output, restoring previous.");
        if (!previousOutput.startAudioTrackForManager()) {
          Logging.e(TAG, "switchPlayout failed and failed to restore previous output.");
          // When neither track could be started, clearing this makes the playout thread exit at
          // its next check.
          playoutStarted = false;
        }
        return false;
      }

      // Flushed only after the target runs, so queued audio is not replayed when this track is
      // started again.
      previousOutput.flushAudioTrackForManager();
      // Set inside the lock, so a write still in flight to the old track that fails is then seen
      // by the playout thread as coming from a replaced output.
      musicPlayoutActive = isMusic;
      long switchElapsedMs = SystemClock.elapsedRealtime() - startTimestamp;
      Logging.w(TAG, "PlayoutAttrTiming switchPlayout dualWebRtcAudioTrack elapsedMs="
          + switchElapsedMs + ", isMusic=" + isMusic);
      return true;
    }
  }

  private WebRtcAudioTrack getActiveAudioOutput() {
    if (dualAudioOutputEnabled) {
      return musicPlayoutActive ? musicAudioOutput : speechAudioOutput;
    }
    return audioOutput;
  }

  private void setNativeAudioTrack(long nativeAudioTrack) {
    synchronized (audioOutputLock) {
      this.nativeAudioTrack = nativeAudioTrack;
      if (dualAudioOutputEnabled) {
        musicAudioOutput.setNativeAudioTrack(nativeAudioTrack);
        speechAudioOutput.setNativeAudioTrack(nativeAudioTrack);
      } else {
        audioOutput.setNativeAudioTrack(nativeAudioTrack);
      }
    }
  }

  /**
   * One buffer holds a 10 ms chunk shared by both tracks: 16-bit stereo at 48000 Hz gives 2 * 2 *
   * 480 = 1920 bytes. If either track fails, both are released and -1 is returned; otherwise the
   * active track's size is reported.
   */
  private int initPlayout(int sampleRate, int channels, double bufferSizeFactor) {
    synchronized (audioOutputLock) {
      if (!dualAudioOutputEnabled) {
        return audioOutput.initPlayout(sampleRate, channels, bufferSizeFactor);
      }

      playoutByteBuffer = ByteBuffer.allocateDirect(
          (BITS_PER_SAMPLE / 8) * channels * (sampleRate / BUFFERS_PER_SECOND));
      // The native side must learn this buffer's address before any getPlayoutData call fills it.
      WebRtcAudioTrack.cacheDirectBufferAddress(nativeAudioTrack, playoutByteBuffer);

      int musicBufferSize = musicAudioOutput.initPlayout(sampleRate, channels, bufferSizeFactor,
          playoutByteBuffer);
      int speechBufferSize = speechAudioOutput.initPlayout(sampleRate, channels, bufferSizeFactor,
          playoutByteBuffer);
      if (musicBufferSize < 0 || speechBufferSize < 0) {
        musicAudioOutput.releaseAudioResourcesForManager();
        speechAudioOutput.releaseAudioResourcesForManager();
        playoutInitialized = false;
        playoutByteBuffer = null;
        return -1;
      }

      playoutInitialized = true;
      return musicPlayoutActive ? musicBufferSize : speechBufferSize;
    }
  }

  /**
   * Fails when initPlayout has not succeeded, and returns true at once if already started, so no
   * second thread is created.
   */
  private boolean startPlayout() {
    synchronized (audioOutputLock) {
      if (!dualAudioOutputEnabled) {
        return audioOutput.startPlayout();
      }
      if (!playoutInitialized) {
        return false;
      }
      if (playoutStarted) {
        return true;
      }

      WebRtcAudioTrack activeOutput = getActiveAudioOutput();
      activeOutput.flushAudioTrackForManager();
      if (!activeOutput.startAudioTrackForManager()) {
        return false;
      }

      // Set before the thread starts, because the thread exits as soon as it sees playoutStarted
      // false.
      playoutStarted = true;
      audioThread = new AudioTrackThread("AudioTrackManagerJavaThread");
      audioThread.start();
      return true;
    }
  }

  /**
   * Clears the flag and stops both tracks under the lock, but joins the thread outside it, because
   * the thread takes the same lock each cycle. Tracks are released only if the thread exited. The
   * dual path always returns true.
   */
  private boolean stopPlayout() {
    if (!dualAudioOutputEnabled) {
      return audioOutput.stopPlayout();
    }

    synchronized (audioOutputLock) {
      playoutStarted = false;
      musicAudioOutput.stopAudioTrackForManager();
      speechAudioOutput.stopAudioTrackForManager();
    }

    boolean audioThreadExited = stopAudioThread();

    synchronized (audioOutputLock) {
      if (audioThreadExited) {
        musicAudioOutput.releaseAudioResourcesForManager();
        speechAudioOutput.releaseAudioResourcesForManager();
      } else {
        Logging.e(TAG,
            "[PlayoutStopTiming] Skipping AudioTrack release: "
                + "playout thread did not exit; leaking track to avoid use-after-free.");
      }
      playoutInitialized = false;
      playoutByteBuffer = null;
      return true;
    }
  }

  /**
   * Taking and clearing the reference under the lock means a second stop call finds null and does
   * not join again. Returns true when no thread existed or the join finished within the timeout.
   */
  private boolean stopAudioThread() {
    AudioTrackThread threadToStop;
    synchronized (audioOutputLock) {
      threadToStop = audioThread;
      audioThread = null;
    }
    if (threadToStop == null) {
      return true;
    }
    threadToStop.stopThread();
    Logging.d(TAG, "Stopping the AudioTrackThread...");
    threadToStop.interrupt();
    final long joinStartMs = SystemClock.elapsedRealtime();
    boolean joined = ThreadUtils.joinUninterruptibly(
        threadToStop, AUDIO_TRACK_THREAD_JOIN_TIMEOUT_MS);
    final long joinWaitMs = SystemClock.elapsedRealtime() - joinStartMs;
    if (!joined) {
      Logging.e(TAG,
          "[PlayoutStopTiming] Join of AudioTrackThread timed out after " + joinWaitMs + " ms");
      WebRtcAudioUtils.logAudioState(TAG, context, audioManager);
    } else {
      Logging.d(TAG, "[PlayoutStopTiming] AudioTrackThread joined in " + joinWaitMs + " ms");
    }
    Logging.d(TAG, "AudioTrackThread has now been stopped.");
    return joined;
  }

  private int getBufferSizeInFrames() {
    synchronized (audioOutputLock) {
      return getActiveAudioOutput().getBufferSizeInFrames();
    }
  }

  private int getInitialBufferSizeInFrames() {
    synchronized (audioOutputLock) {
      return getActiveAudioOutput().getInitialBufferSizeInFrames();
    }
  }

  private boolean setStreamVolume(int volume) {
    synchronized (audioOutputLock) {
      return getActiveAudioOutput().setStreamVolume(volume);
    }
  }

  private int getStreamMaxVolume() {
    synchronized (audioOutputLock) {
      return getActiveAudioOutput().getStreamMaxVolume();
    }
  }

  private int getStreamVolume() {
    synchronized (audioOutputLock) {
      return getActiveAudioOutput().getStreamVolume();
    }
  }

  private int GetPlayoutUnderrunCount() {
    synchronized (audioOutputLock) {
      return getActiveAudioOutput().GetPlayoutUnderrunCount();
    }
  }

  private static boolean isMusicAudioAttributes(@Nullable AudioAttributes audioAttributes) {
    return audioAttributes != null
        && audioAttributes.getUsage() == AudioAttributes.USAGE_MEDIA;
  }

  private static AudioAttributes createMusicPlayoutAudioAttributes() {
    return new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build();
  }

  /**
   * Attributes for the speech track: voice-communication usage with speech content.
   */
  private static AudioAttributes createSpeechPlayoutAudioAttributes() {
    return new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build();
  }

  /**
   * Runs at urgent audio priority and loops, each cycle filling the shared buffer from native code
   * and writing it to the active output.
   */
  private class AudioTrackThread extends Thread {
    private volatile boolean keepAlive = true;
    /**
     * One instance per thread, handed to every write whichever track is active.
     */
    private final LowLatencyAudioBufferManager bufferManager = new LowLatencyAudioBufferManager();

    AudioTrackThread(String name) {
      super(name);
    }

    @Override
    public void run() {
      Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
      Logging.d(TAG, "AudioTrackThread" + WebRtcAudioUtils.getThreadInfo());

      final ByteBuffer buffer;
      // The buffer is read once. Its capacity fixes the chunk size for the whole loop, since
      // initPlayout cannot replace the buffer while playout is started.
      synchronized (audioOutputLock) {
        buffer = playoutByteBuffer;
      }
      if (buffer == null) {
        Logging.e(TAG, "AudioTrackThread exits: playout buffer is null.");
        return;
      }
      final int sizeInBytes = buffer.capacity();
      while (keepAlive) {
        // Native code writes the next chunk into the shared buffer through the address cached in
        // initPlayout.
        WebRtcAudioTrack.getPlayoutData(nativeAudioTrack, sizeInBytes);
        final WebRtcAudioTrack output;
        synchronized (audioOutputLock) {
          // Checked again after the native call, since a stop or a failed switch may have happened
          // meanwhile.
          if (!keepAlive || !playoutStarted || playoutByteBuffer == null) {
            return;
          }
          output = getActiveAudioOutput();
        }

        final long writeStartMs = SystemClock.elapsedRealtime();
        // The write runs outside the lock, so a write that blocks for hundreds of milliseconds
        // does not also hold up switches and stops.
        int bytesWritten = output.writePlayoutDataForManager(buffer, sizeInBytes, bufferManager);
        final long writeElapsedMs = SystemClock.elapsedRealtime() - writeStartMs;
        if (writeElapsedMs > SLOW_WRITE_LOG_THRESHOLD_MS) {
          Logging.w(TAG, "[PlayoutWriteTiming] AudioTrack.write blocked " + writeElapsedMs + " ms");
        }

        // A negative count means the write failed.
        if (bytesWritten < 0) {
          synchronized (audioOutputLock) {
            // An output that a switch has already replaced does not end playout: the thread goes
            // on with the active one.
            if (output != getActiveAudioOutput()) {
              continue;
            }
            playoutStarted = false;
          }
          keepAlive = false;
          return;
        }
      }
    }

    /**
     * Only clears the flag. The loop sees it at its next check, so a write already in progress
     * finishes first.
     */
    void stopThread() {
      Logging.d(TAG, "stopThread");
      keepAlive = false;
    }
  }
}
