/*
 * Robolectric tests that drive the voice SDK through the VodkaUnity entry points against a test
 * voice server, with extra Phone members in the same channel. The game joins as alice;
 * speakFromFile supplies the speech its microphone captures, a tone that peaks at 16000.
 * ShadowAudioTrack listeners catch what each member plays out and keep the peak of every written
 * buffer. Assertions compare server state, the events other phones see, the JSON messages the game
 * receives, and those peaks.
 */
package com.ixtefen.android.vodka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Looper;

import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.voiceserver.VoiceServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

/** V5-V11 and W1: the microphone, the speaker and what other members hear of them. */
public class VoiceAudioTest extends VoiceTestBase {
  /**
   * Listeners added by recordPeaks, kept so that stopRecording can remove them; ShadowAudioTrack
   * listeners are registered statically, so one left behind would keep recording into the next
   * test.
   */
  private final List<ShadowAudioTrack.OnAudioDataWrittenListener> listeners = new CopyOnWriteArrayList<>();

  @Test
  public void micOpensSpeaksAndOthersHearOfIt() throws Exception {
    configureAndJoin("alice", "lobby");
    Phone bob = phone("bob", "lobby");
    speakFromFile(100);
    VodkaUnity.MicControl(true);
    assertTrue(VodkaUnity.isMicrophoneEnabled());
    // The game gets a start message with resultCode 0 and an empty message, then a stop; through
    // the server, bob sees the same pair for alice.
    assertEquals("{\"message\":\"\",\"resultCode\":0}", awaitMessage("OnSpeakingStart"));
    awaitMessage("OnSpeakingStop");
    bob.await("START_SPEAKING alice");
    bob.await("STOP_SPEAKING alice");
    // The mic is still open on the server after speaking ends, because the end of speech does not
    // close the mic.
    assertTrue(server.microphoneOpen("alice"));

    VodkaUnity.MicControl(false);
    assertFalse(VodkaUnity.isMicrophoneEnabled());
    // Closing the mic reaches the server asynchronously, hence the await rather than an immediate
    // check.
    await(() -> !server.microphoneOpen("alice"));

    // Without RECORD_AUDIO, opening the mic asks for the permission and leaves it closed.
    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
    VodkaUnity.MicControl(true);
    // The permission request goes to the activity, and right after the call the mic is still
    // reported off.
    assertEquals(List.of(Manifest.permission.RECORD_AUDIO),
        List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    assertFalse(VodkaUnity.isMicrophoneEnabled());
  }

  @Test
  public void speakerMutesAndUnmutes() {
    configureAndJoin("alice", "lobby");
    VodkaUnity.SpeakerControl(false);
    assertFalse(VodkaUnity.isSpeakerphoneOn());
    // Muting the speaker also reaches the server under alice's name, asynchronously like the mic.
    await(() -> server.speakerMuted("alice"));
    VodkaUnity.SpeakerControl(true);
    assertTrue(VodkaUnity.isSpeakerphoneOn());
    await(() -> !server.speakerMuted("alice"));
  }

  /** The loudest sample of each playout write, on every phone, from now until the test ends. */
  private List<Integer> recordPeaks() {
    // Copy-on-write, because the listener adds entries from whatever thread writes audio while the
    // test reads and clears the list.
    List<Integer> peaks = new CopyOnWriteArrayList<>();
    ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
      int peak = 0;
      // Treats each buffer as 16-bit little-endian PCM, and remaining() > 1 skips an odd trailing
      // byte. For example, bytes 0x80 then 0xC1 read as -16000, whose absolute value 16000 becomes
      // the peak.
      for (ByteBuffer pcm = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN); pcm.remaining() > 1; ) {
        peak = Math.max(peak, Math.abs(pcm.getShort()));
      }
      // One entry per write, so peaks also counts writes; a silent write adds 0.
      peaks.add(peak);
    };
    ShadowAudioTrack.addAudioDataListener(listener);
    listeners.add(listener);
    return peaks;
  }

  @After
  public void stopRecording() {
    // Runs after every test, even one whose assertion failed, so no listener outlives its test.
    listeners.forEach(ShadowAudioTrack::removeAudioDataListener);
  }

  /** Whether some playout write peaked near level: a tone of 16000 at that phone's volume. */
  private static boolean heard(List<Integer> peaks, int level) {
    // Matches peaks within 1000 of level; for level 4000, that means 3001 to 4999, so a 16000
    // playout never passes a quarter-volume check.
    return peaks.stream().anyMatch(peak -> Math.abs(peak - level) < 1000);
  }

  @Test
  public void playAndUserVolumesScaleWhatAMemberSounds() throws Exception {
    // Recording starts before anyone joins, so every phone's playout is captured from the start.
    List<Integer> peaks = recordPeaks();
    configureAndJoin("alice", "lobby");
    Phone bob = phone("bob", "lobby");
    speakFromFile(IntStream.range(0, 20).map(i -> i * 400).toArray()); // 8 s of a steady tone
    bob.sdk.micControl(true);
    // Waits until bob's tone plays at full level, so each volume check starts from a known 16000.
    await(() -> peaks.stream().anyMatch(peak -> peak > 15000));
    // The tone's peak, 16000, played at global x user volume; bob at 0 is silent.
    VodkaUnity.SetPlayVolume(0.5f);
    assertPeak(peaks, 8000);
    VodkaUnity.SetUserVolume("bob", 0.5f);
    // 16000 x 0.5 global x 0.5 for bob = 4000.
    assertPeak(peaks, 4000);
    VodkaUnity.SetUserVolume("bob", 0f);
    assertPeak(peaks, 0);
    VodkaUnity.SetUserVolume("bob", 2f);
    // 16000 x 0.5 x 2 = 16000, so user volumes above 1 are accepted.
    assertPeak(peaks, 16000);
    // Invalid volumes change nothing.
    VodkaUnity.SetPlayVolume(Float.NaN);
    // NaN and 11 are both rejected and the level stays at the last valid 16000, so 2 lies inside
    // the accepted user range and 11 outside it.
    VodkaUnity.SetUserVolume("bob", 11f);
    assertPeak(peaks, 16000);
  }

  /** The loudest of the next 20 writes after the one under way (the other phone writes silence). */
  private static void assertPeak(List<Integer> peaks, int expected) {
    // Clearing first drops the writes made before the volume change.
    peaks.clear();
    // Waits for at least 23 writes: the 2 that may straddle the change are skipped, and 20 remain
    // to measure.
    await(() -> peaks.size() > 22);
    // The delta of 1000 accepts 7000 to 9000 for an expected 8000; get() cannot fail, because the
    // wait guarantees a non-empty window.
    assertEquals(expected, (int) peaks.stream().skip(2).limit(20).max(Integer::compare).get(), 1000);
  }

  @Test
  public void mutedMemberIsNotHeardSpeaking() throws Exception {
    List<Integer> peaks = recordPeaks();
    configureAndJoin("alice", "lobby");
    Phone bob = phone("bob", "lobby");
    Phone carol = phone("carol", "lobby");
    // carol plays at a quarter, so her playout of bob (4000) is told from alice's (16000).
    carol.sdk.setPlayVolume(0.25f);
    // Waits for the first member change to reach the game before muting anyone.
    awaitMessage("OnMemberChange");
    // Muting is local to alice: carol still hears bob, as the 4000 check that follows shows.
    VodkaUnity.MuteOther(true, new String[] {"bob"});
    speakFromFile(500, 2500);
    bob.sdk.micControl(true);
    await(() -> heard(peaks, 4000));
    bob.await("silent");
    // Drains the main looper so that any late speaking event reaches the game before the negative
    // checks.
    shadowOf(Looper.getMainLooper()).idle();
    // eventType 2 marks a member starting to speak, as membersJoinSpeakAndLeave shows; none may
    // reach the game for muted bob.
    assertFalse(received("OnMemberChange", "\"eventType\":2"));
    assertFalse(heard(peaks, 16000));

    // Unmuted, bob's next words reach alice again.
    VodkaUnity.MuteOther(false, new String[] {"bob"});
    // Both checks can pass only after unmuting, since 16000 is alice's full-volume playout of bob.
    await(() -> received("OnMemberChange", "{\"memberID\":\"bob\"},\"eventType\":2}"));
    await(() -> heard(peaks, 16000));
  }

  @Test
  public void reportedMembersUploadTheirLastRecording() throws Exception {
    configureAndJoin("alice", "lobby");
    Phone bob = phone("bob", "lobby");
    speakFromFile(100);
    bob.sdk.micControl(true);
    // Waits until bob is speaking, so a recording of him exists to upload.
    bob.await("speaking");
    VodkaUnity.ReportUser(new String[] {"bob"});
    // alice's report produces an upload named lobby_alice, with bob as the account and a non-empty
    // body.
    VoiceServer.Upload bobs = awaitUpload("lobby_alice");
    assertEquals("bob", bobs.accountId);
    assertTrue(bobs.body.length > 0);

    // The game's side is reported too: its own recording goes up.
    VodkaUnity.MicControl(true);
    awaitMessage("OnSpeakingStart");
    bob.sdk.reportUser(List.of("alice"));
    // Reports work both ways: bob reporting alice produces an upload named lobby_bob.
    assertEquals("alice", awaitUpload("lobby_bob").accountId);

    // Cleared so that the next wait cannot match the earlier lobby_alice upload.
    server.uploads.clear();
    // Report for one member produces the same upload as ReportUser.
    VodkaUnity.Report("bob");
    assertEquals("bob", awaitUpload("lobby_alice").accountId);
  }

  @Test
  public void voiceReceiversDecideWhoHearsMe() throws Exception {
    List<Integer> peaks = recordPeaks();
    configureAndJoin("alice", "lobby");
    Phone bob = phone("bob", "lobby");
    Phone carol = phone("carol", "lobby");
    // carol plays at a quarter, so her playout of alice (4000) is told from bob's (16000).
    carol.sdk.setPlayVolume(0.25f);
    awaitMessage("OnMemberChange");
    // With false, only the listed members receive alice's voice; later, true with an empty list
    // sends it to everyone again.
    VodkaUnity.SetVoiceReceivers(false, new String[] {"bob"});
    speakFromFile(100, 2100);
    VodkaUnity.MicControl(true);
    bob.await("START_SPEAKING alice");
    // 16000 is bob's full-volume playout of alice.
    await(() -> heard(peaks, 16000));
    awaitMessage("OnSpeakingStop");
    // carol gets neither a speaking event for alice nor a quarter-volume (4000) playout of her.
    assertFalse(carol.events.contains("START_SPEAKING alice"));
    assertFalse(heard(peaks, 4000));

    VodkaUnity.SetVoiceReceivers(true, new String[0]);
    carol.await("START_SPEAKING alice");
    await(() -> heard(peaks, 4000));
  }

  @Test
  public void pauseAndResumeRestoreOnlyWhatWasOn() {
    configureAndJoin("alice", "lobby");
    VodkaUnity.SpeakerControl(true);
    VodkaUnity.MicControl(true);
    // A pause returns 0 and turns both the mic and the speaker off.
    assertEquals(0, VodkaUnity.pauseChannel());
    assertFalse(VodkaUnity.isMicrophoneEnabled());
    assertFalse(VodkaUnity.isSpeakerphoneOn());
    assertEquals(0, VodkaUnity.resumeChannel());
    // Resume restores both to their state before the pause.
    assertTrue(VodkaUnity.isMicrophoneEnabled());
    assertTrue(VodkaUnity.isSpeakerphoneOn());

    // Turned off by the user during a pause, they stay off after it.
    VodkaUnity.pauseChannel();
    VodkaUnity.MicControl(false);
    VodkaUnity.SpeakerControl(false);
    VodkaUnity.resumeChannel();
    assertFalse(VodkaUnity.isMicrophoneEnabled());
    assertFalse(VodkaUnity.isSpeakerphoneOn());

    VodkaUnity.LeaveChannel();
    // After leaving, pause and resume return the INVALID_STATE code instead of 0.
    assertEquals(ErrorCode.INVALID_STATE.getCode(), VodkaUnity.pauseChannel());
    assertEquals(ErrorCode.INVALID_STATE.getCode(), VodkaUnity.resumeChannel());
  }

  @Test
  public void playoutSwitchesOutputsWithTheMic() {
    List<Integer> usages = new CopyOnWriteArrayList<>();
    // Records the usage attribute of the AudioTrack behind every write.
    ShadowAudioTrack.OnAudioDataWrittenListener listener =
        (track, data, format) -> usages.add(track.getAudioAttributes().getUsage());
    ShadowAudioTrack.addAudioDataListener(listener);
    // try/finally removes this listener even when a wait fails, since it is not in the list that
    // stopRecording clears.
    try {
      configureAndJoin("alice", "lobby");
      // Mic closed: the media output plays; open: the voice-call output; closed again: media.
      awaitPlayout(usages, AudioAttributes.USAGE_MEDIA);
      VodkaUnity.MicControl(true);
      awaitPlayout(usages, AudioAttributes.USAGE_VOICE_COMMUNICATION);
      VodkaUnity.MicControl(false);
      awaitPlayout(usages, AudioAttributes.USAGE_MEDIA);
    } finally {
      ShadowAudioTrack.removeAudioDataListener(listener);
    }
  }

  @Test
  public void bluetoothHeadsetKeepsTheCallUntilItLeaves() throws Exception {
    // Grants BLUETOOTH_CONNECT and marks a headset connected before the mic opens.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
    adapter.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
    AudioManager audio = activity.getSystemService(AudioManager.class);
    // A phone of its own: the game's SDK keeps the audio services of the test that first made it.
    phone("alice", "lobby").sdk.micControl(true);
    // Opening the mic while a headset is connected turns Bluetooth SCO on.
    await(audio::isBluetoothScoOn);
    // Broadcasts the SCO-connected state the way the platform reports it.
    activity.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
        .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
    // A watch disconnects while the headset stays connected.
    activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
    // Five seconds of main-looper time let any delayed rerouting run before the checks.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    // An ACL disconnect alone does not end SCO while the headset profile still reads connected.
    assertTrue(audio.isBluetoothScoOn());
    assertFalse(audio.isSpeakerphoneOn());

    // The headset itself leaves: the call goes back to the loudspeaker.
    adapter.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_DISCONNECTED);
    // The profile now reads disconnected, so the same broadcast moves the call off SCO.
    activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertFalse(audio.isBluetoothScoOn());
    assertTrue(audio.isSpeakerphoneOn());
  }

  private static void awaitPlayout(List<Integer> usages, int usage) {
    usages.clear();
    // Only writes after the clear count; more than five are awaited so that the newest write
    // reflects the output now in use.
    await(() -> usages.size() > 5 && usages.get(usages.size() - 1) == usage);
  }

  private VoiceServer.Upload awaitUpload(String name) {
    // A one-element array, because the lambda can write only through an effectively final
    // variable.
    VoiceServer.Upload[] found = new VoiceServer.Upload[1];
    await(() -> {
      // Returns the first upload with that name, so an older upload of the same name matches first
      // unless the list was cleared.
      for (VoiceServer.Upload upload : server.uploads) {
        if (upload.name.equals(name)) {
          found[0] = upload;
          return true;
        }
      }
      return false;
    });
    return found[0];
  }
}
