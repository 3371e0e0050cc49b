// Stand-in for the WebRTC native build (not served): the audio helpers WebRtcAudioTrackManager
// logs with.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioManager;

import org.webrtc.Logging;

final class WebRtcAudioUtils {
  private WebRtcAudioUtils() {
  }

  static String getThreadInfo() {
    Thread thread = Thread.currentThread();
    return "@[name=" + thread.getName() + ", id=" + thread.getId() + "]";
  }

  static void logAudioState(String tag, Context context, AudioManager audioManager) {
    // This logs only the mode and two stream volumes; the WebRTC helper also logs device and audio
    // device details.
    Logging.d(tag, "Audio state: mode=" + audioManager.getMode()
        + ", speakerphone=" + audioManager.isSpeakerphoneOn()
        + ", music active=" + audioManager.isMusicActive()
        + ", voice call volume=" + audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
        + "/" + audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
        + ", music volume=" + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        + "/" + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
  }
}
